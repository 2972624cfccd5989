/*
 * Pairs one rule's collected items with the byte limit that CollectedDataStorage.save trims each
 * item's stored records to.
 */
package net.quaritor.mobicontrol.datacollection;

import java.util.List;

import net.quaritor.mobicontrol.datacollection.items.CollectedItem;

/**
 * The items of one collection rule, and the low watermark (bytes) their stored data keeps within.
 */
public class ScheduledItems {

    private final List<CollectedItem> items;
    /**
     * Bytes. Past this total, the oldest records are dropped, but the newest one is always kept.
     */
    private final long loWatermark;

    public ScheduledItems(final List<CollectedItem> items, final long loWatermark) {
        this.items = items;
        this.loWatermark = loWatermark;
    }

    public List<CollectedItem> getItems() {
        return items;
    }

    public long getLoWatermark() {
        return loWatermark;
    }
}
