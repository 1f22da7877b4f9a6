/*
 * Supplies the shared COROUTINE_SUSPENDED marker from CoroutineSingletons.
 */
package coroutines.intrinsics;

class SuspendMarkerKt extends ContinuationUnwrapKt {

	/**
	 * Returns the marker value that signals a suspended coroutine.
	 */
	public static Object getCoroutineSuspended() {
		return CoroutineSingletons.COROUTINE_SUSPENDED;
	}

}
