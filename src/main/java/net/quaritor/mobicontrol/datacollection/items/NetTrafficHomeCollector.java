/*
 * Counts mobile traffic only while the device is at home. The inherited cellular collector calls
 * these two overrides. While roaming, getDiff gives 0. A difference is computed whenever the
 * previous reading was taken at home.
 */
package net.quaritor.mobicontrol.datacollection.items;

import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Mobile traffic at home: none counts while roaming; leaving home folds the traffic so far.
 */
public class NetTrafficHomeCollector extends NetTrafficCellularCollector {

    public static final int ID = 1;

    public NetTrafficHomeCollector(final MessageBus messageBus, final TelephonyInfo telephonyInfo, final Logger logger) {
        super(messageBus, telephonyInfo, ID, logger);
    }

    @Override
    protected long getDiff(final long newTotal, final long previousTotal, final boolean inRoaming) {
        // In roaming, 0 is returned and findDifference is not called.
        return inRoaming ? 0 : findDifference(newTotal, previousTotal);
    }

    @Override
    protected boolean needToCalculateDifference(final boolean currentRoaming, final boolean previousRoaming) {
        // Only the previous roaming flag matters. A reading taken at home followed by one in
        // roaming still counts that last stretch.
        return !previousRoaming;
    }
}
