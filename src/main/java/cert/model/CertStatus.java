/*
 * Enum of certificate lifecycle states, with codes 0 to 8 in declaration order.
 */
package cert.model;

public enum CertStatus implements CodedValue {

	NOCERT(0),
	PWDOK(1),
	APPLIED(2),
	ACTIVE(3),
	EXPIRING(4),
	RENEWED(5),
	REVOKED(6),
	EXPIRED(7),
	DELETED(8);

	public int code;

	private CertStatus(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	/**
	 * Indexes ALL directly, so it relies on each constant's code equalling its position in ALL.
	 * Codes such as -1 or 9 give null.
	 */
	public static CertStatus fromCode(int code) {
		if (code < 0 || code >= ALL.length) {
			return null;
		}
		return ALL[code];
	}

	public static CertStatus[] ALL = new CertStatus[] { NOCERT, PWDOK, APPLIED, ACTIVE, EXPIRING, RENEWED, REVOKED, EXPIRED, DELETED };
}
