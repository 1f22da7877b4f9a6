/*
 * Receives a failure message and an ErrorCallback to answer through.
 */
package cert;

public interface FailureCallback {
	void onFailure(String msg, ErrorCallback callback);
}
