/*
 * The only member is apply, whose empty body does nothing when called.
 */
package crypto;

/**
 * The default PRNG needed fixing on Android 4.1 to 4.3 (API 16 to 18) only, below the app's
 * minimum SDK, so there is nothing to apply.
 */
public final class PrngFixes {

    private PrngFixes() {
    }

    public static void apply() {
    }
}
