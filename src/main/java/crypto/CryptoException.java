/*
 * Checked exception for cryptographic failures; the status-code constructor appends the code in
 * hex, so ("fail", 255) gives "fail: ff".
 */
package crypto;

@SuppressWarnings("serial")
public class CryptoException extends Exception {

    public CryptoException(String msg) {
        super(msg);
    }
    
    public CryptoException(String msg, int statusCode) {
        super(msg + ": " + Integer.toHexString(statusCode));
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
    
}
