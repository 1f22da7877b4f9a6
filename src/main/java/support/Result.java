/*
 * Models an outcome as a plain Object: a success is the value itself and a failure is a Failure
 * wrapping a Throwable. The static checks therefore only test whether the object is a Failure.
 */
package support;

import java.io.Serializable;

import checks.Checks;
import checks.ConstructorMarker;

public final class Result<T> implements Serializable {

  public static final class Failure implements Serializable {
    @Override
    public String toString() {
      return "Failure(" + this.exception + ')';
    }
    public final Throwable exception;
    public Failure(Throwable exception) {
      Checks.checkNotNullParameter(exception, "exception");
      this.exception = exception;
    }
    @Override
    public boolean equals(Object object) {
      return object instanceof Failure && Checks.areEqual(this.exception, ((Failure) object).exception);
    }
    @Override
    public int hashCode() { return this.exception.hashCode(); }
  }

  /**
   * Returns its argument unchanged with no wrapper, so a success value that is itself a Failure
   * would read as failed.
   */
  public static <T> Object success(Object o) {
    return o;
  }
  public static final boolean isFailure(Object result) { return result instanceof Failure; }
  /**
   * Any object that is not a Failure, including null, counts as success.
   */
  public static final boolean isSuccess(Object result) { return !(result instanceof Failure); }
  /**
   * Gives null for every success.
   */
  public static final Throwable exceptionOrNull(Object result) { return result instanceof Failure ? ((Failure) result).exception : null; }
  public static final class Companion {
    private Companion() {
    }

    public Companion(ConstructorMarker marker) {
      this();
    }

  }

  public static final Companion Companion = new Companion(null);
}
