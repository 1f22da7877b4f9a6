/*
 * Three user states, each carrying a two-digit string code exposed through getCode and the public
 * field.
 */
package cert2;

public enum UserStatus {
    /**
     * Codes are two-digit strings, "01" to "03", in declaration order.
     */
    S01_ACTIVE("01"), S02_EXPIERING("02"), S03_NOVALID("03");

    public String code;

    UserStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
