package app.config;

/**
 * Settings handed to a filter's constructor (EmojiFilterBase does not keep them).
 */
public class FilterConfig {
}
