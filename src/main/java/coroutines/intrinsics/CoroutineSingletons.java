package coroutines.intrinsics;

/**
 * Marker values of the coroutine machinery.
 */
public enum CoroutineSingletons {

	/**
	 * Returned by a suspending call that has suspended and will resume later.
	 */
	COROUTINE_SUSPENDED
}
