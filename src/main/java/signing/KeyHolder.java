/*
 * Loads a user's key set once per setKeyInfo and keeps the outcome in loadCode, which every later
 * sign call checks before touching the key. open decodes, decrypts and parses the key set, and
 * requires a certificate whose RSA modulus equals the private key's. Only then does it fill the
 * key, certificate, serial and validity fields together. sign and signPkcs7 share one result slot,
 * so read getSigned right after the call whose output is wanted.
 */
package signing;

import java.nio.charset.Charset;

import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import app.crypto.CmsSignatureUtil;
import certs.CertificateProvider;
import codec.Base64Codec;
import codec.HexCodec;
import crypto.CryptoUtils;
import params.RsaKey;
import quavanex.TwcaCertificate;

/**
 * One user's signing key. The key set is Base64 text holding the TwcaCertificate layout encrypted
 * under the SHA-256 of its PIN (AES-CTR, the IV first, as CryptoUtils.encryptWithIv writes it).
 * setKeyInfo opens it; sign and signPkcs7 return 0 or one of the codes CaSignService has a
 * message for, and leave the Base64 result for getSigned. CaSignService keeps one holder per idno.
 */
public class KeyHolder implements CertificateProvider
{
    /** 載入金鑰檔失敗: no key set, a wrong PIN, or a key set that does not parse */
    public static final int LOAD_KEY_FAILED = 0x8003;
    /** 簽章失敗 */
    public static final int SIGN_FAILED = 0x8004;
    /** 沒有簽章資料 */
    public static final int NO_SIGN_DATA = 0x8005;
    /** 沒有憑證資訊: the key set opens but holds no certificate */
    public static final int NO_CERT_INFO = 0x8007;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String keySet;
    private String pin;
    /**
     * Starts as LOAD_KEY_FAILED, so signing before any setKeyInfo returns that code.
     */
    private int loadCode = LOAD_KEY_FAILED;
    private RsaKey privateKey;
    private X509CertificateStructure certificate;
    private String sn;
    private String notBefore;
    private String notAfter;
    /**
     * Output of the last successful sign or signPkcs7, cleared at the start of each call.
     */
    private String signed;

    public void setKeyInfo(String keySet, String pin, String idno)
    {
        this.keySet = keySet;
        this.pin = pin;
        // Clearing the previous key's fields first means a failed open leaves them null rather
        // than describing the older key set.
        this.privateKey = null;
        this.certificate = null;
        this.sn = null;
        this.notBefore = null;
        this.notAfter = null;
        this.loadCode = open();
    }

    private int open()
    {
        TwcaCertificate twca;
        try
        {
            // Bad Base64, a PIN that fails to decrypt, or a layout that does not parse all surface
            // as one code when they throw here.
            byte[] sealed = Base64Codec.decode(keySet);
            twca = TwcaCertificate.parse(CryptoUtils.decryptWithIv(CryptoUtils.sha256String(pin), sealed));
        }
        catch (Exception ex)
        {
            return LOAD_KEY_FAILED;
        }
        if (twca.certificate == null || twca.certificate.length == 0)
        {
            return NO_CERT_INFO;
        }
        X509CertificateStructure cert;
        try
        {
            cert = CmsSignatureUtil.parseCertificate(twca.certificate);
        }
        catch (Exception ex)
        {
            return NO_CERT_INFO;
        }
        // The key must be the one the certificate was issued for
        RSAPublicKeyStructure publicKey = CmsSignatureUtil.getRsaPublicKey(cert);
        // A key set whose certificate is for another key fails as LOAD_KEY_FAILED, not
        // NO_CERT_INFO.
        if (publicKey == null || !publicKey.getModulus().equals(twca.privateKey.getModulus()))
        {
            return LOAD_KEY_FAILED;
        }
        // Fields are assigned only after every check passes, so they are all set or all left null.
        this.privateKey = new RsaKey(true, twca.privateKey.getModulus(), twca.privateKey.getPrivateExponent());
        this.certificate = cert;
        // Serial bytes become upper-case hex: bytes 0A 1B give "0A1B".
        this.sn = new String(HexCodec.encode(twca.serialNumber)).toUpperCase();
        // Validity text is decoded with the platform default charset.
        this.notBefore = new String(twca.notBefore);
        this.notAfter = new String(twca.notAfter);
        return 0;
    }

    /**
     * A raw PKCS#1 v1.5 SHA-1 signature over the UTF-8 text.
     */
    public int sign(String text)
    {
        this.signed = null;
        // Empty text is checked before the load state, so it reports NO_SIGN_DATA even when no key
        // set is open.
        if (text == null || text.length() == 0)
        {
            return NO_SIGN_DATA;
        }
        if (loadCode != 0)
        {
            return loadCode;
        }
        // Signs the UTF-8 bytes, not those of the platform charset.
        byte[] signature = CmsSignatureUtil.signSha1Digest(text.getBytes(UTF_8), privateKey);
        if (signature == null || signature.length == 0)
        {
            return SIGN_FAILED;
        }
        this.signed = Base64Codec.encode(signature);
        return 0;
    }

    /**
     * A CMS signed-data with the UTF-8 text attached, signed attributes and the certificate.
     */
    public int signPkcs7(String text)
    {
        this.signed = null;
        if (text == null || text.length() == 0)
        {
            return NO_SIGN_DATA;
        }
        if (loadCode != 0)
        {
            return loadCode;
        }
        String cms;
        try
        {
            // Passing this as the provider lets the signed-data include getCertificate's
            // certificate.
            cms = CmsSignatureUtil.createCmsSignature(text.getBytes(UTF_8), privateKey, this,
                    CmsSignatureUtil.INCLUDE_SIGNED_ATTRIBUTES);
        }
        catch (Exception ex)
        {
            // Any failure while building the signed-data maps to SIGN_FAILED, and the exception is
            // dropped.
            return SIGN_FAILED;
        }
        if (cms == null)
        {
            return SIGN_FAILED;
        }
        this.signed = cms;
        return 0;
    }

    @Override
    public X509CertificateStructure getCertificate()
    {
        return certificate;
    }

    /** The certificate's serial in upper-case hex, or null while no key set is open. */
    public String getSn()
    {
        return sn;
    }

    public String getPin()
    {
        // Returns the PIN last given, whether or not it opened the key set.
        return pin;
    }

    public String getSigned()
    {
        return signed;
    }

    /** yyyyMMddHHmmss, as the key set holds it */
    public String getNotBefore()
    {
        return notBefore;
    }

    public String getNotAfter()
    {
        return notAfter;
    }
}
