/*
 * Attaches one throwable to another as suppressed through a platform helper. It rejects nulls and
 * skips the self case, which Throwable.addSuppressed would reject.
 */
package support;

import checks.Checks;
import platform.SuppressionHelper;

class ExceptionUtils {
  public static void addSuppressed(Throwable throwable, Throwable exception) {
    Checks.checkNotNullParameter(throwable, "<this>");
    Checks.checkNotNullParameter(exception, "exception");
    if (throwable != exception)
      SuppressionHelper.INSTANCE.addSuppressed(throwable, exception); 
  }
}
