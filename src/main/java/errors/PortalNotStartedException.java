/*
 * Unchecked exception built from a message alone; it offers no constructor taking a cause.
 */
package errors;

/**
 * 未由RHPortal 啟動時取用RHPortal 資源所拋出的例外
 */
public class PortalNotStartedException extends RuntimeException {

    public PortalNotStartedException(String message) {
        super(message);
    }
}
