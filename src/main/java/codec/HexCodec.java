/*
 * Static hex conversion: encode returns ASCII hex digits as bytes, and decode parses a hex string
 * back into bytes.
 */
package codec;

import org.bouncycastle.util.encoders.Hex;

/**
 * Lower-case hex, over BouncyCastle's encoder: encode gives the hex digits as bytes.
 */
public class HexCodec {

	public static byte[] encode(byte[] data) {
		return Hex.encode(data);
	}

	public static byte[] decode(String text) {
		return Hex.decode(text);
	}
}
