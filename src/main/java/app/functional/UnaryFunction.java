/*
 * One-argument function mapping a P1 value to R.
 */
package app.functional;

public interface UnaryFunction<P1, R>
{
    R apply(P1 p1);
}
