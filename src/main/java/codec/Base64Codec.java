/*
 * Static Base64 conversion between byte arrays and strings, with decoding failures reported as
 * unchecked exceptions.
 */
package codec;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

/**
 * Base64 text without line breaks, over BouncyCastle's encoder. Whitespace in decoded text is
 * skipped; text that is not Base64 throws IllegalArgumentException.
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.toBase64String(data);
	}

	public static byte[] decode(String text) {
		try {
			return Base64.decode(text);
		} catch (DecoderException ex) {
			// BouncyCastle's DecoderException is rethrown as IllegalArgumentException, keeping its
			// message and the original as the cause.
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
}
