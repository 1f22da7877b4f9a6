/*
 * Stores string values in Android SharedPreferences under two fixed file names, one for native
 * values and one for remote web view values. Keys containing "_Cert" are handled apart: the key is
 * encrypted, and the result names both the preferences file and the entry, so each such key gets
 * its own file. encrypt and decrypt use AES-CBC with a key and IV derived from the app's signing
 * certificate, so the same input always encrypts to the same text under that certificate, which
 * lets an encrypted key be recomputed for later reads and removals.
 */
package ca;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import text.StringUtils;

public class SecurePrefs
{
    private final Context context;
    private static final String TAG = "z0.c";

    public SecurePrefs(Context context)
    {
        this.context = context;
    }

    /**
     * Empties the named file with a synchronous commit and passes the result to logInfo.
     */
    private void clearAndLog(final String name)
    {
        Boolean runResult = getPrefs(name).edit().clear().commit();
        Logger.logInfo(TAG, "( ", name, " 清檔執行結果 ):", runResult.toString());
    }

    /**
     * Returns null when the key is absent.
     */
    private synchronized String getValue(final String name, final String key)
    {
        return getPrefs(name).getString(key, null);
    }

    private synchronized boolean removeValue(final String name, final String key)
    {
        return getPrefs(name).edit().remove(key).commit();
    }

    private synchronized void clearPrefs(final String name)
    {
        this.clearAndLog(name);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded. An empty key is
     * rejected with a NullPointerException, which is what a "_Cert" key runs into when encryption
     * fails and returns "".
     */
    private synchronized boolean putValue(final String name, final String key, final String value)
    {
        if (StringUtils.isEmpty(key))
        {
            throw new NullPointerException("The Key is null!");
        }
        return getPrefs(name).edit().putString(key, value).commit();

    }

    /**
     * Reverses encrypt: decodes URL-safe Base64 without padding, decrypts with the same
     * certificate-derived key and IV, and reads the bytes as UTF-8. Null input and any failure,
     * such as malformed text or a different signing certificate, give "".
     */
    public String decrypt(String value)
    {
        String result = "";
        if (value != null)
        {
            try
            {
                PackageInfo pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (pi != null)
                {
                    // Only the first signing certificate is used, so the key and IV depend on it
                    // alone.
                    byte[] rawCert = pi.signatures[0].toByteArray();
                    InputStream certStream = new ByteArrayInputStream(rawCert);
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    if (certFactory != null)
                    {
                        X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
                        if (x509Cert != null)
                        {
                            // 產生AES加解密Key及IV
                            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                            // MD5 yields 16 bytes, the AES block size that an IV needs.
                            byte[] ivBytes = messageDigest.digest(x509Cert.getEncoded());
                            AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivBytes);

                            messageDigest = MessageDigest.getInstance("SHA-256"); // 固定
                            // SHA-256 yields 32 bytes, so the cipher runs as AES-256.
                            byte[] aesKeyBytes = messageDigest.digest(x509Cert.getEncoded());

                            SecretKeySpec key = new SecretKeySpec(aesKeyBytes, "AES"); // 固定
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // 固定
                            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

                            byte[] decodedData = Base64.decode(value.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                            byte[] decrypted = cipher.doFinal(decodedData);
                            result = new String(decrypted, "UTF-8");
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
        return result;
    }

    /**
     * Encrypts the UTF-8 bytes with AES-CBC and PKCS5 padding and returns URL-safe Base64 without
     * padding or line breaks, so the text holds no '/' or '+' and can serve as a file name. For
     * example, a 5-byte input pads to one 16-byte block, which encodes to 22 characters. Null
     * input and any failure give "".
     */
    public String encrypt(String value)
    {
        String result = "";
        if (value != null)
        {
            try
            {
                PackageInfo pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (pi != null)
                {
                    byte[] rawCert = pi.signatures[0].toByteArray();
                    InputStream certStream = new ByteArrayInputStream(rawCert);
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    if (certFactory != null)
                    {
                        X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
                        if (x509Cert != null)
                        {
                            // 產生AES加解密Key及IV
                            MessageDigest messageDigest = MessageDigest.getInstance("MD5"); // 固定
                            byte[] ivBytes = messageDigest.digest(x509Cert.getEncoded());
                            AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivBytes);

                            messageDigest = MessageDigest.getInstance("SHA-256"); // 固定
                            byte[] aesKeyBytes = messageDigest.digest(x509Cert.getEncoded());

                            SecretKeySpec key = new SecretKeySpec(aesKeyBytes, "AES"); // 固定
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // 固定
                            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
                            byte[] encodedBytes = cipher.doFinal(value.getBytes("UTF-8"));
                            result = Base64.encodeToString(encodedBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
        return result;
    }

    /**
     * Keys containing "_Cert" are read from their own file named by the encrypted key, others from
     * the native file; the other get, put and remove methods route keys the same way.
     */
    public String getNativeValue(String key)
    {
        if (key.contains("_Cert"))
        {
            String encryptedKey = this.encrypt(key);
            return getValue(encryptedKey, encryptedKey);
        }
        else
        {
            return getValue("ML_NativeSharedPreferences", key);
        }
    }

    public String getRemoteValue(String key)
    {
        if (key.contains("_Cert"))
        {
            String encryptedKey = this.encrypt(key);
            return getValue(encryptedKey, encryptedKey);
        }
        else
        {
            return getValue("ML_remoteWebViewSharedPreferences", key);
        }
    }

    public boolean removeNativeValue(String key)
    {
        if (key.contains("_Cert"))
        {
            String encryptedKey = this.encrypt(key);
            return removeValue(encryptedKey, encryptedKey);
        }
        else
        {
            return removeValue("ML_NativeSharedPreferences", key);
        }
    }

    public boolean removeRemoteValue(String key)
    {
        if (key.contains("_Cert"))
        {
            String encryptedKey = this.encrypt(key);
            return removeValue(encryptedKey, encryptedKey);
        }
        else
        {
            return removeValue("ML_remoteWebViewSharedPreferences", key);
        }
    }

    public boolean putNativeValue(String key, String value)
    {
        if (key.contains("_Cert"))
        {
            String encryptedKey = this.encrypt(key);
            return putValue(encryptedKey, encryptedKey, value);
        }
        else
        {
            return putValue("ML_NativeSharedPreferences", key, value);
        }
    }

    public boolean putRemoteValue(String key, String value)
    {
        if (key.contains("_Cert"))
        {
            String encryptedKey = this.encrypt(key);
            return putValue(encryptedKey, encryptedKey, value);
        }
        else
        {
            return putValue("ML_remoteWebViewSharedPreferences", key, value);
        }
    }

    /**
     * MODE_MULTI_PROCESS asks Android to reload the file when another process may have changed it;
     * it is combined with private mode.
     */
    private SharedPreferences getPrefs(String name)
    {
        return this.context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }

    /**
     * Only the remote web view file is cleared; "_Cert" entries live in their own files and are
     * left untouched.
     */
    public void clearRemoteValues()
    {
        this.clearPrefs("ML_remoteWebViewSharedPreferences");
    }
}
