/*
 * Tests that a single context element works as a one-element context and that plus combines
 * elements. Also covers fold order, minusKey, EmptyContext as the identity for plus,
 * AbstractContextKey matching, and unwrapping continuations in IntrinsicsKt. Two local element
 * types, Name and Job, each with its own key, let fold results show which elements a context holds
 * and in what order.
 */
package coroutines.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.functional.BinaryFunction;
import app.functional.UnaryFunction;
import continuation.DelegatingContinuation;
import coroutines.intrinsics.CoroutineSingletons;
import coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class CoroutineContextTest {

    /**
     * An element with a string, so fold results can show which Name is present.
     */
    static final class Name extends AbstractContextElement {
        /**
         * An anonymous subclass gives each element type one key instance of its own, which get and
         * minusKey look up by.
         */
        static final CoroutineContext.Key<Name> KEY = new CoroutineContext.Key<Name>() {
        };
        final String value;

        Name(String value) {
            super(KEY);
            this.value = value;
        }
    }

    /**
     * A data-less element whose key differs from Name's; NAMES prints it as job.
     */
    static final class Job extends AbstractContextElement {
        static final CoroutineContext.Key<Job> KEY = new CoroutineContext.Key<Job>() {
        };

        Job() {
            super(KEY);
        }
    }

    /**
     * Appends "+" and the element's label for each element folded, so the result records order.
     * For example, name then job folded from "" gives "+portal+job".
     */
    private static final BinaryFunction<String, CoroutineContext.Element, String> NAMES =
            new BinaryFunction<String, CoroutineContext.Element, String>() {
                @Override
                public String apply(String acc, CoroutineContext.Element element) {
                    return acc + "+" + (element instanceof Name ? ((Name) element).value : "job");
                }
            };

    @Test
    public void elementsByKeyFoldMinusKeyAndPlus() {
        Name name = new Name("portal");
        Job job = new Job();
        assertSame(name, name.get(Name.KEY));
        assertNull(name.get(Job.KEY));
        assertEquals("+portal", name.fold("", NAMES));
        // Removing an element's own key leaves EmptyContext, and removing any other key returns
        // the same element.
        assertSame(EmptyContext.INSTANCE, name.minusKey(Name.KEY));
        assertSame(name, name.minusKey(Job.KEY));

        CoroutineContext both = name.plus(job);
        assertSame(name, both.get(Name.KEY));
        assertSame(job, both.get(Job.KEY));
        assertEquals("+portal+job", both.fold("", NAMES));
        assertSame(job, both.minusKey(Name.KEY));
        // Adding a Name to a context that already has one drops the old portal and puts cert last,
        // giving "+job+cert" rather than "+portal+job+cert".
        assertEquals("+job+cert", both.plus(new Name("cert")).fold("", NAMES));

        // EmptyContext is the identity for plus on both sides and returns the same element
        // instance.
        assertSame(name, EmptyContext.INSTANCE.plus(name));
        assertSame(name, name.plus(EmptyContext.INSTANCE));
        assertNull(EmptyContext.INSTANCE.get(Name.KEY));
        assertEquals("x", EmptyContext.INSTANCE.fold("x", NAMES));
        // A null context passed to plus throws NullPointerException.
        try {
            name.plus(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    /**
     * A key built on Name.KEY matches that base and itself. A key built on that key also matches
     * Name.KEY, one level further down. castElement applies the given function, so a Job casts to
     * null.
     */
    @Test
    public void abstractContextKeyMatchesItsBaseKey() {
        UnaryFunction<CoroutineContext.Element, Name> cast = new UnaryFunction<CoroutineContext.Element, Name>() {
            @Override
            public Name apply(CoroutineContext.Element element) {
                return element instanceof Name ? (Name) element : null;
            }
        };
        AbstractContextKey<Name, Name> key = new AbstractContextKey<Name, Name>(Name.KEY, cast) {
        };
        AbstractContextKey<Name, Name> subKey = new AbstractContextKey<Name, Name>(key, cast) {
        };
        assertTrue(key.matchesKey(Name.KEY));
        assertTrue(key.matchesKey(key));
        assertTrue(subKey.matchesKey(Name.KEY));
        assertFalse(key.matchesKey(Job.KEY));
        assertNull(key.castElement(new Job()));
    }

    /**
     * unwrap returns the delegate of a DelegatingContinuation, returns a plain continuation itself
     * and throws on null. getCoroutineSuspended returns the COROUTINE_SUSPENDED singleton.
     */
    @Test
    public void intrinsicsUnwrapAndSuspendMarker() {
        Continuation<String> inner = new Continuation<String>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        DelegatingContinuation<String> outer = new DelegatingContinuation<String>(inner) {
            @Override
            public CoroutineContext getContext() {
                return EmptyContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        assertSame(inner, IntrinsicsKt.unwrap(outer));
        assertSame(inner, IntrinsicsKt.unwrap(inner));
        assertSame(CoroutineSingletons.COROUTINE_SUSPENDED, IntrinsicsKt.getCoroutineSuspended());
        try {
            IntrinsicsKt.unwrap(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
