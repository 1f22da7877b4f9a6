/*
 * Static guards that throw NullPointerException on null arguments, plus an equality test that
 * accepts nulls on either side; the class cannot be instantiated.
 */
package checks;

/**
 * Null checks and null-safe equality used by the support and coroutine classes.
 */
public final class Checks {

  private Checks() {
  }

  /**
   * Rejects a null argument, naming the parameter in the message.
   */
  public static void checkNotNullParameter(Object value, String paramName) {
    if (value == null) {
      throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
    }
  }

  /**
   * Same check as checkNotNullParameter, but the exception carries no message.
   */
  public static void checkNotNull(Object value) {
    if (value == null) {
      throw new NullPointerException();
    }
  }

  /**
   * Equal when both are null or the first equals the second.
   */
  public static boolean areEqual(Object first, Object second) {
    // Example: areEqual(null, null) is true and areEqual(null, "a") is false; otherwise the first
    // argument's equals decides.
    return first == null ? second == null : first.equals(second);
  }
}
