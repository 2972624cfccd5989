package net.quaritor.mobicontrol.api;

import java.util.List;

/**
 * Detects the Remote Control APIs supported by the agent.
 */
public interface AgentSupportedRcDetector {

    /**
     * Retrieves the list of supported Remote Control API list.
     *
     * @return supported Remote Control APIs
     */
    List<RcApi> getCompatibleRemoteControlApiList();

    /**
     * @param OsApi Operating System API Version
     * @return the best Remote Control API given the Operating System API Version
     */
    RcApi getBestRemoteControlApi(int OsApi);
}
