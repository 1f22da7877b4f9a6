/*
 * Enum of ID number kinds, each holding an int code that getCode returns.
 */
package cert.model;

/**
 * 身份證號碼類別 TWID: 中華民國國民身分證 OTHER: 其他身份證號碼
 *
 */
public enum TwidKind {
	TWID(0),
	OTHER(1);

	public int code;

	private TwidKind(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
