/*
 * Builds a synchronized lazy value; mask 2 makes the value lock on itself.
 */
package support;

import checks.Checks;
import app.functional.NullaryFunction;

class LazyFactory {
  public static <T> Lazy<T> lazy(NullaryFunction<? extends T> initializer) {
    Checks.checkNotNullParameter(initializer, "initializer");
    return new SynchronizedLazyImpl<T>(initializer,null,2,null);
  }
}
