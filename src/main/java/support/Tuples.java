/*
 * Builds a Pair from two values, first then second.
 */
package support;

public final class Tuples {
  public static final <A, B> Pair<A, B> to(A first, B that) {
    return new Pair<A, B>(first, that);
  }
}
