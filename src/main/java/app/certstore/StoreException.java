/*
 * Unchecked exception carrying a message and, optionally, its cause.
 */
package app.certstore;

public class StoreException extends RuntimeException {

	public StoreException(String msg) {
		super(msg);
	}

	public StoreException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
