/*
 * Declares five parameter types and a result but no method.
 */
package app.functional;

public interface Function5<P1, P2, P3, P4, P5, R>
{
}
