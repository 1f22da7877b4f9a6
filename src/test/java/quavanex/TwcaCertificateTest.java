/*
 * Tests TwcaCertificate's fixed-layout encoding in a round trip: encodeKeySet writes an RSA
 * private key with its PEM certificate, and parse reads back every key part plus the certificate's
 * common name, serial, dates, digest and DER bytes. fittingKey and privateKey supply a key whose
 * parts fill their sections and convert it to the ASN.1 form that the encoder takes. A second case
 * feeds encode a hand-built key whose values are a byte short, to check the offsets that follow. A
 * last test checks that a certificate for another public key is refused with null.
 */
package quavanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import signing.TestCerts;

public class TwcaCertificateTest {

    /** A 1024-bit key whose values each fill their section of the layout. */
    static RSAPrivateCrtKeyParameters fittingKey() {
        // Generates 1024-bit keys until every part fills its section: a private exponent over 1016
        // bits needs all 128 bytes, and CRT values over 504 bits need all 64. The loop has no
        // bound.
        while (true) {
            AsymmetricCipherKeyPair pair = TestCerts.rsaKey(1024);
            RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) pair.getPrivate();
            if (k.getExponent().bitLength() > 1016 && k.getDP().bitLength() > 504 && k.getDQ().bitLength() > 504
                    && k.getQInv().bitLength() > 504) {
                return k;
            }
        }
    }

    static RSAPrivateKey privateKey(RSAPrivateCrtKeyParameters k) {
        // Puts the CRT values in the RSAPrivateKey field order: modulus, public exponent, private
        // exponent, primes, exponents, coefficient.
        return new RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(),
                k.getDP(), k.getDQ(), k.getQInv());
    }

    @Test
    public void parseReadsBackWhatEncodeKeySetWrites() throws Exception {
        RSAPrivateCrtKeyParameters key = fittingKey();
        X509CertificateHolder cert = TestCerts.issue(new X500Name("CN=A123456789,O=Lorvino,C=TW"),
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(key), new BigInteger("FEDCBA987", 16));
        // A PEM with CRLF line breaks around the base64 body is accepted.
        String pem = "-----BEGIN CERTIFICATE-----\r\n" + Base64.toBase64String(cert.getEncoded()) + "\r\n-----END CERTIFICATE-----";

        TwcaCertificate parsed = TwcaCertificate.parse(TwcaCertificate.encodeKeySet(privateKey(key), pem));

        RSAPrivateKey back = parsed.privateKey;
        assertEquals(key.getModulus(), back.getModulus());
        assertEquals(key.getPublicExponent(), back.getPublicExponent());
        assertEquals(key.getExponent(), back.getPrivateExponent());
        assertEquals(key.getP(), back.getPrime1());
        assertEquals(key.getQ(), back.getPrime2());
        assertEquals(key.getDP(), back.getExponent1());
        assertEquals(key.getDQ(), back.getExponent2());
        assertEquals(key.getQInv(), back.getCoefficient());
        assertEquals("A123456789", new String(parsed.commonName));
        // the odd-length serial FEDCBA987 is written as whole bytes
        assertEquals(new BigInteger("FEDCBA987", 16), new BigInteger(1, parsed.serialNumber));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Both dates come back as the 14-digit yyyyMMddHHmmss text of that pattern, formatted in
        // the default time zone.
        assertEquals(format.format(cert.getNotAfter()), new String(parsed.notAfter));
        assertEquals(format.format(cert.getNotBefore()), new String(parsed.notBefore));
        // The digest field equals DigestUtil.digest of the certificate's DER, and the DER itself
        // is kept whole.
        assertArrayEquals(DigestUtil.digest(cert.getEncoded()), parsed.sha1Digest);
        assertArrayEquals(cert.getEncoded(), parsed.certificate);

        // a private exponent and an exponent1 a byte shorter than their sections read back, and so
        // do the values after them
        BigInteger half = BigInteger.ONE.shiftLeft(511);
        // The private exponent 2^1010 has 1011 bits, so it takes 127 of 128 bytes. Exponent1 2^500
        // has 501 bits, so it takes 63 of 64 bytes. The modulus 2^1023+1 keeps its full 1024 bits.
        RSAPrivateKey shorter = new RSAPrivateKey(BigInteger.ONE.shiftLeft(1023).add(BigInteger.ONE),
                BigInteger.valueOf(0x10001), BigInteger.ONE.shiftLeft(1010), half.add(BigInteger.ONE),
                half.add(BigInteger.TEN), BigInteger.ONE.shiftLeft(500), half.add(BigInteger.valueOf(3)),
                half.add(BigInteger.valueOf(5)));
        // encode takes only the key, so no certificate is involved in this round trip.
        RSAPrivateKey shorterBack = TwcaCertificate.parse(TwcaCertificate.encode(shorter)).privateKey;
        assertEquals(shorter.getPrivateExponent(), shorterBack.getPrivateExponent());
        assertEquals(shorter.getExponent1(), shorterBack.getExponent1());
        assertEquals(shorter.getExponent2(), shorterBack.getExponent2());
        assertEquals(shorter.getCoefficient(), shorterBack.getCoefficient());
    }

    @Test
    public void encodeKeySetRefusesAnotherKeysCertificate() throws Exception {
        // The certificate carries the CA's public key, not this key's, so encodeKeySet returns
        // null instead of throwing.
        RSAPrivateCrtKeyParameters key = fittingKey();
        X509CertificateHolder cert = TestCerts.issue(new X500Name("CN=x"),
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(TestCerts.CA_KEY.getPublic()), BigInteger.ONE);
        assertNull(TwcaCertificate.encodeKeySet(privateKey(key), Base64.toBase64String(cert.getEncoded())));
    }
}
