package support;

public final class Tuples {
  /**
   * For example, to(1, "a") gives a Pair that prints as "(1, a)".
   */
  public static final <A, B> Pair<A, B> to(A $this$to, B that) {
    return new Pair<A, B>($this$to, that);
  }
}
