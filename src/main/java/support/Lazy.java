/*
 * Read-side contract for a deferred value: the value itself, and whether it exists yet.
 */
package support;

/**
 * A value computed on first access.
 */
public interface Lazy<T> {

  T getValue();

  boolean isInitialized();
}
