/*
 * Declares three parameter types and a result but no method.
 */
package app.functional;

public interface Function3<P1, P2, P3, R>
{
}
