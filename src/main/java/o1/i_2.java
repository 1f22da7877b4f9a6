package o1;

import checks.Checks;

/**
 * The coroutine classes' name for {@link Checks}' parameter null check.
 */
public final class i_2 {

	private i_2() {
	}

	public static void e(Object value, String paramName) {
		Checks.checkNotNullParameter(value, paramName);
	}
}
