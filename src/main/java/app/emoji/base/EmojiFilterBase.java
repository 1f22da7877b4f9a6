/*
 * Abstract filter type that joins FilterBase with ConfigurableFilter and is built from a
 * FilterConfig through a private no-argument constructor.
 */
package app.emoji.base;

import app.config.FilterConfig;

import app.filter.ConfigurableFilter;
import app.filter.FilterBase;

public abstract class EmojiFilterBase extends FilterBase implements ConfigurableFilter {

    private EmojiFilterBase() {

    }

    public EmojiFilterBase(FilterConfig filterConfig) {
        this();
    }


}
