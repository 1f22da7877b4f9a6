/*
 * Result codes of API replies. fromCode scans linearly and returns null for an unlisted code,
 * which parseResultCode turns into ParseException.
 */
package tmc.service;

public enum ResultCode {

	OK(0),
	ERROR(100),
	INVALID_PARAM(200),

	AGENT_ERROR(1000),
	AGENT_UNAUTHORIZED(3004),
	AGENT_MGW_UNREACHABLE(3500),

	SYSTEM_ERROR(-1);

	public int code;

	private ResultCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ResultCode fromCode(int code) {
		for (ResultCode item : ResultCode.values()) {
			if (item.code == code) {
				return item;
			}
		}
		return null;
	}
}
