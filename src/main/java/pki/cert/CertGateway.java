/*
 * Contract for key operations: build a signing request for a new key, import an issued
 * certificate, and change the PIN on a key set.
 */
package pki.cert;

import crypto.CryptoException;

public interface CertGateway {
	CsrResult makeCsr(int bits, String commonName, String pin)
			throws CryptoException;

	String importCert(String privateKey, String cert,
			String pin) throws CryptoException;

	public String changePin(String keySet, String pin, String newPin) throws CryptoException;
}
