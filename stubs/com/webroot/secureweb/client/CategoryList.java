// Stands in for the Secure-Web client library (com.webroot.secureweb.client), written from its callers.
package com.webroot.secureweb.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Secure-Web's web categories by id, each blocked with a confidence or not blocked (null).
 */
public class CategoryList {

    private final List<Integer> blockConfidences = new ArrayList<>();

    public void update(final int id, final boolean block, final int confidence) {
        while (blockConfidences.size() <= id) {
            blockConfidences.add(null);
        }
        blockConfidences.set(id, block ? Integer.valueOf(confidence) : null);
    }

    public int size() {
        return blockConfidences.size();
    }

    /** @return the confidence the category is blocked with, or null when it is not blocked */
    public Integer getBlockConfidence(final int id) {
        return id < blockConfidences.size() ? blockConfidences.get(id) : null;
    }
}
