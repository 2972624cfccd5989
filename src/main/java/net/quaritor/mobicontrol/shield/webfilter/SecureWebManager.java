/*
 * Keeps the current webfilter configuration and pushes it into Secure-Web through the adapter.
 * apply stores a new configuration and re-registers this object as the Secure-Web callback; the
 * adapter posts both calls to its single handler thread, where they run in order. When Secure-Web
 * calls onRefresh, the whitelist and blocked categories are wiped, the block page url is set, and
 * an enabled configuration's categories and urls are added before Secure-Web is unregistered. Both
 * entry points are synchronized on this object, so a refresh never sees the configuration swapped
 * mid-way.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import android.content.Context;

import com.google.inject.Inject;
import com.webroot.secureweb.client.CallbacksSecureWeb;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

/**
 * This class is to configure block list categories and whitelist urls on enabled/refreshed config.<br>
 * On refresh it wipes the existing whitelist and blocked categories, sets the block page url and,
 * if the active webfilter configuration is enabled, applies its categories and whitelist urls.
 */
public class SecureWebManager implements CallbacksSecureWeb {
    private final Logger logger;
    private final Context context;
    private final SecureWebAdapter secureWebAdapter;
    /**
     * Starts as WebfilterConfig.empty() so that onRefresh has a configuration before the first
     * apply; only apply replaces it.
     */
    private WebfilterConfig activeSecureWebConfig;

    /**
     * Constructor.
     * 
     * @param context
     *            application context
     * @param logger
     *            logger reference
     * @param secureWebAdapter
     *            secure web adapter
     */
    @Inject
    public SecureWebManager(final Context context, final Logger logger, final SecureWebAdapter secureWebAdapter) {
        this.logger = logger;
        this.context = context;
        this.secureWebAdapter = secureWebAdapter;
        this.activeSecureWebConfig = WebfilterConfig.empty();
    }

    /**
     * Stores the given webfilter configuration and re-registers with Secure-Web.
     */
    public synchronized void apply(final WebfilterConfig webfilterConfig) {
        // A null config is rejected before any state changes.
        Assert.notNull(webfilterConfig, "activeWebfilterConfig parameter can't be null.");
        logger.debug("[SecureWebManager][apply] - begin - active secureWebConfig: %s", webfilterConfig);
        activeSecureWebConfig = webfilterConfig;
        // Unregister is posted before register on the adapter's handler thread, so the two run in
        // that order, asynchronously to this call.
        secureWebAdapter.unRegisterSecureWeb();
        secureWebAdapter.registerSecureWeb(this);
        logger.debug("[SecureWebManager][apply] - end");
    }


    @Override
    public synchronized void onRefresh() {
        logger.debug("[SecureWebManager][onRefresh] - begin");
        try {
            // Because wiping comes first, a disabled configuration leaves Secure-Web with no
            // whitelist and no blocked categories, only the block page url.
            wipeUrlWhitelist();
            wipeBlockCategories();

            // The block page url is set whether or not the configuration is enabled.
            configureBlockPageUrl();

            if (activeSecureWebConfig.isEnabled()) {
                configureCategories();
                configureUrlWhitelist();
            }

            // The unregister is posted to the adapter's handler thread and runs there
            // asynchronously, after all settings above have been written.
            secureWebAdapter.unRegisterSecureWeb();
        } catch (SecurityException e) {
            logger.error("SecurityException:", e);
        }

        logger.debug("[SecureWebManager][onRefresh] - end");
    }

    private void configureBlockPageUrl() {
        logger.debug("[SecureWebManager][configureBlockPageUrl] - begin - block page: %s ", activeSecureWebConfig.getBlockPageUrl());

        // The boolean result is only logged, so a failure here does not stop the refresh.
        final boolean result = secureWebAdapter.setBlockPageUrl(activeSecureWebConfig.getBlockPageUrl());
        logger.debug("[SecureWebManager][configureBlockPageUrl] - applied:%s and result is %s", activeSecureWebConfig.getBlockPageUrl(), result);

        logger.debug("[SecureWebManager][configureBlockPageUrl] - end");
    }

    private void configureUrlWhitelist() {
        logger.debug("[SecureWebManager][configureUrlWhitelist] - begin context: %s", context);
        for (WebfilterUrl url : activeSecureWebConfig.getWhitelist()) {
            logger.debug("[SecureWebManager][configureUrlWhitelist] - Url: %s and its flag: %s", url.getUrl(), url.isIgnoreDomain());
            // Each url is added with its own ignore-domain flag, and the insert result is ignored.
            secureWebAdapter.addUrlToWhiteList(url.getUrl(), url.isIgnoreDomain());
        }
        logger.debug("[SecureWebManager][configureUrlWhitelist] - end");
    }

    private void configureCategories() {
        logger.debug("[SecureWebManager][configureCategories] - begin context: %s", context);

        for (Category blockedCategory : activeSecureWebConfig.getBlockedCategories()) {
            final int id = blockedCategory.getId();
            // The adapter marks each id as blocked with confidence BLOCK_CONFIDENCE, which is 50.
            secureWebAdapter.addCategoryToBlockCategoryList(id);
            logger.debug("[SecureWebManager][configureCategories] - blockedCategory=%s", blockedCategory);
        }
        logger.debug("[SecureWebManager][configureCategories] - end");
    }

    private void wipeBlockCategories() {
        logger.debug("[SecureWebManager][wipeBlockCategories] - begin");
        secureWebAdapter.wipeBlockCategories();
        logger.debug("[SecureWebManager][wipeBlockCategories] - end");
    }

    private void wipeUrlWhitelist() {
        logger.debug("[SecureWebManager][wipeUrlWhitelist] - begin");
        secureWebAdapter.wipeIgnoreList();
        logger.debug("[SecureWebManager][wipeUrlWhitelist] - end");
    }
}
