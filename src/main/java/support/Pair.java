/*
 * Immutable, serializable two-value tuple with value equality. Two pairs are equal when both
 * components are equal under Checks.areEqual, and the hash combines the components with a factor
 * of 31.
 */
package support;

import java.io.Serializable;

import checks.Checks;

public final class Pair<A, B> implements Serializable {

  @Override
  public int hashCode() {
    int result = 0;
    // A null component counts as 0. For a first hash of 1 and a second hash of 2, the result is
    // (0*31+1)*31+2 = 33.
    result = result * 31 + (this.getFirst() != null ? this.getFirst().hashCode() : 0);
    result = result * 31 + (this.getSecond() != null ? this.getSecond().hashCode() : 0);
    return result;
  }
  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    // Type arguments are erased at runtime, so a Pair<String,String> can equal a
    // Pair<Object,Object> holding equal values.
    if (!(object instanceof Pair<?, ?>)) return false;
    final Pair<?, ?> pair = (Pair<?, ?>) object;
    if (!Checks.areEqual(this.getFirst(), pair.getFirst())) return false;
    if (!Checks.areEqual(this.getSecond(), pair.getSecond())) return false;
    return true;
  }

  private final A first;

  private final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public final A getFirst() {
    return this.first;
  }

  public final B getSecond() {
    return this.second;
  }

  public final A component1() {
    return this.first;
  }

  public final B component2() {
    return this.second;
  }

  @Override
  public String toString() {
    // Formats as "(a, b)" and prints null components as "null".
    return "(" + this.first + ", " + this.second + ')';
  }
}
