/*
 * Static helpers that list the remote-control APIs the device can use, by checking whether the
 * frame buffer device file exists, and pick the last listed one as current.
 */
package net.quaritor.mobicontrol.remotecontrol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.api.RcApi;

/**
 * The remote-control APIs this device supports: none always, the frame buffer where the device
 * has one.
 */
public final class RemoteControlApiManager {

    private static final String FRAMEBUFFER_DEVICE = "/dev/graphics/fb0";

    private RemoteControlApiManager() {
    }

    public static List<RcApi> getListOfSupportedRemoteControlApi() {
        final List<RcApi> supported = new ArrayList<RcApi>();
        supported.add(RcApi.NONE);
        if (new File(FRAMEBUFFER_DEVICE).exists()) {
            supported.add(RcApi.FRAMEBUFFER);
        }
        return supported;
    }

    /**
     * @return the best supported remote-control API
     */
    public static RcApi getCurrentRemoteControlApi() {
        final List<RcApi> supported = getListOfSupportedRemoteControlApi();
        // NONE is always added first, so the list is never empty, and this yields FRAMEBUFFER when
        // the device file exists and NONE otherwise.
        return supported.get(supported.size() - 1);
    }
}
