/*
 * Static helpers for hashing and symmetric encryption: SHA-256 digests, an XOR of two SHA-256
 * digests, and AES in CTR mode without padding. encryptWithIv puts a fresh random 16-byte IV in
 * front of the ciphertext, and decryptWithIv splits it off again before decrypting. The string
 * variants encode as UTF-8 and delegate to the byte versions. Loading the class tries to register
 * a SpongyCastle provider at top priority, which affects the provider that later getInstance calls
 * resolve to.
 */
package crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    
    final public static char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    final private static int RADIX = ALPHABET.length;

    // register the SpongyCastle provider when it is on the classpath
    static {
        try {
            Class<?> providerClass = Class.forName("org.spongycastle.jce.provider.BouncyCastleProvider");
            // Position 1 is first in preference order, so getInstance calls that name no provider,
            // such as the SHA-256 and AES lookups below, pick this provider whenever it supports
            // the algorithm; a provider already registered under that name is left in place.
            if (Security.getProvider((String) providerClass.getField("PROVIDER_NAME").get(null)) == null) {
                Security.insertProviderAt((Provider) providerClass.newInstance(), 1);
                System.out.println("SC provider added to security providers");
            }
        } catch (ClassNotFoundException e) {
            // provider not available, nothing to register
        } catch (NoSuchFieldException e) {
            System.err.println("SC provider's name not found");
        } catch (IllegalAccessException e) {
            System.err.println("error accessing SC provider's name");
        } catch (InstantiationException e) {
            System.err.println("error instantiating SC provider");
        }
    }

    public static byte[] randomBytes(int count) {
        // A count of zero gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        SecureRandom sr = new SecureRandom();
        byte[] result = new byte[count];
        sr.nextBytes(result);
        return result;
    }
    
    public static byte[] xorSha256(byte[] bs1, byte[] bs2) throws CryptoException {
        byte[] hash1 = sha256(bs1);
        byte[] hash2 = sha256(bs2);
        // Both digests are 32 bytes, so the result is always 32 bytes whatever the input lengths.
        byte[] result = new byte[hash1.length];
        for(int i = 0; i < result.length; i++) {
            result[i] = (byte) (hash1[i] ^ hash2[i]);
        }
        return result;
    }
    
    public static byte[] xorSha256WithString(byte[] bs1, String s2) throws CryptoException {
        try {
            return xorSha256(bs1, s2.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run.
            throw new AssertionError(e);
        }
    }
    
    public static byte[] xorSha256Strings(String s1, String s2) throws CryptoException {
        try {
            return xorSha256(s1.getBytes("UTF-8"), s2.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] sha256(byte[] bs) throws CryptoException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(bs);
        } catch (Exception e) {
            throw new CryptoException("doSha256 error", e);
        }
    }

    public static byte[] sha256String(String str) throws CryptoException {
        try {
            // Unlike the xorSha256 string variants, any exception here, including a
            // NullPointerException for a null string, is wrapped in CryptoException.
            return sha256(str.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new CryptoException("doSha256 error", e);
        }
    }

    public static byte[] encryptWithIv(byte[] key, byte[] plaintext) throws CryptoException {
        // CTR output is as long as its input, so the result is 16 + plaintext.length bytes; for
        // example, a 5-byte plaintext gives 21 bytes.
        byte[] iv = randomBytes(16);
        byte[] encrypted = encryptAes(key, iv, plaintext, 0, plaintext.length);
        byte[] ive = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, ive, 0, iv.length);
        System.arraycopy(encrypted, 0, ive, iv.length, encrypted.length);
        return ive;
    }

    public static byte[] decryptWithIv(byte[] key, byte[] cipherWithIv) throws CryptoException {
        // An input shorter than 16 bytes fails in arraycopy with an unchecked exception, not a
        // CryptoException; an input of exactly 16 bytes decrypts to an empty array.
        byte[] iv = new byte[16];
        System.arraycopy(cipherWithIv, 0, iv, 0, iv.length);
        return decryptAes(key, iv, cipherWithIv, iv.length, cipherWithIv.length - iv.length);
    }

    public static byte[] encryptString(byte[] key, String plaintext) throws CryptoException {
        try {
            return encryptWithIv(key, plaintext.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static String decryptString(byte[] key, byte[] cipherWithIv) throws CryptoException {
        byte[] decrypted = decryptWithIv(key, cipherWithIv);
        try {
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] encryptAes(byte[] key, byte[] iv, byte[] data, int offset, int len) throws CryptoException {
        try {
            // A key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, makes key or
            // cipher setup throw, which surfaces as a CryptoException.
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher aesCtrCipher = Cipher.getInstance("AES/CTR/NoPadding");
            aesCtrCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return aesCtrCipher.doFinal(data, offset, len);
        } catch (Exception e) {
            throw new CryptoException("doAesEnc error", e);
        }
    }

    public static byte[] decryptAes(byte[] key, byte[] iv, byte[] data, int offset, int len) throws CryptoException {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher aesCtrCipher = Cipher.getInstance("AES/CTR/NoPadding");
            aesCtrCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return aesCtrCipher.doFinal(data, offset, len);
        } catch (Exception e) {
            throw new CryptoException("doAesDec error", e);
        }
    }
    
}
