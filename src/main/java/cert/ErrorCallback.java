/*
 * Callback taking an integer code, a message and a signed string.
 */
package cert;

public interface ErrorCallback {
	void onError(int code, String msg, String signed);
}
