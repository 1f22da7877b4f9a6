/*
 * Base continuation that stores the wrapped continuation, set once by the constructor and read
 * through getDelegate; subclasses supply the Continuation methods.
 */
package continuation;

import coroutines.core.Continuation;

/**
 * A continuation that stands in front of another one, its delegate.
 */
public abstract class DelegatingContinuation<T> implements Continuation<T> {

	private final Continuation<?> delegate;

	protected DelegatingContinuation(Continuation<?> delegate) {
		this.delegate = delegate;
	}

	public Continuation<?> getDelegate() {
		return delegate;
	}
}
