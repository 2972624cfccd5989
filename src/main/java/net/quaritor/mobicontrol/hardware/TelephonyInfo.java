/*
 * Reads telephony facts from the system. Roaming and the phone number come from TelephonyManager,
 * and mobile byte counters come from TrafficStats.
 */
package net.quaritor.mobicontrol.hardware;

import android.content.Context;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;

/**
 * The device's telephony: roaming, the traffic on the mobile network and the phone number.
 */
public class TelephonyInfo {

    private final TelephonyManager telephonyManager;

    @Inject
    public TelephonyInfo(final Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isInRoaming() {
        // Reports whether the device is currently registered on a roaming network.
        return telephonyManager.isNetworkRoaming();
    }

    /** Bytes received on the mobile network since the device started. */
    public long trafficStatsGetMobileRxBytes() {
        // TrafficStats returns UNSUPPORTED, which is -1, on devices that do not keep these
        // statistics.
        return TrafficStats.getMobileRxBytes();
    }

    /** Bytes sent on the mobile network since the device started. */
    public long trafficStatsGetMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    /**
     * @return the phone number, or "" when the device does not tell it
     */
    public String getPhoneNumber() {
        // getLine1Number throws SecurityException without the needed permission. That case and a
        // null number both give "".
        try {
            final String number = telephonyManager.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }
}
