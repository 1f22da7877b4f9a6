package pki.cert;

import crypto.CryptoException;

/**
 * Operations that CertHelper hands off. Every failure is reported as CryptoException.
 */
public interface CertGateway {
	CsrResult makeCsr(int bits, String commonName, String pin)
			throws CryptoException;

	String importCert(String pin, String password,
			String cert) throws CryptoException;

	public String changePin(String existingPin, String newPin1, String newPin2) throws CryptoException;
}
