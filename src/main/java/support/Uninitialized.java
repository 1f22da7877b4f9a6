/*
 * Package-private sentinel; its private constructor makes VALUE the only instance.
 */
package support;

/**
 * Marks a lazy value that has not been computed yet; distinct from any value, null included.
 */
final class Uninitialized {

  static final Uninitialized VALUE = new Uninitialized();

  private Uninitialized() {
  }
}
