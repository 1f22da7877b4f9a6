/*
 * Derives a key identifier string from certificate bytes or from encoded request bytes.
 */
package pki.cert;

import crypto.CryptoException;

public interface KeyIdProvider {
	String keyIdFromCert(byte[] cert) throws CryptoException;

	String keyIdFromDer(byte[] der) throws CryptoException;
}
