/*
 * Public entry point that forwards lazy creation to LazyFactory's synchronized implementation.
 */
package support;

import app.functional.NullaryFunction;

public final class LazyFacade extends FilterConfig {
  public static Lazy lazy(NullaryFunction initializer) {
    return LazyFactory.lazy(initializer);
  }
}
