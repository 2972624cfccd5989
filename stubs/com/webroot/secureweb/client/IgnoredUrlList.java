// Stands in for the Secure-Web client library (com.webroot.secureweb.client), written from its callers.
package com.webroot.secureweb.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Secure-Web's whitelist: urls it lets through, each with or without its whole domain.
 */
public class IgnoredUrlList {

    private final List<String> urls = new ArrayList<>();
    private final List<Boolean> ignoreDomains = new ArrayList<>();

    public boolean insert(final String url, final boolean ignoreDomain) {
        ignoreDomains.add(ignoreDomain);
        return urls.add(url);
    }

    public void delete(final int index) {
        urls.remove(index);
        ignoreDomains.remove(index);
    }

    public int size() {
        return urls.size();
    }

    public String getUrl(final int index) {
        return urls.get(index);
    }

    public boolean isIgnoreDomain(final int index) {
        return ignoreDomains.get(index);
    }
}
