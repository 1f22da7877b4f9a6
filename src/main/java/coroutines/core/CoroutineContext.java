/*
 * An immutable set of elements looked up by Key, in which each Element is also a one-item context
 * of its own. Contexts are joined by plus, which folds the added context into this one. For each
 * incoming element, plus first drops any element with the same key and then appends the new one,
 * so the later element wins. CombinedContext builds the chain, and results are compared with
 * EmptyContext.INSTANCE to detect emptiness. The nested DefaultImpls classes hold static bodies
 * for these operations and take the receiver as their first argument.
 */
package coroutines.core;

import app.functional.BinaryFunction;

import checks.Checks;

/**
 * An indexed set of {@link Element}s, each found by its {@link Key}.
 */
public interface CoroutineContext {

	<R> R fold(R initial, BinaryFunction<? super R, ? super Element, ? extends R> operation);

	<E extends Element> E get(Key<E> key);

	/**
	 * The implementations shown return the same object when the key is absent, and CombinedContext
	 * relies on this to avoid copying.
	 */
	CoroutineContext minusKey(Key<?> key);

	/**
	 * Returns a context holding the elements of this context and of the given one; an element of
	 * the given context replaces this context's element with the same key.
	 */
	default CoroutineContext plus(CoroutineContext context) {
		return DefaultImpls.plus(this, context);
	}

	final class DefaultImpls {

		private DefaultImpls() {
		}

		public static CoroutineContext plus(CoroutineContext self, CoroutineContext context) {
			Checks.checkNotNullParameter(context, "context");
			// Adding the empty context returns self unchanged and skips the fold.
			if (context == EmptyContext.INSTANCE) {
				return self;
			}
			// Example: node(a, b) plus an element c that shares a's key starts from node(a, b);
			// minusKey drops a, leaving b, and c is appended, giving node(b, c).
			return context.fold(self, new BinaryFunction<CoroutineContext, Element, CoroutineContext>() {
				@Override
				public CoroutineContext apply(CoroutineContext acc, Element element) {
					CoroutineContext removed = acc.minusKey(element.getKey());
					// An empty remainder yields the element on its own, never a node with an empty
					// side.
					return removed == EmptyContext.INSTANCE ? element : new CombinedContext(removed, element);
				}
			});
		}
	}

	/**
	 * Key of a context element of type E.
	 */
	interface Key<E extends Element> {
	}

	/**
	 * A context holding exactly one element: itself.
	 */
	interface Element extends CoroutineContext {

		Key<?> getKey();

		final class DefaultImpls {

			private DefaultImpls() {
			}

			public static <R> R fold(Element element, R initial, BinaryFunction<? super R, ? super Element, ? extends R> operation) {
				Checks.checkNotNullParameter(operation, "operation");
				return operation.apply(initial, element);
			}

			public static <E extends Element> E get(Element element, Key<E> key) {
				Checks.checkNotNullParameter(key, "key");
				// Matches by key equality; the unchecked cast relies on the key's type parameter
				// matching the element's type.
				return element.getKey().equals(key) ? (E) element : null;
			}

			public static CoroutineContext minusKey(Element element, Key<?> key) {
				Checks.checkNotNullParameter(key, "key");
				// Removing the element's own key leaves the empty context; any other key leaves
				// the element as it is.
				return element.getKey().equals(key) ? EmptyContext.INSTANCE : element;
			}

			public static CoroutineContext plus(Element element, CoroutineContext context) {
				return CoroutineContext.DefaultImpls.plus(element, context);
			}
		}
	}
}
