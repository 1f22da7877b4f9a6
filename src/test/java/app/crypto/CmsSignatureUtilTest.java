/*
 * Checks that buildSignedMessage yields Base64 text of a PKCS#10 request with its CN set from the
 * argument, carrying the pair's public key and a signature that verifies. It also checks that a
 * signing failure surfaces as IOException.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import params.RsaKey;
import signing.TestCerts;

public class CmsSignatureUtilTest {

    @Test
    public void buildSignedMessageGivesAVerifiableCertificationRequest() throws Exception {
        AsymmetricCipherKeyPair pair = TestCerts.rsaKey(1024);
        RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
        RSAKeyParameters priv = (RSAKeyParameters) pair.getPrivate();
        // ParameterPair holds the public key first and the private key second, as the use of
        // getFirst below shows.
        ParameterPair keys = new ParameterPair(new RsaKey(false, pub.getModulus(), pub.getExponent()),
                new RsaKey(true, priv.getModulus(), priv.getExponent()));

        String message = CmsSignatureUtil.buildSignedMessage("20240102030405", keys);

        // The Base64 text is broken into CRLF lines, and the decode below still reads it whole.
        assertTrue(message.contains("\r\n"));
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(message));
        // The subject is CN= followed by the string passed in.
        assertEquals("CN=20240102030405", request.getSubject().toString());
        assertEquals(pub.getModulus(), ((java.security.interfaces.RSAPublicKey)
                new JcaPKCS10CertificationRequest(request).getPublicKey()).getModulus());
        // Verified with the request's own public key, which the previous assertion tied to the
        // pair.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .build(request.getSubjectPublicKeyInfo())));

        // a 256-bit key can't hold a padded SHA-1 digest: the signing failure is thrown, not an unsigned request
        RSAKeyParameters shortKey = (RSAKeyParameters) TestCerts.rsaKey(256).getPrivate();
        // Only the private half is swapped for the short key; the public half stays the 1024-bit
        // one.
        ParameterPair shortKeys = new ParameterPair(keys.getFirst(), new RsaKey(true, shortKey.getModulus(), shortKey.getExponent()));
        assertThrows(IOException.class, () -> CmsSignatureUtil.buildSignedMessage("20240102030405", shortKeys));
    }
}
