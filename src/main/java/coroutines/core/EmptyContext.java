/*
 * Singleton context holding no elements. fold returns the initial value without calling the
 * operation, get always returns null, and minusKey returns the same instance.
 */
package coroutines.core;

import java.io.Serializable;

import app.functional.BinaryFunction;

import checks.Checks;

/**
 * An empty coroutine context.
 */
public final class EmptyContext implements CoroutineContext, Serializable {

	public static final EmptyContext INSTANCE = new EmptyContext();

	/**
	 * The private constructor keeps INSTANCE the only instance created here.
	 */
	private EmptyContext() {
	}

	@Override
	public <R> R fold(R initial, BinaryFunction<? super R, ? super Element, ? extends R> operation) {
		Checks.checkNotNullParameter(operation, "operation");
		return initial;
	}

	@Override
	public <E extends Element> E get(Key<E> key) {
		Checks.checkNotNullParameter(key, "key");
		return null;
	}

	@Override
	public int hashCode() {
		// Fixed at 0 because every empty context behaves alike.
		return 0;
	}

	@Override
	public CoroutineContext minusKey(Key<?> key) {
		Checks.checkNotNullParameter(key, "key");
		return this;
	}

	@Override
	public String toString() {
		return "EmptyCoroutineContext";
	}

}
