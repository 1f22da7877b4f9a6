/*
 * Callback interface for resuming a suspended computation with a result, and for exposing the
 * context it runs in.
 */
package coroutines.core;

/**
 * Interface representing a continuation after a suspension point that returns a value of type `T`.
 */

public interface Continuation<T> {

	public CoroutineContext getContext();

	/**
	 * 
	 * @param result the value or failure to resume with
	 */
	public void resumeWith(Object result);
}
