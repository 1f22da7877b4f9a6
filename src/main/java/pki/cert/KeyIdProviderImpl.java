package pki.cert;

import java.io.IOException;
import java.security.cert.X509Certificate;

import asn1.ByteReader;
import codec.Base64Codec;
import crypto.CryptoException;
import crypto.CryptoUtils;
import csr.CertParser;
import pubkey.KeyInfo;

public class KeyIdProviderImpl implements KeyIdProvider {

	/**
	 * Both entry points end here, so one key gives one id format: the Base64 of the SHA-256 of the
	 * key info's DER encoding.
	 */
	public static String keyIdFromKeyInfo(KeyInfo keyInfo) throws CryptoException {
		try {
			byte[] der = keyInfo.getEncoded("DER");
			return Base64Codec.encode(CryptoUtils.sha256(der));
		} catch (IOException ex) {
			// IOException is wrapped so that callers handle only CryptoException.
			throw new CryptoException(ex);
		}
	}

	@Override
	public String keyIdFromDer(byte[] der) throws CryptoException {
		try {
			// Takes the key info from the request info of the parsed DER.
			KeyInfo keyInfo = CertParser.getInstance(ByteReader.read(der))
					.getRequestInfo().getKeyInfo();
			return keyIdFromKeyInfo(keyInfo);
		} catch (IOException ex) {
			throw new CryptoException(ex);
		}
	}

	@Override
	public String keyIdFromCert(byte[] cert) throws CryptoException {
		X509Certificate certx = CertHelper.parseCertificate(cert);
		// The JCE encoding is parsed back into a KeyInfo so the hash covers the same structure as
		// the request path.
		byte[] pubkey = certx.getPublicKey().getEncoded();
		KeyInfo keyInfo;
		try {
			keyInfo = KeyInfo.getInstance(ByteReader.read(pubkey));
		} catch (IOException ex) {
			throw new CryptoException(ex);
		}
		return keyIdFromKeyInfo(keyInfo);
	}
}
