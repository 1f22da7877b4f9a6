/*
 * Holds the two strings that makeCsr returns: the public key and the signing request.
 */
package pki.cert;

public class CsrResult {
	public String publicKey;
	public String csr;

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getCsr() {
		return csr;
	}

	public void setCsr(String csr) {
		this.csr = csr;
	}

}
