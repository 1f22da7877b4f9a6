/*
 * Computes a key identifier as the Base64 of the SHA-256 of a DER-encoded SubjectPublicKeyInfo.
 * The key info is taken either from a PKCS#10 request or from a certificate's public key, so a
 * request and the certificate issued for it give the same ID when the key matches. Bouncy Castle
 * ASN.1 classes do the parsing, and IO failures become CryptoException.
 */
package pki.cert;

import java.io.IOException;
import java.security.cert.X509Certificate;

import codec.Base64Codec;
import crypto.CryptoException;
import crypto.CryptoUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class KeyIdProviderImpl implements KeyIdProvider {

	/**
	 * The key info is re-encoded as DER before hashing, so equal keys that arrived in different
	 * encodings give one ID.
	 */
	public static String keyIdFromKeyInfo(SubjectPublicKeyInfo keyInfo) throws CryptoException {
		try {
			byte[] der = keyInfo.getEncoded("DER");
			return Base64Codec.encode(CryptoUtils.sha256(der));
		} catch (IOException ex) {
			throw new CryptoException(ex);
		}
	}

	@Override
	public String keyIdFromDer(byte[] der) throws CryptoException {
		try {
			// Expects der to be a whole PKCS#10 CertificationRequest, not a bare public key.
			SubjectPublicKeyInfo keyInfo = CertificationRequest.getInstance(ASN1Primitive.fromByteArray(der))
					.getCertificationRequestInfo().getSubjectPublicKeyInfo();
			return keyIdFromKeyInfo(keyInfo);
		} catch (IOException ex) {
			throw new CryptoException(ex);
		}
	}

	@Override
	public String keyIdFromCert(byte[] cert) throws CryptoException {
		X509Certificate certx = CertHelper.parseCertificate(cert);
		// The JCE encoding is parsed back into a SubjectPublicKeyInfo so the hash covers the same
		// structure as the request path.
		byte[] pubkey = certx.getPublicKey().getEncoded();
		SubjectPublicKeyInfo keyInfo;
		try {
			keyInfo = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(pubkey));
		} catch (IOException ex) {
			throw new CryptoException(ex);
		}
		return keyIdFromKeyInfo(keyInfo);
	}
}
