/*
 * Acts as a small certificate authority for the signing tests: an RSA key made once at class load,
 * a verifier builder for CMS signer infos, and issue, which signs a certificate for a given
 * subject and public key with that key. KeyHolderTest issues from the subject and public key of
 * each generated CSR, so the certificate matches the private key kept in the key set.
 */
package signing;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

/** A test CA: RSA keys and certificates issued with BouncyCastle. */
public class TestCerts {

    /**
     * The key is created once per JVM run and signs every certificate from issue, so all of them
     * chain to the same CA key.
     */
    public static final AsymmetricCipherKeyPair CA_KEY = rsaKey(1024);

    public static AsymmetricCipherKeyPair rsaKey(int bits) {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // The public exponent is 65537 and 80 is the certainty of the prime tests. A new
        // SecureRandom on each call makes every key distinct.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), bits, 80));
        return generator.generateKeyPair();
    }

    /** Verifies a CMS signer against the certificate. */
    public static SignerInformationVerifier verifier(X509CertificateHolder cert) throws Exception {
        // Builds an RSA verifier from the certificate's public key. The default finders map the
        // signer info's algorithm identifiers to signature and digest algorithms.
        return new BcRSASignerInfoVerifierBuilder(new DefaultCMSSignatureAlgorithmNameGenerator(),
                new DefaultSignatureAlgorithmIdentifierFinder(), new DefaultDigestAlgorithmIdentifierFinder(),
                new BcDigestCalculatorProvider()).build(cert);
    }

    /** Valid from an hour ago (seconds only) for 30 days, issued by "CN=Test CA,O=Lorvino,C=TW". */
    public static X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo publicKey, BigInteger serial)
            throws Exception {
        // Milliseconds are dropped because certificate times hold whole seconds, so the dates set
        // here are exactly the dates encoded.
        long now = System.currentTimeMillis() / 1000 * 1000;
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Test CA,O=Lorvino,C=TW"),
                serial, new Date(now - 3600000L), new Date(now + 30 * 86400000L), subject, publicKey);
        // The certificate is signed as SHA256withRSA with the CA private key, and the digest
        // identifier must name the same SHA-256.
        return builder.build(new BcRSAContentSignerBuilder(
                new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA"),
                new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")).build(CA_KEY.getPrivate()));
    }
}
