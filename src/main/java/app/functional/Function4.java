/*
 * Declares four parameter types and a result but no method.
 */
package app.functional;

public interface Function4<P1, P2, P3, P4, R>
{
}
