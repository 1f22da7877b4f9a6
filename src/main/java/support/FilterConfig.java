package support;

/**
 * Joins LazyFacade to LazyFactory, whose lazy(initializer) it exposes.
 */
public class FilterConfig extends LazyFactory {
}
