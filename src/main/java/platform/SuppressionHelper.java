/*
 * Forwards to Throwable.addSuppressed, which throws for a null exception or for a throwable
 * suppressing itself.
 */
package platform;

/**
 * Adds a suppressed exception through the platform's Throwable.addSuppressed.
 */
public class SuppressionHelper {

  public static final SuppressionHelper INSTANCE = new SuppressionHelper();

  public void addSuppressed(Throwable cause, Throwable exception) {
    cause.addSuppressed(exception);
  }
}
