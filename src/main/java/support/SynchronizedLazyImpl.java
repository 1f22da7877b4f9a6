/*
 * Computes a value on the first getValue call and caches it, using double-checked locking. A
 * volatile read returns a cached value without locking. Otherwise the first caller under the lock
 * runs the initializer, stores the result and drops the initializer.
 */
package support;

import java.io.Serializable;

import checks.Checks;
import checks.ConstructorMarker;
import app.functional.NullaryFunction;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {

  /**
   * Holds the Uninitialized.VALUE sentinel until the value is computed, so a null result is still
   * cached.
   */
  private volatile Object value;
  private NullaryFunction<? extends T> initializer;
  private final Object lock;
  
  public boolean isInitialized() {
    return this.value != Uninitialized.VALUE;
  }

  public SynchronizedLazyImpl(NullaryFunction<? extends T> initializer, Object lock) {
    Checks.checkNotNullParameter(initializer, "initializer");
    this.initializer = initializer;
    this.value = Uninitialized.VALUE;
    // With a null lock, the instance locks on itself.
    this.lock = lock == null ? this : lock;
  }

  // bit 2 of the mask means the lock argument was left out
  public SynchronizedLazyImpl(NullaryFunction initializer, Object lock, int mask, ConstructorMarker marker) {
    this(initializer, (mask & 2) != 0 ? null : lock);
  }

  @Override
  public T getValue() {
    Object cached = this.value;
    if (cached != Uninitialized.VALUE) {
      return (T) cached;
    }
    Object result;
    synchronized (this.lock) {
      result = this.value;
      if (result == Uninitialized.VALUE) {
        NullaryFunction<? extends T> init = this.initializer;
        Checks.checkNotNull(init);
        // If the initializer throws, value stays the sentinel and a later call retries.
        result = init.get();
        this.value = result;
        this.initializer = null;
      }
    }
    return (T) result;
  }

  @Override
  public String toString() {
    return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
  }
}
