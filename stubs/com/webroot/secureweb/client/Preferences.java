// Stands in for the Secure-Web client library (com.webroot.secureweb.client), written from its callers.
package com.webroot.secureweb.client;

/**
 * Secure-Web's preferences: the page shown in place of a blocked site.
 */
public class Preferences {

    private String blockUrl;

    public boolean setBlockUrl(final String url) {
        blockUrl = url;
        return true;
    }

    public String getBlockUrl() {
        return blockUrl;
    }
}
