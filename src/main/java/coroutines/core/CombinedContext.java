/*
 * One node of a left-leaning chain that pairs a smaller context with one element, so three
 * elements form node(node(a, b), c). Lookups check the newest element first, while folding visits
 * elements oldest first. Removing an element rebuilds only the nodes above it and shares
 * everything below.
 */
package coroutines.core;

import app.functional.BinaryFunction;

import checks.Checks;

/**
 * A context of two or more elements: the context on the left and the element added last.
 */
final class CombinedContext implements CoroutineContext {

	private final CoroutineContext left;

	private final CoroutineContext.Element element;

	CombinedContext(CoroutineContext left, CoroutineContext.Element element) {
		Checks.checkNotNullParameter(left, "left");
		Checks.checkNotNullParameter(element, "element");
		this.left = left;
		this.element = element;
	}

	@Override
	public <R> R fold(R initial, BinaryFunction<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
		Checks.checkNotNullParameter(operation, "operation");
		// The left side is folded first, so for node(node(a, b), c) the operation sees a, then b,
		// then c.
		return operation.apply(left.fold(initial, operation), element);
	}

	@Override
	public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
		Checks.checkNotNullParameter(key, "key");
		E found = element.get(key);
		// The node's own element is tried first, then the search continues down the left side.
		return found != null ? found : left.get(key);
	}

	@Override
	public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
		Checks.checkNotNullParameter(key, "key");
		if (element.get(key) != null) {
			// Dropping this node's element leaves exactly the left side, since plus keeps each key
			// once per chain.
			return left;
		}
		CoroutineContext newLeft = left.minusKey(key);
		// An unchanged left side means the key is absent, so this node is reused instead of being
		// copied.
		if (newLeft == left) {
			return this;
		}
		// When the left side empties, the lone element stands for the context rather than a node
		// with an empty side.
		return newLeft == EmptyContext.INSTANCE ? element : new CombinedContext(newLeft, element);
	}
}
