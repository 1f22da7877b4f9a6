/*
 * Creates the Result.Failure object that Result's failure checks recognize.
 */
package support;

import checks.Checks;

public final class ResultUtils {
  public static final Object createFailure(Throwable exception) {
    Checks.checkNotNullParameter(exception,"exception");
    return new Result.Failure(exception);
  }
}
