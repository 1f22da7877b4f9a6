package app.certstore;

import cert.model.CertStatus;
import entity.AppInfo;
import entity.CertEntityEditor;
import entity.CertIdentity;
import entity.Cert;
import entity.Link;
import entity.Token;

import java.util.Collection;
import java.util.List;

/**
 * Certificates are addressed by numeric ID, except getHash, which takes the ID as a string.
 */
public interface CertRepository {

	/**
	 * Clear repository.
	 */
	void clear();

	/**
	 * Tells whether exists specific certificate(cn,issuerDn).
	 */
	boolean exists(String cn, String issuerDn);

	/**
	 * Add new certificate.
	 * 
	 * @param identity Identity data contains certificate
	 * @return Added certificate's ID
	 */
	Long add(CertIdentity identity);
	
	Cert load(final long id);

	Link find(long id);

	boolean link(Cert cert, CertEntityEditor cert1);

	boolean grantPermission(long id, CertStatus status);

	CertEntityEditor save(CertEntityEditor editor);

	/**
	 * status is varargs, so callers may pass none.
	 */
	List<Long> queryIds(String selection, String selectionArg, final CertStatus... status);

	boolean sync(Collection<AppInfo> apps, Collection<Token> tokens, boolean override, Check check);

	interface Check {
		boolean test();
	}

	/**
	 * Get the certificate's hash.
	 * 
	 * @param id
	 *            Certificate's ID
	 * @param method
	 *            Hash algorithm
	 * @return Certificate's hash
	 */
	String getHash(String id, String method);

  CertEntityEditor create(long id, String species, String password, String alias);
}
