/*
 * Context key that can stand for a subtype of elements stored under a base key, matching both
 * itself and the root of its base-key chain.
 */
package coroutines.core;

import app.functional.UnaryFunction;

import checks.Checks;

/**
 * Provides a skeletal implementation of the {@link CoroutineContext.Key} for elements
 * that have B as their base element type. A key built on another AbstractContextKey
 * shares its topmost base key, so {@link #matchesKey} accepts that key as well.
 * <p>
 * baseKey: base key of the element; safeCast: cast function from an element to type E.
 */

public abstract class AbstractContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {

    private final UnaryFunction<CoroutineContext.Element, E>  safeCast;
    private final CoroutineContext.Key<?> topKey;

    public AbstractContextKey(CoroutineContext.Key<B> baseKey, UnaryFunction<? super CoroutineContext.Element, ? extends E> safeCast) {
        Checks.checkNotNullParameter(baseKey, "baseKey");
        Checks.checkNotNullParameter(safeCast, "safeCast");
        // The widening cast is unchecked, but castElement only ever passes Element values, which
        // the supplied function accepts.
        this.safeCast = (UnaryFunction<CoroutineContext.Element, E>) safeCast;
        // Keys chain to the root. If A is a plain key, B is built on A and C on B, then B and C
        // both record A as topKey, so C.matchesKey(A) is true while C.matchesKey(B) is false.
        topKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey<?, ?>) baseKey).topKey : baseKey;
    }

    public final boolean matchesKey(CoroutineContext.Key<?> key) {
        Checks.checkNotNullParameter(key, "key");
        // Matches by reference: only this key itself or the root base key.
        return key == this || topKey == key;
    }

    public final E castElement(CoroutineContext.Element element) {
        Checks.checkNotNullParameter(element, "element");
        return safeCast.apply(element);
    }

   
}
