/*
 * Checked exception carrying a ResultCode; getMessage renders its text through that code rather
 * than returning the raw message.
 */
package cert2;

public class ResultException extends Exception {

    public ResultCode result;

    public ResultException(ResultCode result, String message) {
        super(message);
        this.result = result;
    }

    public ResultException(ResultCode result, Throwable throwable) {
        super(throwable);
        this.result = result;
    }

    public ResultException(ResultCode result) {
        this.result = result;
    }

    public ResultCode getResult() {
        return result;
    }

    @Override
    public String getMessage() {
        // Priority is the cause's message, then this exception's own message, then the default
        // text; entries without a placeholder give their fixed message whatever was passed.
        if (getCause() != null) {
            return result.format(getCause().getMessage());
        } else if (super.getMessage() != null) {
            return result.format(super.getMessage());
        } else {
            return result.defaultMessage();
        }
    }

}
