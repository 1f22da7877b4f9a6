package app.filter;

/**
 * Base type of the app's filters.
 */
public abstract class FilterBase {
}
