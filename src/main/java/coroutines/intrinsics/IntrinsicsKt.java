/*
 * Public entry point that forwards to the package's unwrap and suspension-marker helpers,
 * inheriting from them so both are reachable through one class.
 */
package coroutines.intrinsics;

import coroutines.core.Continuation;

/**
 * Unwraps continuations and exposes the suspension marker.
 */
public final class IntrinsicsKt extends SuspendMarkerKt {

	public static <T> Continuation<T> unwrap(Continuation<? super T> c) {
		return ContinuationUnwrapKt.unwrap(c);
	}

	public static Object getCoroutineSuspended() {
		return SuspendMarkerKt.getCoroutineSuspended();
	}
}
