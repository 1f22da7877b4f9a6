/*
 * Runs the native key path end to end under Robolectric. NativeCertGateway makes a CSR, the shared
 * test CA issues a certificate for it, and importCert turns that certificate into a key set
 * string. KeyHolder, loaded with the key set and a PIN, then signs raw and PKCS#7 data that
 * BouncyCastle verifies. The second test covers wrong PINs, damaged or null key sets, and
 * changePin. Each test builds its own key set through keySet, so the tests share only the static
 * CA key.
 */
package signing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crypto.CryptoException;
import pki.cert.CsrResult;
import pki.cert.KeyIdProviderImpl;
import pki.cert.NativeCertGateway;

@RunWith(RobolectricTestRunner.class)
public class KeyHolderTest {

    /**
     * JUnit creates a fresh test instance for each test, so each test gets its own gateway bound
     * to the Robolectric application.
     */
    NativeCertGateway gateway = new NativeCertGateway(RuntimeEnvironment.getApplication());

    /** makeCsr, a certificate issued for the request, importCert (as CertTask calls them): key set, certificate. */
    Object[] keySet(String uid, BigInteger serial) throws Exception {
        CsrResult request = gateway.makeCsr(1024, uid, uid);
        // makeCsr returns the request and its public key as Base64, so both are decoded before
        // use.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(request.getCsr()));
        X509CertificateHolder cert = TestCerts.issue(csr.getSubject(), csr.getSubjectPublicKeyInfo(), serial);
        // CertTask finds its temporary key by the request's key id
        KeyIdProviderImpl ids = new KeyIdProviderImpl();
        // Equal key ids show that the issued certificate carries the same public key as the
        // request.
        assertEquals(ids.keyIdFromDer(Base64.decode(request.getPublicKey())), ids.keyIdFromCert(cert.getEncoded()));
        // The key set string is returned at index 0 and the certificate holder at index 1, so
        // callers cast by position.
        return new Object[] {gateway.importCert("", Base64.toBase64String(cert.getEncoded()), uid), cert};
    }

    @Test
    public void signsRawAndPkcs7WithTheImportedKeySet() throws Exception {
        Object[] made = keySet("A123456789", new BigInteger("ABCDEF0123", 16));
        X509CertificateHolder cert = (X509CertificateHolder) made[1];
        KeyHolder holder = new KeyHolder();
        holder.setKeyInfo((String) made[0], "A123456789", "A123456789");
        // getSn is the serial from keySet in upper-case hex, and the PIN reads back unchanged.
        // getNotAfter is only checked to be 14 characters long.
        assertEquals("ABCDEF0123", holder.getSn());
        assertEquals("A123456789", holder.getPin());
        assertEquals(14, holder.getNotAfter().length());

        String text = "轉帳 1000 元";
        // A return of 0 means success, and getSigned then holds Base64 CMS. The content is
        // encapsulated as the UTF-8 bytes of the text, and the embedded certificate is the one
        // imported.
        assertEquals(0, holder.signPkcs7(text));
        CMSSignedData cms = new CMSSignedData(Base64.decode(holder.getSigned()));
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), (byte[]) cms.getSignedContent().getContent());
        assertEquals(cert, cms.getCertificates().getMatches(null).iterator().next());
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(TestCerts.verifier(cert)));
        // over other content the same signature fails
        CMSSignedData other = new CMSSignedData(new CMSProcessableByteArray("other".getBytes()), cms.getEncoded());
        try {
            other.getSignerInfos().getSigners().iterator().next().verify(TestCerts.verifier(cert));
            fail();
        } catch (CMSSignerDigestMismatchException expected) {
        }

        // Raw signing gives a bare PKCS#1 v1.5 RSA signature over the SHA-1 digest of the UTF-8
        // text. This is why RSADigestSigner with SHA1Digest and the certificate's public key
        // accepts it.
        assertEquals(0, holder.sign(text));
        RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
        verifier.init(false, PublicKeyFactory.createKey(cert.getSubjectPublicKeyInfo()));
        byte[] message = text.getBytes(StandardCharsets.UTF_8);
        verifier.update(message, 0, message.length);
        assertTrue(verifier.verifySignature(Base64.decode(holder.getSigned())));

        // Empty text is refused with NO_SIGN_DATA, and getSigned is cleared to null, so the
        // previous signature is not left behind.
        assertEquals(KeyHolder.NO_SIGN_DATA, holder.sign(""));
        assertNull(holder.getSigned());
    }

    @Test
    public void wrongPinBrokenKeySetAndChangePin() throws Exception {
        // Serial 0xABC has three hex digits, which makes the padding check at the end possible.
        String keySet = (String) keySet("B223456789", BigInteger.valueOf(0xABC))[0];
        KeyHolder holder = new KeyHolder();
        // With a wrong PIN, getSn stays null and both signing calls return 32771.
        holder.setKeyInfo(keySet, "wrong", "B223456789");
        assertNull(holder.getSn());
        assertEquals(32771, holder.sign("text"));
        assertEquals(32771, holder.signPkcs7("text"));
        // The first 600 characters of the key set, or a null key set and PIN, fail with the same
        // 32771.
        holder.setKeyInfo(keySet.substring(0, 600), "B223456789", "B223456789");
        assertEquals(32771, holder.sign("text"));
        holder.setKeyInfo(null, null, "B223456789");
        assertEquals(32771, holder.sign("text"));

        try {
            // A wrong old PIN throws CryptoException and returns no key set.
            gateway.changePin(keySet, "wrong", "new-pin");
            fail();
        } catch (CryptoException expected) {
        }
        // the same PIN leaves the key set as it is
        assertEquals(keySet, gateway.changePin(keySet, "B223456789", "B223456789"));
        String changed = gateway.changePin(keySet, "B223456789", "new-pin");
        holder.setKeyInfo(changed, "B223456789", "B223456789");
        // The changed key set no longer opens with the old PIN; only the new PIN signs with it.
        assertEquals(32771, holder.sign("text"));
        holder.setKeyInfo(changed, "new-pin", "B223456789");
        // odd-length serial 0xABC is kept whole
        assertEquals("0ABC", holder.getSn());
        assertEquals(0, holder.sign("text"));
    }
}
