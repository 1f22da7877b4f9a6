/*
 * Converts between an RSA private key and a flat binary layout: a 4-byte magic, a 4-byte
 * big-endian key bit length, a 4-byte public exponent, the CRT key parts sized from that bit
 * length, then optional length-prefixed name and serial, a 20-byte digest, two 14-byte times and a
 * length-prefixed certificate. parse walks the layout with a running offset and builds an
 * RSAPrivateKey from the key parts. encode writes only the key parts, and encodeKeySet appends the
 * tail taken from a PEM certificate in the order parse reads it. readInt and writeInt are the
 * shared 4-byte big-endian conversions.
 */
package quavanex;

import java.math.BigInteger;

import app.crypto.CmsSignatureUtil;
import codec.Base64Codec;
import codec.HexCodec;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import util.ArrayUtil;

public class TwcaCertificate {

    /**
     * Points to the array given to parse, not a copy; every section below is copied out of it.
     */
    public byte[] rawData;

    /**
     * Each section field holds that section's raw bytes as read; length prefixes are kept apart
     * from the data they count.
     */
    public byte[] magic;
    public byte[] keyLengthBytes;
    public byte[] publicExponent;
    public byte[] modulus;
    public byte[] prime1;
    public byte[] prime2;
    public byte[] exponent1;
    public byte[] exponent2;
    public byte[] coefficient;
    public byte[] privateExponent;
    public byte[] commonNameLength;
    public byte[] commonName;
    public byte[] serialLength;
    public byte[] serialNumber;
    public byte[] sha1Digest;
    public byte[] notAfter;
    public byte[] notBefore;
    public byte[] certificateLength;
    public byte[] certificate;

    /**
     * Built at the end of parse from the seven key sections and the public exponent only.
     */
    public RSAPrivateKey privateKey;

