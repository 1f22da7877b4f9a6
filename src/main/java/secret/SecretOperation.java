/*
 * Maps three operations to the integer codes 1 to 3 and back.
 */
package secret;

public enum SecretOperation {

    JUST_AUTHENTICATE(1),
    REGISTER_SECRET(2),
    LOAD_SECRET(3);

    private int code;

    private SecretOperation(int code) {
        this.code = code;
    }

    /**
     * Scans every constant in order; an unknown code such as 0 returns null, so callers must
     * check.
     */
    public static SecretOperation fromCode(int code) {
        for (SecretOperation op : SecretOperation.values()) {
            if (op.getCode() == code) {
                return op;
            }
        }

        return null;
    }

    public int getCode() {
        return this.code;
    }
}
