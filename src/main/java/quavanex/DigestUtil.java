/*
 * Delegates hashing to CmsSignatureUtil.sha1Digest and returns its bytes unchanged.
 */
package quavanex;

import app.crypto.CmsSignatureUtil;

/**
 * The certificate digest a key set carries: SHA-1, 20 bytes.
 */
public class DigestUtil {

    public static byte[] digest(byte[] data) {
        return CmsSignatureUtil.sha1Digest(data);
    }
}
