/*
 * Stand-in for the vendor's native TWCA security library (the twcajni library the app loads from
 * its assets), which pki.cert.NativeCertGateway drives and which is not distributed. It does the
 * same work in Java over BouncyCastle:
 * - makeCsr generates an RSA key pair and a PKCS#10 request signed with it (getPublicKey and
 *   getOutput both give the request, DER in Base64). The private key stays in the library's key
 *   store, a folder under the app's files directory, encrypted under the PIN.
 * - importCert takes the issued certificate, finds its private key by the certificate's public
 *   key, and returns a key set: the TwcaCertificate layout (TwcaCertificate.encodeKeySet)
 *   encrypted under the PIN the way signing.KeyHolder opens it.
 * - changePin re-encrypts a key set under a new PIN.
 * Each call returns 0 or one of the library's error codes (CaSignService has their messages);
 * results are read with getPublicKey and getOutput.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import android.content.Context;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import codec.Base64Codec;
import codec.HexCodec;
import crypto.CryptoUtils;
import quavanex.TwcaCertificate;

public class NativeLib {

    public static final int KEY_GEN_FAILED = 0x8001;
    public static final int CSR_FAILED = 0x8002;
    public static final int LOAD_KEY_FAILED = 0x8003;
    public static final int IMPORT_CERT_FAILED = 0x8006;
    public static final int NO_CERT_INFO = 0x8007;
    public static final int BUFFER_TOO_SMALL = 0x8008;
    public static final int OTHER_ERROR = 0x9002;
    public static final int WRITE_FAILED = 0x9003;
    /** changePin: the new PIN is the current one, the key set stays as it is */
    public static final int SAME_PIN = 0x700F;

    private static final String CSR_SIGNATURE = "SHA256withRSA";

    private File keyStore;
    private String publicKey;
    private String output;

    public int load(Context context) {
        if (context == null) {
            return OTHER_ERROR;
        }
        File folder = new File(context.getFilesDir(), "twca_keys");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return WRITE_FAILED;
        }
        keyStore = folder;
        return 0;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getOutput() {
        return output;
    }

    /**
     * bits must be a multiple of 16 (the key set's sections are bits/8 and bits/16 bytes); subject
     * is a name such as "CN=A123456789".
     */
    public int makeCsr(int bits, String subject, String pin) {
        publicKey = null;
        output = null;
        if (keyStore == null) {
            return OTHER_ERROR;
        }
        AsymmetricCipherKeyPair pair;
        try {
            pair = generateKeyPair(bits);
        } catch (Exception ex) {
            return KEY_GEN_FAILED;
        }
        String request;
        try {
            AlgorithmIdentifier signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(CSR_SIGNATURE);
            AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithm);
            request = Base64Codec.encode(new PKCS10CertificationRequestBuilder(new X500Name(subject),
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()))
                    .build(new BcRSAContentSignerBuilder(signatureAlgorithm, digestAlgorithm).build(pair.getPrivate()))
                    .getEncoded());
        } catch (Exception ex) {
            return CSR_FAILED;
        }
        try {
            RSAKeyParameters key = (RSAKeyParameters) pair.getPrivate();
            byte[] keyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(key).getEncoded();
            writeFile(keyFile(key.getModulus()), CryptoUtils.encryptWithIv(CryptoUtils.sha256String(pin), keyInfo));
        } catch (Exception ex) {
            return WRITE_FAILED;
        }
        publicKey = request;
        output = request;
        return 0;
    }

    /**
     * keyReference is what the caller keeps for its temporary key; the key itself is found by the
     * certificate's public key. size is the caller's buffer for the key set's text.
     */
    public int importCert(String keyReference, String pin, String cert, int size) {
        output = null;
        if (keyStore == null) {
            return OTHER_ERROR;
        }
        RSAKeyParameters certKey;
        try {
            String certB64 = cert.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
            Certificate certificate = Certificate.getInstance(Base64Codec.decode(certB64));
            certKey = (RSAKeyParameters) PublicKeyFactory.createKey(certificate.getSubjectPublicKeyInfo());
        } catch (Exception ex) {
            return NO_CERT_INFO;
        }
        File file = keyFile(certKey.getModulus());
        if (!file.isFile()) {
            return LOAD_KEY_FAILED;
        }
        RSAPrivateCrtKeyParameters key;
        try {
            byte[] keyInfo = CryptoUtils.decryptWithIv(CryptoUtils.sha256String(pin), readFile(file));
            key = (RSAPrivateCrtKeyParameters) PrivateKeyFactory.createKey(keyInfo);
        } catch (Exception ex) {
            // A wrong PIN decrypts to bytes that are no private key
            return LOAD_KEY_FAILED;
        }
        if (!key.getModulus().equals(certKey.getModulus())) {
            return LOAD_KEY_FAILED;
        }
        RSAPrivateKey privateKey = new RSAPrivateKey(key.getModulus(), key.getPublicExponent(), key.getExponent(),
                key.getP(), key.getQ(), key.getDP(), key.getDQ(), key.getQInv());
        String keySet;
        try {
            byte[] twca = TwcaCertificate.encodeKeySet(privateKey, cert);
            if (twca == null) {
                return IMPORT_CERT_FAILED;
            }
            keySet = Base64Codec.encode(CryptoUtils.encryptWithIv(CryptoUtils.sha256String(pin), twca));
        } catch (Exception ex) {
            return IMPORT_CERT_FAILED;
        }
        if (keySet.length() > size) {
            return BUFFER_TOO_SMALL;
        }
        output = keySet;
        return 0;
    }

    /**
     * Opens keySet with currentPin and gives it back (getOutput) encrypted under newPin.
     */
    public int changePin(String keySet, String currentPin, String newPin) {
        output = null;
        byte[] twca;
        try {
            twca = CryptoUtils.decryptWithIv(CryptoUtils.sha256String(currentPin), Base64Codec.decode(keySet));
            // A wrong PIN gives bytes without the layout's magic, which parse rejects
            TwcaCertificate.parse(twca);
        } catch (Exception ex) {
            return LOAD_KEY_FAILED;
        }
        if (currentPin.equals(newPin)) {
            return SAME_PIN;
        }
        try {
            output = Base64Codec.encode(CryptoUtils.encryptWithIv(CryptoUtils.sha256String(newPin), twca));
        } catch (Exception ex) {
            return OTHER_ERROR;
        }
        return 0;
    }

    private static AsymmetricCipherKeyPair generateKeyPair(int bits) {
        if (bits < 512 || bits % 16 != 0) {
            throw new IllegalArgumentException("key length " + bits);
        }
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), bits, 100));
        return generator.generateKeyPair();
    }

    private File keyFile(BigInteger modulus) {
        try {
            return new File(keyStore, new String(HexCodec.encode(CryptoUtils.sha256(modulus.toByteArray()))));
        } catch (crypto.CryptoException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    throw new IOException("short read: " + file);
                }
                read += count;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