    /**
     * Failures before the tail sections propagate: input shorter than 8 bytes fails in arraycopy,
     * and a key section running past the end fails in readBytes.
     */
    public static TwcaCertificate parse(byte[] raw) throws Exception {
        TwcaCertificate cert = new TwcaCertificate();

        cert.rawData = raw;

        cert.magic = new byte[4];

        System.arraycopy(cert.rawData, 0, cert.magic, 0, 4);

        // Decoded with the platform charset and compared ignoring case, so lowercase magic is also
        // accepted.
        String magicWord = new String(cert.magic);

        if (!magicWord.equalsIgnoreCase("TWCA")) {
            throw new Exception("No TWCA words");
        }

        cert.keyLengthBytes = new byte[4];
        System.arraycopy(cert.rawData, 4, cert.keyLengthBytes, 0, 4);
        // Every key section size derives from this value; a negative value from a set high bit
        // makes readBytes throw at the modulus.
        int keyLength = readInt(cert.keyLengthBytes);

        cert.publicExponent = new byte[4];
        System.arraycopy(cert.rawData, 8, cert.publicExponent, 0, 4);

        int offset = 12;
        // For a 2048-bit key the modulus is 256 bytes at offset 12, then five 128-byte CRT parts,
        // then a 256-byte private exponent, so the key part ends at offset 1164.
        cert.modulus = readBytes(cert.rawData, offset, keyLength / 8);

        offset += keyLength / 8;
        // Integer division truncates: a 2047-bit length gives 255- and 127-byte sections, and
        // encode uses the same divisions, so both sides agree.
        cert.prime1 = readBytes(cert.rawData, offset, keyLength / 16);

        offset += keyLength / 16;
        cert.prime2 = readBytes(cert.rawData, offset, keyLength / 16);

        offset += keyLength / 16;
        cert.exponent1 = readBytes(cert.rawData, offset, keyLength / 16);

        offset += keyLength / 16;
        cert.exponent2 = readBytes(cert.rawData, offset, keyLength / 16);

        offset += keyLength / 16;
        cert.coefficient = readBytes(cert.rawData, offset, keyLength / 16);

        offset += keyLength / 16;
        cert.privateExponent = readBytes(cert.rawData, offset, keyLength / 8);

        offset += keyLength / 8;

        // Trailing sections may be missing; copy failures are ignored
        try {
            // The array is allocated before the copy, so if fewer than 4 bytes remain it stays
            // zero-filled, readInt yields 0 below and commonName becomes an empty array rather
            // than null.
            cert.commonNameLength = new byte[4];
            System.arraycopy(cert.rawData, offset, cert.commonNameLength, 0, 4);
            offset += 4;
        } catch (Exception ex) {
        }

        // A length above 50 skips 50 bytes and reads an empty section
        int dataLength = readInt(cert.commonNameLength);
        // A length with the high bit set reads as negative. readBytes then throws and commonName
        // stays null.
        if (dataLength > 50) {
            offset = offset + 50;
            dataLength = 0;
        }

        try {
            cert.commonName = readBytes(cert.rawData, offset, dataLength);
            offset += dataLength;
        } catch (Exception ex) {
        }

        try {
            // Same pattern: on a failed copy the prefix stays zero and serialNumber becomes an
            // empty array at the current offset.
            cert.serialLength = new byte[4];
            System.arraycopy(cert.rawData, offset, cert.serialLength, 0, 4);
            offset += 4;
        } catch (Exception ex) {
        }

        try {
            // Unlike commonName, this length has no cap.
            dataLength = readInt(cert.serialLength);

            // A length larger than the bytes left makes readBytes throw; serialNumber stays null
            // and offset does not move, so the digest is read from right after the prefix.
            cert.serialNumber = readBytes(cert.rawData, offset, dataLength);
            offset += dataLength;
        } catch (Exception ex) {
        }


        try {
            // Allocated before copying, so with fewer than 20 bytes left it remains 20 zero bytes
            // and offset does not advance; the two 14-byte times below behave the same way.
            cert.sha1Digest = new byte[20];
            System.arraycopy(cert.rawData, offset, cert.sha1Digest, 0, 20);
            offset += 20;
        } catch (Exception ex) {
        }

        try {
            cert.notAfter = new byte[14];
            System.arraycopy(cert.rawData, offset, cert.notAfter, 0, 14);
            offset += 14;
        } catch (Exception ex) {
        }

        try {
            cert.notBefore = new byte[14];
            System.arraycopy(cert.rawData, offset, cert.notBefore, 0, 14);
            offset += 14;
        } catch (Exception ex) {
        }

        try {
            cert.certificateLength = new byte[4];
            System.arraycopy(cert.rawData, offset, cert.certificateLength, 0, 4);
            offset += 4;
        } catch (Exception ex) {
        }

        try {
            dataLength = readInt(cert.certificateLength);
            // The certificate is the last section; any bytes after it are ignored.
            cert.certificate = readBytes(cert.rawData, offset, dataLength);
        } catch (Exception ex) {
        }

        // All values are taken as unsigned magnitudes. The tail sections do not feed privateKey.
        cert.privateKey = new RSAPrivateKey(
            new BigInteger(1, cert.modulus),
            new BigInteger(1, cert.publicExponent),
            new BigInteger(1, cert.privateExponent),
            new BigInteger(1, cert.prime1),
            new BigInteger(1, cert.prime2),
            new BigInteger(1, cert.exponent1),
            new BigInteger(1, cert.exponent2),
            new BigInteger(1, cert.coefficient)
        );

        return cert;
    }

