/*
 * Enum of app kinds, each tied to an int code; fromCode scans the values in order and returns null
 * for a code with no match, such as 2.
 */
package cert.model;

/**
 * App 類別
 * 
 */
public enum AppKind implements CodedValue {

	/**
	 * 原生App
	 */
	MY_APP(0),

	/**
	 * 網頁
	 */
	MY_WEB(1);

	public int code;

	private AppKind(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	public static AppKind fromCode(int code) {
		for (AppKind item : AppKind.values()) {
			if (item.code == code) {
				return item;
			}
		}
		return null;
	}

}
