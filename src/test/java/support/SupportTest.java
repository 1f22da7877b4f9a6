/*
 * Checks the small functional helpers: Lazy runs its initializer once and retries it after a
 * throw, Result holds a raw-value success or a wrapped failure, Pair defines equality, hash and
 * text, and addSuppressed skips self-suppression. Each test uses only its own objects.
 */
package support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.functional.NullaryFunction;

import org.junit.Test;

import java.io.IOException;

public class SupportTest {

    @Test
    public void lazyRunsOnceAndAgainAfterThrow() {
        // A one-element array lets the anonymous class update the count. The first call throws,
        // and later calls return "value" plus the count.
        final int[] calls = {0};
        Lazy<String> lazy = LazyFacade.lazy(new NullaryFunction<String>() {
            @Override
            public String get() {
                if (++calls[0] == 1) {
                    throw new IllegalStateException("first");
                }
                return "value" + calls[0];
            }
        });
        // Before a value exists, toString gives this fixed text and does not run the initializer.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        try {
            lazy.getValue();
            fail();
        } catch (IllegalStateException expected) {
            // A throw leaves Lazy uninitialized, so the next getValue runs the initializer again.
            // Call 2 yields "value2", and the later reads reuse it, so the count stays at 2.
            assertFalse(lazy.isInitialized());
        }
        assertEquals("value2", lazy.getValue());
        assertEquals("value2", lazy.getValue());
        assertEquals(2, calls[0]);
        assertEquals("value2", lazy.toString());
    }

    @Test
    public void resultSuccessAndFailure() {
        // A success is the value itself, not a wrapper, so it equals the plain string. isFailure
        // and exceptionOrNull therefore accept any Object.
        Object success = Result.success("ok");
        assertEquals("ok", success);
        assertFalse(Result.isFailure(success));
        assertNull(Result.exceptionOrNull(success));

        IOException cause = new IOException("down");
        Object failure = ResultUtils.createFailure(cause);
        assertTrue(Result.isFailure(failure));
        assertSame(cause, Result.exceptionOrNull(failure));
        // A failure prints its exception's toString inside Failure(...).
        assertEquals("Failure(java.io.IOException: down)", failure.toString());
        try {
            // A null cause is rejected with a NullPointerException whose message names the
            // exception parameter.
            ResultUtils.createFailure(null);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("exception"));
        }
    }

    @Test
    public void pairEqualityHashAndText() {
        Pair<Integer, String> pair = Tuples.to(1, "a");
        assertEquals("(1, a)", pair.toString());
        // Equality compares only the values, not the declared type arguments.
        assertEquals(new Pair<Object, Object>(1, "a"), pair);
        // The hash is 31 times the first hash plus the second: 31 * 1 + "a".hashCode(). Nulls
        // count as 0, so (null, null) hashes to 0.
        assertEquals(31 + "a".hashCode(), pair.hashCode());
        assertNotEquals(new Pair<Integer, String>(1, "b"), pair);
        assertEquals(new Pair<String, String>(null, null), Tuples.to(null, null));
        assertEquals(0, Tuples.to(null, null).hashCode());
    }

    @Test
    public void addSuppressedSkipsSelf() {
        Exception main = new Exception("main");
        Exception other = new Exception("other");
        ExceptionUtils.addSuppressed(main, other);
        // Adding an exception to itself is skipped, where Throwable.addSuppressed would throw
        // IllegalArgumentException. Only other ends up suppressed.
        ExceptionUtils.addSuppressed(main, main);
        assertArrayEquals(new Throwable[] {other}, main.getSuppressed());
    }
}
