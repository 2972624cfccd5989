/*
 * Value object for one webfilter configuration, built through the constructor or as the disabled
 * empty() default. It is read only through getters, and its fields are final.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import java.util.Collections;
import java.util.List;

/**
 * A webfilter configuration: whether it is enabled, the block page, the blocked categories and
 * the whitelisted urls.
 */
public class WebfilterConfig {

    private final boolean enabled;
    private final String blockPageUrl;
    private final List<Category> blockedCategories;
    private final List<WebfilterUrl> whitelist;

    /**
     * The lists are stored as passed, not copied, so later changes a caller makes to them show
     * through the getters.
     */
    public WebfilterConfig(final boolean enabled, final String blockPageUrl, final List<Category> blockedCategories,
            final List<WebfilterUrl> whitelist) {
        this.enabled = enabled;
        this.blockPageUrl = blockPageUrl;
        this.blockedCategories = blockedCategories;
        this.whitelist = whitelist;
    }

    /** A disabled configuration with no block page, categories or urls. */
    public static WebfilterConfig empty() {
        // Collections.emptyList() is immutable, so callers must not add to the lists of the empty
        // configuration.
        return new WebfilterConfig(false, "", Collections.<Category>emptyList(), Collections.<WebfilterUrl>emptyList());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getBlockPageUrl() {
        return blockPageUrl;
    }

    public List<Category> getBlockedCategories() {
        return blockedCategories;
    }

    public List<WebfilterUrl> getWhitelist() {
        return whitelist;
    }

    @Override
    public String toString() {
        // Categories print in full and the whitelist only by count, e.g.
        // "categories=[Category{3}], whitelist=2".
        return "WebfilterConfig{enabled=" + enabled + ", blockPage=" + blockPageUrl + ", categories=" + blockedCategories
                + ", whitelist=" + whitelist.size() + "}";
    }
}
