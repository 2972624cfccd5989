/*
 * Counts mobile traffic only while roaming, as the mirror of the home collector. At home, getDiff
 * gives 0. A difference is computed whenever the previous reading was taken in roaming.
 */
package net.quaritor.mobicontrol.datacollection.items;

import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Mobile traffic in roaming: none counts at home; coming home folds the roaming traffic so far.
 */
public class NetTrafficRoamingCollector extends NetTrafficCellularCollector {

    public static final int ID = 2;

    public NetTrafficRoamingCollector(final MessageBus messageBus, final TelephonyInfo telephonyInfo, final Logger logger) {
        super(messageBus, telephonyInfo, ID, logger);
    }

    @Override
    protected long getDiff(final long newTotal, final long previousTotal, final boolean inRoaming) {
        // At home, 0 is returned and findDifference is not called.
        return inRoaming ? findDifference(newTotal, previousTotal) : 0;
    }

    @Override
    protected boolean needToCalculateDifference(final boolean currentRoaming, final boolean previousRoaming) {
        // Only the previous flag matters. A roaming reading followed by a home one still counts
        // that last stretch.
        return previousRoaming;
    }
}
