package app.filter;

/**
 * A filter built from an {@link app.config.FilterConfig}.
 */
public interface ConfigurableFilter {
}
