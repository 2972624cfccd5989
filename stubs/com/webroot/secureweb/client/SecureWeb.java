// Stands in for the Secure-Web client library (com.webroot.secureweb.client), written from its callers.
package com.webroot.secureweb.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Secure-Web's entry point: keeps the lists and block page of each context and asks the client
 * registered for it to refresh.
 */
public final class SecureWeb {

    private static final Map<Context, State> STATES = new HashMap<>();

    private SecureWeb() {
    }

    public static void register(final Context context, final CallbacksSecureWeb callbacks) {
        stateOf(context).client = callbacks;
        callbacks.onRefresh();
    }

    public static void unRegister(final Context context) {
        stateOf(context).client = null;
    }

    public static CategoryList getCategoryList(final Context context) {
        return stateOf(context).categories;
    }

    public static IgnoredUrlList getIgnoredUrlList(final Context context) {
        return stateOf(context).ignoredUrls;
    }

    public static Preferences getPreferences(final Context context) {
        return stateOf(context).preferences;
    }

    private static synchronized State stateOf(final Context context) {
        return STATES.computeIfAbsent(context, c -> new State());
    }

    private static final class State {
        private final CategoryList categories = new CategoryList();
        private final IgnoredUrlList ignoredUrls = new IgnoredUrlList();
        private final Preferences preferences = new Preferences();
        private CallbacksSecureWeb client;
    }
}
