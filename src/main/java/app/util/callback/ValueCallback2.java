/*
 * Generic single-method callback that receives one value of type T through setValue.
 */
package app.util.callback;

public interface ValueCallback2<T> {

    void setValue(T value);

}
