/*
 * Enum of cache modes with codes 0 to 2. fromCode scans the values linearly and returns null for
 * any other code.
 */
package cert.model;

/**
 * 暫存記憶模式
 * 
 */
public enum CacheMode {

	/**
	 * 不進行暫存
	 */
	NO(0),

	/**
	 * 不進行暫存, 但留下記録
	 */
	REMEMBER(1),
	CACHE(2);

	public int code;

	private CacheMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static CacheMode fromCode(int code) {
		for (CacheMode item : CacheMode.values()) {
			if (item.code == code) {
				return item;
			}
		}
		return null;
	}
}
