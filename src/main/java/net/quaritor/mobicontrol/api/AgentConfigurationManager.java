/*
 * A contract for listing the APIs and remote-control APIs compatible with the device, forcing one
 * of each, and reading the ones in effect.
 */
package net.quaritor.mobicontrol.api;

import java.util.List;

/**
 * Chooses the agent's API configuration and remote-control API; a choice enforced here is read
 * back at the next start.
 */
public interface AgentConfigurationManager {

    List<ApiConfiguration> getCompatibleApis();

    List<RcApi> getCompatibleRemoteControls();

    void enforceMdm(ApiConfiguration apiConfiguration);

    void enforceRc(RcApi remoteControlConfiguration);

    ApiConfiguration getActive();

    RcApi getActiveRemoteControl();
}
