/*
 * Tests CertHelper on a certificate issued by TestCerts: its serial, issuer, subject, common name
 * and dates, and the issuer-subject key built from them. Also tests CryptoUtils: AES encryption
 * with a random 16-byte IV in front, SHA-256 helpers and their XOR, and how bad input becomes
 * CryptoException.
 */
package pki.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import crypto.CryptoException;
import crypto.CryptoUtils;
import signing.TestCerts;

public class CertHelperTest {

    @Test
    public void parseCertInfoReadsSerialNamesAndDates() throws Exception {
        // The OU value holds an escaped comma, so the subject must come back as one RDN and not be
        // split there.
        X509CertificateHolder cert = TestCerts.issue(new X500Name("C=TW,O=Lorvino,OU=RA\\, North,CN=Test User"),
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(TestCerts.CA_KEY.getPublic()),
                BigInteger.valueOf(0xABC));

        CertInfo info = CertHelper.parseCertInfo(Base64.toBase64String(cert.getEncoded()));

        // Serial 0xABC comes back as lowercase hex padded to whole bytes: abc becomes 0abc.
        assertEquals("0abc", info.getSerialNumber());
        assertEquals("C=TW,O=Lorvino,CN=Test CA", info.getIssuer());
        assertEquals("C=TW,O=Lorvino,OU=RA\\, North,CN=Test User", info.getSubject());
        assertEquals("Test User", info.getCommonName());
        assertEquals(cert.getNotBefore(), info.getNotBefore());
        assertEquals(cert.getNotAfter(), info.getNotAfter());
        // The result is the key, then "^", then the subject without its last RDN: the escaped
        // comma stays inside OU, and only CN=Test User is dropped.
        assertEquals("k1^C=TW,O=Lorvino,OU=RA\\, North", CertHelper.combineIssuerSubject("k1", info.getSubject()));

        // Input that is not base64 and base64 that holds no certificate both surface as
        // CryptoException.
        try {
            CertHelper.parseCertInfo("not base64!");
            fail();
        } catch (CryptoException expected) {
        }
        try {
            CertHelper.parseCertInfo(Base64.toBase64String("no certificate".getBytes()));
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void cryptoUtilsEncryptsWithAFreshIvAndWrapsFailures() throws Exception {
        byte[] key = CryptoUtils.sha256String("pin");
        byte[] sealed = CryptoUtils.encryptString(key, "秘密 data");
        // The output is 16 IV bytes plus the UTF-8 plaintext. Each of the two CJK characters is 3
        // bytes, plus a space and four letters, so 11 + 16 = 27.
        assertEquals(16 + "秘密 data".getBytes(StandardCharsets.UTF_8).length, sealed.length);
        assertEquals("秘密 data", CryptoUtils.decryptString(key, sealed));
        // Each call draws a new IV, so the same key and text give different bytes.
        assertFalse(java.util.Arrays.equals(sealed, CryptoUtils.encryptString(key, "秘密 data")));
        // CTR checks nothing: another key gives other bytes of the same length
        byte[] other = CryptoUtils.decryptWithIv(CryptoUtils.sha256String("other"), sealed);
        assertEquals(sealed.length - 16, other.length);
        assertFalse("秘密 data".equals(new String(other, StandardCharsets.UTF_8)));

        // XOR of the two SHA-256 digests is the same in either order.
        assertArrayEquals(CryptoUtils.xorSha256Strings("a", "b"), CryptoUtils.xorSha256Strings("b", "a"));
        // The result is 32 bytes, the SHA-256 length, even with a 100-byte first argument.
        assertEquals(32, CryptoUtils.xorSha256WithString(new byte[100], "b").length);
        try {
            // A null input and a 5-byte AES key are both wrapped as CryptoException rather than
            // thrown as the underlying exception.
            CryptoUtils.sha256(null);
            fail();
        } catch (CryptoException expected) {
        }
        try {
            CryptoUtils.encryptAes(new byte[5], new byte[16], new byte[1], 0, 1);
            fail();
        } catch (CryptoException expected) {
        }
    }
}
