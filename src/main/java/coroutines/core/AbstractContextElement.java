/*
 * Base class for coroutine context elements that stores only the element's key. It forwards fold,
 * get, minusKey and plus to CoroutineContext.Element.DefaultImpls, passing itself as the element,
 * so subclasses need only supply the key through the constructor.
 */
package coroutines.core;

import app.functional.BinaryFunction;

import checks.Checks;

/**
 * Provides a skeletal implementation of the {@link CoroutineContext.Element}.
 * Only the key is supplied; the other operations use the element's default implementations.
 */
public abstract class AbstractContextElement implements CoroutineContext.Element {
    private final CoroutineContext.Key<?> key;

    /**
     * The key must not be null, because Checks.checkNotNullParameter rejects null before it is
     * stored. getKey later returns this same instance.
     */
    public AbstractContextElement(CoroutineContext.Key<?> key) {
        Checks.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, BinaryFunction<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

}
