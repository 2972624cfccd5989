/*
 * Picks the enterprise agent's remote control API through RemoteControlApiManager.
 */
package net.quaritor.mobicontrol.api;

import android.os.Build;

import java.util.List;

import net.quaritor.mobicontrol.remotecontrol.RemoteControlApiManager;

public class EnterpriseAgentSupportedRcDetector implements AgentSupportedRcDetector {

    public static final String RC_NAME = "rc";

    @Override
    public RcApi getBestRemoteControlApi(int OsApi) {
        // Example: SDK 8 gives RcApi.NONE, and SDK 9 or higher gives the manager's current API.
        return (OsApi > Build.VERSION_CODES.FROYO) ? RemoteControlApiManager.getCurrentRemoteControlApi() : RcApi.NONE;
    }

    @Override
    public List<RcApi> getCompatibleRemoteControlApiList() {
        return RemoteControlApiManager.getListOfSupportedRemoteControlApi();
    }
}
