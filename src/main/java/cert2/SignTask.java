/*
 * Runs the task's signer on a TaskExecutor thread for a renewal CSR while downloadCert waits on
 * the latch. Normally the SignCallback fills the SignResult and counts the latch down.
 */
package cert2;

import java.util.concurrent.CountDownLatch;

public class SignTask implements Runnable {

    public final CertTask task;
    public final String csr;
    public final CertTask.SignResult result;
    public final CountDownLatch latch;

    public SignTask(CertTask task, String csr, CertTask.SignResult result, CountDownLatch latch) {
        this.task = task;
        this.csr = csr;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            CertTask.getSigner(task).onFailure(csr, new SignCallback(this));
        } catch (Throwable t) {
            CertTask.getLogger().warn("signer error:", t);
            // When the signer throws, its message (or the class name when the message is null)
            // becomes errorMessage, and the latch is released here so the waiting thread can
            // continue.
            result.errorMessage = t.getMessage();
            if (result.errorMessage == null) {
                result.errorMessage = t.getClass().getSimpleName();
            }
            latch.countDown();
        }
    }
}
