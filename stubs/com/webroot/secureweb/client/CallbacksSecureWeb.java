// Stands in for the Secure-Web client library (com.webroot.secureweb.client), written from its callers.
package com.webroot.secureweb.client;

/**
 * A Secure-Web client: told to refresh when it registers, so it can set its lists then.
 */
public interface CallbacksSecureWeb {

    void onRefresh();
}
