/*
 * Argument-free supplier of a value of type R.
 */
package app.functional;

public interface NullaryFunction<R>
{   
    R get();
}