    /**
     * Values are written as unsigned big-endian bytes, each left-padded with zeros to the size of
     * the section that parse reads for it (from the modulus's bit length). Output ends after the
     * private exponent. If the 4096-byte buffer overflows, the exception is caught and only the
     * bytes written so far are returned.
     */
    public static byte[] encode(RSAPrivateKey privateKey) {
        // Fixed scratch buffer: a 2048-bit key uses 1164 bytes of it, while an 8192-bit key needs
        // 12 + 1024 + 5 × 512 + 1024 = 4620 bytes and overflows.
        byte[] data = new byte[4096];
        int offset = 0;

        byte[] magic = {
            0x54, 0x57, 0x43, 0x41
        };

        try {
            System.arraycopy(magic, 0, data, offset, 4);
            offset += 4;

            // This bit length is written as the length field, which parse divides by 8 and 16 to
            // size the sections.
            int keyBits = privateKey.getModulus().bitLength();
            byte[] keyLength = writeInt(keyBits);
            System.arraycopy(keyLength, 0, data, offset, 4);
            offset += 4;

            // fixed exponent field 0x00010001
            byte[] fixedExponent = {
                0x00, 0x01, 0x00, 0x01
            };
            System.arraycopy(fixedExponent, 0, data, offset, 4);
            offset += 4;

            // toString(16) drops leading zeros. Padding to even length keeps whole bytes, and
            // padding to the section's size keeps the sections after it where parse reads them.
            String modulusStr = privateKey.getModulus().toString(16);
            // The loop only pads: it stops once the string has even length and at least the
            // section's digit count, and never shortens it.
            while (modulusStr.length() % 2 != 0 || modulusStr.length() < keyBits / 8 * 2) {
                modulusStr = "0" + modulusStr;
            }

            byte[] modulus = HexCodec.decode(modulusStr);
            System.arraycopy(modulus, 0, data, offset, modulus.length);
            offset += modulus.length;

            String prime1Str = privateKey.getPrime1().toString(16);
            // For a 1020-bit prime1 in a 2048-bit key, toString gives 255 digits; one leading zero
            // makes 256, which decodes to the 128 bytes parse expects.
            while (prime1Str.length() % 2 != 0 || prime1Str.length() < keyBits / 16 * 2) {
                prime1Str = "0" + prime1Str;
            }

            byte[] prime1 = HexCodec.decode(prime1Str);
            System.arraycopy(prime1, 0, data, offset, prime1.length);
            offset += prime1.length;

            String prime2Str = privateKey.getPrime2().toString(16);
            while (prime2Str.length() % 2 != 0 || prime2Str.length() < keyBits / 16 * 2) {
                prime2Str = "0" + prime2Str;
            }

            byte[] prime2 = HexCodec.decode(prime2Str);
            System.arraycopy(prime2, 0, data, offset, prime2.length);
            offset += prime2.length;

            String exponent1Str = privateKey.getExponent1().toString(16);
            while (exponent1Str.length() % 2 != 0 || exponent1Str.length() < keyBits / 16 * 2) {
                exponent1Str = "0" + exponent1Str;
            }

            byte[] exponent1 = HexCodec.decode(exponent1Str);
            System.arraycopy(exponent1, 0, data, offset, exponent1.length);
            offset += exponent1.length;

            String exponent2Str = privateKey.getExponent2().toString(16);
            while (exponent2Str.length() % 2 != 0 || exponent2Str.length() < keyBits / 16 * 2) {
                exponent2Str = "0" + exponent2Str;
            }

            byte[] exponent2 = HexCodec.decode(exponent2Str);
            System.arraycopy(exponent2, 0, data, offset, exponent2.length);
            offset += exponent2.length;

            String coefficientStr = privateKey.getCoefficient().toString(16);
            while (coefficientStr.length() % 2 != 0 || coefficientStr.length() < keyBits / 16 * 2) {
                coefficientStr = "0" + coefficientStr;
            }

            byte[] coefficient = HexCodec.decode(coefficientStr);
            System.arraycopy(coefficient, 0, data, offset, coefficient.length);
            offset += coefficient.length;

            String privateExponentStr = privateKey.getPrivateExponent().toString(16);
            // The private exponent is padded to the full modulus size, matching the keyLength / 8
            // bytes parse reads for it.
            while (privateExponentStr.length() % 2 != 0 || privateExponentStr.length() < keyBits / 8 * 2) {
                privateExponentStr = "0" + privateExponentStr;
            }

            byte[] privateExponent = HexCodec.decode(privateExponentStr);
            System.arraycopy(privateExponent, 0, data, offset, privateExponent.length);
            offset += privateExponent.length;


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copying exactly offset bytes into a new array drops the unused tail of the 4096-byte
        // buffer.
        byte[] certData = new byte[offset];
        System.arraycopy(data, 0, certData, 0, offset);

        return certData;
    }

    /**
     * Strips PEM armor, CR, LF and spaces; other whitespace remains. Returns null when the
     * certificate's RSA modulus differs from the key's. Both sides use toByteArray, so equal moduli
     * compare equal.
     */
    public static byte[] encodeKeySet(RSAPrivateKey privateKey, String certPem) {
        String certB64 = certPem;
        certB64 = certB64.replace("-----BEGIN CERTIFICATE-----", "");
        certB64 = certB64.replace("-----END CERTIFICATE-----", "");
        certB64 = certB64.replace("\r", "");
        certB64 = certB64.replace("\n", "");
        certB64 = certB64.replace(" ", "");

        // The encoded key part becomes the head of the output, where parse reads it as the fixed
        // sections.
        byte[] twca = TwcaCertificate.encode(privateKey);

        X509CertificateStructure certHolder = null;

        try {
            // A decode or parse failure is printed rather than thrown, and the steps below run
            // with certHolder as it was left.
            certHolder = CmsSignatureUtil.parseCertificate(Base64Codec.decode(certB64));

            if (!ArrayUtil.isEqual(CmsSignatureUtil.getRsaPublicKey(certHolder).getModulus().toByteArray(),
                privateKey.getModulus().toByteArray())) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The output is assembled as hex text and decoded once at the end; every part is hex of
        // its bytes, so each string length divided by two is a byte count.
        String keyHex = new String(HexCodec.encode(twca)).toUpperCase();
        String certHex = new String(HexCodec.encode(Base64Codec.decode(certB64))).toUpperCase();
        // The digest is taken over the certificate's DER bytes, decoded back from certHex; parse
        // reads this slot as 20 bytes.
        String certDigestHex = new String(HexCodec.encode(DigestUtil.digest(HexCodec.decode(certHex)))).toUpperCase();
        // The common name's bytes come from getBytes with the platform charset, and their count
        // becomes the 4-byte prefix.
        String cnHex = new String(HexCodec.encode(CmsSignatureUtil.getCommonName(certHolder).getBytes())).toUpperCase();
        String serialHex = CmsSignatureUtil.getSerialNumberHex(certHolder);
        // Padding an odd-length serial keeps whole bytes: "1A2" becomes "01A2", a 2-byte serial
        // with prefix 00000002.
        if (serialHex.length() % 2 != 0) {
            serialHex = "0" + serialHex;
        }

        // Order matches parse: key part, name length and name, then serial length and serial.
        String keyCnSerialHex = keyHex +
            new String(HexCodec.encode(writeInt(cnHex.length() / 2))) +
            cnHex +
            new String(HexCodec.encode(writeInt(serialHex.length() / 2))) +
            serialHex
            ;

        // Then come the digest, the two formatted times, the certificate length and the
        // certificate, again in parse's order.
        String keySetHex = keyCnSerialHex + certDigestHex +
            new String(HexCodec.encode(CmsSignatureUtil.formatNotAfter(certHolder).getBytes())).toUpperCase() +
            new String(HexCodec.encode(CmsSignatureUtil.formatNotBefore(certHolder).getBytes())).toUpperCase() +
            new String(HexCodec.encode(writeInt(certHex.length() / 2))) +
            certHex
            ;

        return HexCodec.decode(keySetHex);
    }

    /**
     * Returns a copy of length bytes at offset; comparing length with raw.length - offset avoids
     * int overflow of offset + length. On a 100-byte array, offset 90 with length 20 throws,
     * length 10 succeeds, and length 0 gives an empty array.
     */
    private static byte[] readBytes(byte[] raw, int offset, int length) throws Exception {
        if (length < 0 || offset < 0 || length > raw.length - offset) {
            throw new Exception("Invalid section length");
        }
        byte[] out = new byte[length];
        System.arraycopy(raw, offset, out, 0, length);
        return out;
    }

    /**
     * Big-endian: bytes 00 00 08 00 give 2048, and a first byte of 0x80 or more makes the result
     * negative.
     */
    private static int readInt(byte[] data) {
        int value = 0;

        value += (data[0] & 0xff) << 3 * 8;
        value += (data[1] & 0xff) << 2 * 8;
        value += (data[2] & 0xff) << 1 * 8;
        value += (data[3] & 0xff) << 0 * 8;

        return value;
    }

    /**
     * Inverse of readInt, most significant byte first, so 2048 gives 00 00 08 00; >>> writes a
     * negative value as its two's-complement bytes.
     */
    private static byte[] writeInt(int value) {
        byte[] data = new byte[4];

        data[0] = (byte) ((value >>> 3 * 8) & 0xff);
        data[1] = (byte) ((value >>> 2 * 8) & 0xff);
        data[2] = (byte) ((value >>> 1 * 8) & 0xff);
        data[3] = (byte) ((value >>> 0 * 8) & 0xff);

        return data;
    }

}
