package net.quaritor.mobicontrol.shield.webfilter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.inject.Inject;
import com.webroot.secureweb.client.CallbacksSecureWeb;
import com.webroot.secureweb.client.CategoryList;
import com.webroot.secureweb.client.IgnoredUrlList;
import com.webroot.secureweb.client.Preferences;
import com.webroot.secureweb.client.SecureWeb;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * This class is an extension layer between Secure-Web and MobiControl Client.<br>
 * Secure-Web registration and unregistration are posted to a dedicated handler thread.
 */
public class SecureWebAdapter {

    /**
     * Confidence given with every category added to the block list.
     */
    public static final int BLOCK_CONFIDENCE = 50;
    private final Context context;
    private final Logger logger;
    private final Handler handler;

    /**
     * Constructor.
     * 
     * @param context
     *            application context
     * @param logger
     *            logger
     */
    @Inject
    public SecureWebAdapter(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
        this.handler = getSecureWebHandler();
    }

    /**
     * One thread serves all posted work, so registrations and unregistrations run in the order
     * they were posted. As a daemon thread it does not keep the process alive.
     */
    private Handler getSecureWebHandler() {
        final HandlerThread secureWebThread = new HandlerThread("SecureWeb-Thread");
        secureWebThread.setDaemon(true);
        // The thread must be started before getLooper, which returns null for an unstarted thread.
        secureWebThread.start();
        return new Handler(secureWebThread.getLooper());
    }

    /**
     * Registers Secure-Web.
     * 
     * @param callBacksSecureWeb
     *            Secure-Web callback
     */
    public void registerSecureWeb(final CallbacksSecureWeb callBacksSecureWeb) {
        logger.debug("[SecureWebAdapter][registerSecureWeb] - being - callBacksSecureWeb: %s", callBacksSecureWeb);
        // Asynchronous: the method returns before SecureWeb.register runs on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SecureWeb.register(context, callBacksSecureWeb);
            }
        });
    }

    /**
     * Unregisters Secure-Web.
     */
    public void unRegisterSecureWeb() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SecureWeb.unRegister(context);
            }
        });
    }

    /**
     * Adds secure web category to block list with a confidence of {@link #BLOCK_CONFIDENCE}.
     * 
     * @param id
     *            category id
     */
    public void addCategoryToBlockCategoryList(final int id) {
        // Runs on the caller's thread, not the handler thread. The same holds for the list and
        // preference methods below.
        final CategoryList categoryList = getCategoryList();
        categoryList.update(id, true, BLOCK_CONFIDENCE);
    }

    /**
     * Gets secure web category list.
     * 
     * @return category list
     */
    public CategoryList getCategoryList() {
        return SecureWeb.getCategoryList(context);
    }

    /**
     * Sets Secure-Web block page url.
     * 
     * @param url
     *            block page url
     * @return true if operation is successful
     */
    public boolean setBlockPageUrl(final String url) {
        final Preferences preferences = SecureWeb.getPreferences(context);
        return preferences.setBlockUrl(url);
    }

    /**
     * Adds url to Secure-Web whitelist.
     * 
     * @param url
     *            whitelist url
     * @param ignoreDomainFlag
     *            domain flag passed to Secure-Web with the url
     * @return true if operation is successful
     */
    public boolean addUrlToWhiteList(final String url, final boolean ignoreDomainFlag) {
        final IgnoredUrlList ignoredUrlList = SecureWeb.getIgnoredUrlList(context);
        return ignoredUrlList.insert(url, ignoreDomainFlag);
    }

    /**
     * Removes all secure-web whitelists.
     */
    public void wipeIgnoreList() {
        final IgnoredUrlList ignoredUrlList = SecureWeb.getIgnoredUrlList(context);
        // Deletes from the end so the remaining indices do not shift. With size 3, it deletes 2,
        // 1, then 0.
        for (int i = ignoredUrlList.size() - 1; i >= 0; i--) {
            ignoredUrlList.delete(i);
        }
    }

    /**
     * Removes all Secure-Web blocked categories.
     */
    public void wipeBlockCategories() {
        final CategoryList categoryList = SecureWeb.getCategoryList(context);
        // Calls update with false and confidence 0 for every position from 0 to size-1.
        for (int i = 0; i < categoryList.size(); i++) {
            categoryList.update(i, false, 0);
        }
    }
}
