/*
 * Parses the data collection rules in the settings into item lists with schedules and watermarks.
 * Rules are read from index 1 until the first empty value. Each item gets a new collector object,
 * its rule id and a repeating schedule. A rule that fails to parse is logged and skipped, and the
 * rules after it are still read.
 */
package net.quaritor.mobicontrol.datacollection;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.datacollection.items.NetTrafficHomeCollector;
import net.quaritor.mobicontrol.datacollection.items.NetTrafficRoamingCollector;
import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * The collection rules kept in the settings: DataCollection.Rule1, Rule2... up to the first
 * missing one, each "rule id,interval ms,low watermark bytes,item id item id...".
 */
public class ScheduledItemsStorage {

    private static final StorageKey RULE = StorageKey.forSectionAndKey("DataCollection", "Rule");

    private final SettingsStorage settingsStorage;
    private final MessageBus messageBus;
    private final TelephonyInfo telephonyInfo;
    private final Logger logger;

    @Inject
    public ScheduledItemsStorage(final SettingsStorage settingsStorage, final MessageBus messageBus,
                                 final TelephonyInfo telephonyInfo, final Logger logger) {
        this.settingsStorage = settingsStorage;
        this.messageBus = messageBus;
        this.telephonyInfo = telephonyInfo;
        this.logger = logger;
    }

    public List<ScheduledItems> get() {
        final List<ScheduledItems> rules = new ArrayList<ScheduledItems>();
        String rule;
        // A missing rule reads as "", which ends the loop. A gap stops the read, so Rule3 is never
        // read when Rule2 is missing.
        for (int index = 1; (rule = settingsStorage.getValue(RULE.at(index)).getString("")).length() > 0; index++) {
            try {
                rules.add(read(rule));
            } catch (RuntimeException e) {
                logger.error("[ScheduledItemsStorage][get] rule " + index + " cannot be read: " + rule, e);
            }
        }
        return rules;
    }

    private ScheduledItems read(final String rule) {
        // For "5,60000,2048,1 2", the rule id is 5, the interval is 60000 ms, the watermark is
        // 2048 bytes, and the items are 1 and 2.
        final String[] fields = rule.split(",");
        final int ruleId = Integer.parseInt(fields[0]);
        final long interval = Long.parseLong(fields[1]);
        final List<CollectedItem> items = new ArrayList<CollectedItem>();
        // Item ids are separated by single spaces. A doubled space gives an empty id, which fails
        // to parse and drops the whole rule.
        for (String itemId : fields[3].trim().split(" ")) {
            final CollectedItem item = createItem(Integer.parseInt(itemId));
            item.setRuleId(ruleId);
            // The schedule id is unique per rule and item, for example "DATA_COLLECTION_5_1". It
            // gets the current time plus the interval and the interval itself.
            item.setSchedule(new Schedule("DATA_COLLECTION_" + ruleId + "_" + itemId, System.currentTimeMillis() + interval, interval));
            items.add(item);
        }
        return new ScheduledItems(items, Long.parseLong(fields[2]));
    }

    private CollectedItem createItem(final int id) {
        if (id == NetTrafficHomeCollector.ID) {
            return new NetTrafficHomeCollector(messageBus, telephonyInfo, logger);
        } else if (id == NetTrafficRoamingCollector.ID) {
            return new NetTrafficRoamingCollector(messageBus, telephonyInfo, logger);
        }
        // Only ids 1 and 2 are known. Any other id throws, and get() catches it.
        throw new IllegalArgumentException("Unknown data collection item " + id);
    }
}
