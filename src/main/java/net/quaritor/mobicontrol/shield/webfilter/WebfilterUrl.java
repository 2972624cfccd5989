/*
 * Value pair of a whitelisted url and its ignore-domain flag, both fixed at construction; the
 * class does no parsing or checking of the url.
 */
package net.quaritor.mobicontrol.shield.webfilter;

/**
 * A whitelisted url; with the ignore-domain flag Secure-Web lets its whole domain through.
 */
public class WebfilterUrl {

    private final String url;
    private final boolean ignoreDomain;

    public WebfilterUrl(final String url, final boolean ignoreDomain) {
        this.url = url;
        this.ignoreDomain = ignoreDomain;
    }

    public String getUrl() {
        return url;
    }

    public boolean isIgnoreDomain() {
        return ignoreDomain;
    }
}
