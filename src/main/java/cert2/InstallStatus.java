/*
 * Names three install states in a fixed order, each declared with a number.
 */
package cert2;

public enum InstallStatus {
    NO_KEY(0), NO_INSTALL(1), DONE(2);

    InstallStatus(int code) {
    }
}
