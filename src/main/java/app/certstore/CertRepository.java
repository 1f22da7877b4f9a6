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
 * Certificates are addressed by numeric ID.
 */
public interface CertRepository {

	/**
	 * Clear repository.
	 */
	void clear();

	/**
	 * Deletes the temporary keys of a company number and user (csrcn prefix).
	 */
	boolean deleteTempKeys(String comNo, String csrCn);

	/**
	 * Finds a stored certificate.
	 * 
	 * @param identity Identity data contains certificate
	 * @return Found certificate's ID
	 */
	Long getCertId(CertIdentity identity);
	
	Cert load(final long id);

	Link find(long id);

	boolean importCert(Cert cert, CertEntityEditor tempKey);

	boolean updateState(long id, CertStatus status);

	CertEntityEditor save(CertEntityEditor editor);

	/**
	 * status is varargs, so callers may pass none.
	 */
	List<Long> queryIds(String comNo, String cnPart, final CertStatus... status);

	boolean sync(Collection<AppInfo> apps, Collection<Token> tokens, boolean isDelta, Check check);

	interface Check {
		boolean test();
	}

	/**
	 * Get the user's device ID, made and stored on first use.
	 * 
	 * @param comNo
	 *            Company number
	 * @param uid
	 *            User ID
	 * @return Device ID
	 */
	String getDeviceId(String comNo, String uid);

  CertEntityEditor getTempKey(long webSn, String comNo, String csrCn, String keyHash);
}
