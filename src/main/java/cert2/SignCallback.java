/*
 * Receives the signer's answer for a SignTask, copies the code, message and data into its shared
 * SignResult, then releases the latch that downloadCert awaits.
 */
package cert2;

import cert.ErrorCallback;

public class SignCallback implements ErrorCallback {

    public final SignTask signTask;

    public SignCallback(SignTask signTask) {
        this.signTask = signTask;
    }

    @Override
    public void onError(int code, String message, String data) {
        signTask.result.code = code;
        signTask.result.message = message;
        signTask.result.data = data;
        signTask.latch.countDown();
    }
}
