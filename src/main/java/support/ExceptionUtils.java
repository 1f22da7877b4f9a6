package support;

import checks.Checks;
import platform.SuppressionHelper;

class ExceptionUtils {
  public static void addSuppressed(Throwable $this$addSuppressed, Throwable exception) {
    Checks.checkNotNullParameter($this$addSuppressed, "<this>");
    Checks.checkNotNullParameter(exception, "exception");
    // Self-suppression is skipped, because Throwable.addSuppressed rejects an exception added to
    // itself.
    if ($this$addSuppressed != exception)
      SuppressionHelper.INSTANCE.addSuppressed($this$addSuppressed, exception); 
  }
}
