/*
 * Helper that reaches past a delegating wrapper to the continuation it delegates to.
 */
package coroutines.intrinsics;

import continuation.DelegatingContinuation;

import coroutines.core.Continuation;

import checks.Checks;

class ContinuationUnwrapKt {

	/**
	 * Returns the delegate of a {@link DelegatingContinuation} if it has one, otherwise the continuation itself.
	 */
	public static <T> Continuation<T> unwrap(Continuation<? super T> c) {
		Checks.checkNotNullParameter(c, "<this>");
		DelegatingContinuation dc = c instanceof DelegatingContinuation ? (DelegatingContinuation) c : null;
		Continuation<Object> o = dc == null ? null : dc.getDelegate();
		// Falls back to c both when c is not a DelegatingContinuation and when its delegate is
		// null.
		return o != null ? (Continuation<T>) o : (Continuation<T>) c;
	}
}
