/*
 * Unchecked exception that stores its int code as a decimal string and puts it in brackets before
 * the message, so code 5001 with "x" gives "[5001]x".
 */
package cert2;

public class ResultCodeException extends RuntimeException {

    public String code;

    /**
     * Leading zeros are lost: code 0 is stored as "0".
     */
    public ResultCodeException(int code, String message) {
        super(message);
        this.code = Integer.toString(code);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return "[" + code + "]" + super.getMessage();
    }

}
