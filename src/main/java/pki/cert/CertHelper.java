/*
 * Static front for certificate work. Key-ID and key-store calls are forwarded to a KeyIdProvider
 * or CertGateway, which must be registered through the setters first or the call throws
 * IllegalStateException. The other methods parse X.509 data with the JCA CertificateFactory and
 * reshape distinguished names, reversing the RFC 2253 order given by X500Principal.getName before
 * CN extraction and issuer filtering.
 */
package pki.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import codec.Base64Codec;
import crypto.CryptoException;

public class CertHelper {
	public static KeyIdProvider provider;

	public static void setProvider(KeyIdProvider provider) {
		CertHelper.provider = provider;
	}

	public static boolean hasProvider() {
		return CertHelper.provider != null;
	}

	public static String keyIdFromCert(byte[] cert) throws CryptoException {
		// The static field is read once into a local, so the null check and the call see the same
		// provider even if a setter runs in between.
		KeyIdProvider provider = CertHelper.provider;
		if (provider == null) {
			throw new IllegalStateException("缺少非JCE PKI Provider");
		}
		return provider.keyIdFromCert(cert);
	}

	public static String keyIdFromDer(byte[] der) throws CryptoException {
		KeyIdProvider provider = CertHelper.provider;
		if (provider == null) {
			throw new IllegalStateException("缺少非JCE PKI Provider");
		}
		return provider.keyIdFromDer(der);
	}

	public static CertGateway gateway;

	public static void setGateway(CertGateway gateway) {
		CertHelper.gateway = gateway;
	}

	public static boolean hasGateway() {
		return CertHelper.gateway != null;
	}

	public static CsrResult makeCsr(int keysize, String commonName, String pin)
			throws CryptoException {
		CertGateway gateway = CertHelper.gateway;
		if (gateway == null) {
			throw new IllegalStateException("缺少TWCA行動安控元件");
		}
		return gateway.makeCsr(keysize, commonName, pin);
	}

	public static String importCert(String privateKey, String cert, String pin) throws CryptoException {
		CertGateway gateway = CertHelper.gateway;
		if (gateway == null) {
			throw new IllegalStateException("缺少TWCA行動安控元件");
		}
		return gateway.importCert(privateKey, cert, pin);
	}
	
	public static String changePin(String keySet, String pin, String newPin) throws CryptoException {
		CertGateway gateway = CertHelper.gateway;
		if (gateway == null) {
			throw new IllegalStateException("缺少TWCA行動安控元件");
		}
		return gateway.changePin(keySet, pin, newPin);
	}

	/**
	 * Returns only the first certificate the factory finds in the bytes, which may be DER or PEM.
	 * An empty result and any parse failure both raise CryptoException.
	 */
	public static X509Certificate parseCertificate(byte[] cert) throws CryptoException {
		try {
			ByteArrayInputStream sbuf = new ByteArrayInputStream(cert);
			CertificateFactory x509 = CertificateFactory.getInstance("X.509");
			for (Certificate c : x509.generateCertificates(sbuf)) {
				return (X509Certificate) c;
			}
			throw new CryptoException("certificate unavailable");
		} catch (CertificateException ex) {
			throw new CryptoException(ex);
		}
	}

	/**
	 * Splits on unescaped commas and returns the trimmed value of the first field that starts with
	 * CN=, or null if there is none. Fields are matched untrimmed, so "C=TW,CN=Ann" gives "Ann"
	 * but "C=TW, CN=Ann" gives null.
	 */
	public static String extractCommonName(String subject) {
		String commonName = null;
		// split on commas that are not escaped with a backslash
		String[] fields = subject.split("(?<!\\\\),");
		if (fields.length > 0) {
			for (String s : fields) {
				if (s.startsWith("CN=")) {
					commonName = s.substring(3).trim();
					break;
				}
			}
		}
		return commonName;
	}

	/**
	 * Keeps only the C=, O= and OU= fields of the normalized name, in that order, joined by
	 * commas. For example, "CN=a,OU=b,O=c,C=TW" normalizes to "C=TW,O=c,OU=b,CN=a" and yields
	 * "C=TW,O=c,OU=b". A name with none of these fields gives an empty string.
	 */
	public static String filterIssuerFields(String issuer) {
		String[] fields = normalizeDn(issuer).split("(?<!\\\\),");
		StringBuilder b = new StringBuilder();
		for (String s : fields) {
			if (s.startsWith("C=")) {
				b.append(s);
				b.append(",");
			}
			if (s.startsWith("O=")) {
				b.append(s);
				b.append(",");
			}
			if (s.startsWith("OU=")) {
				b.append(s);
				b.append(",");
			}
		}
		if (b.length() > 0) {
			b.delete(b.length() - 1, b.length());
		}
		return b.toString();
	}

	/**
	 * For example, issuer "k1" with subject "CN=a,O=c,C=TW" gives "k1^C=TW,O=c".
	 */
	public static String combineIssuerSubject(String issuer, String subject) {
		return issuer + "^" + filterIssuerFields(subject);
	}

	/**
	 * Base64 text is decoded to DER and then parsed. Bad Base64 and any error while reading fields
	 * both become CryptoException.
	 */
	public static CertInfo parseCertInfo(String cert) throws CryptoException {
		final byte[] certDer;
		try {
			certDer = Base64Codec.decode(cert);
		} catch (IllegalArgumentException ex) {
			throw new CryptoException("Invalid Base64 data", ex);
		}
		final X509Certificate certx = CertHelper.parseCertificate(certDer);
		if (certx == null) throw new CryptoException("Invalid cert data");
		CertInfo certInfo = new CertInfo();
		try {
			String sn = certx.getSerialNumber().toString(16);
			// The serial is written as hex and padded to an even length, so 0xABC gives "0abc".
			// toString(16) is lowercase and has no leading zeros.
			if (sn.length() % 2 == 1) sn = "0" + sn;
			certInfo.setSerialNumber(sn);
			// Names are stored normalized, so "CN=a,O=b,C=TW" becomes "C=TW,O=b,CN=a", and the
			// common name is read from that stored subject.
			certInfo.setIssuer(normalizeDn(certx.getIssuerX500Principal().getName()));
			certInfo.setSubject(normalizeDn(certx.getSubjectX500Principal().getName()));
			certInfo.setCommonName(extractCommonName(certInfo.getSubject()));
			certInfo.setNotBefore(certx.getNotBefore());
			certInfo.setNotAfter(certx.getNotAfter());
		} catch (Exception ex) {
			throw new CryptoException("Cert field unavailable: ", ex);
		}
		return certInfo;
	}

    // reverses the order of the name's fields unless it already starts with C=
    public static String normalizeDn(String subject) {
		// A name that already starts with C= counts as normalized, so a second pass over this
		// method's output returns it unchanged when the input ended with C=.
		if (subject.startsWith("C=")) {
			return subject;
		}
		// The lookbehind keeps backslash-escaped commas inside one field. Fields are trimmed on
		// output, so "CN=a, O=b" becomes "O=b,CN=a".
		String[] fields = subject.split("(?<!\\\\),");
		StringBuilder c = new StringBuilder(subject.length());
		for (int i = fields.length - 1; i >= 0; i--) {
			if (i != fields.length - 1) {
				c.append(',');
			}
			c.append(fields[i].trim());
		}
		return c.toString();
	}
}
