/*
 * Reads and writes connection values under fixed keys of the Main section; every call goes to the
 * settings storage, and nothing is cached here.
 */
package net.quaritor.comm.communication.settings;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * The connection's settings, kept in the agent's settings.
 */
public class ConnectionSettings {

    private static final StorageKey ENROLLED = StorageKey.forSectionAndKey("Main", "Enrolled");
    private static final StorageKey DISABLE_AUTO_RECONNECT = StorageKey.forSectionAndKey("Main", "DisableAutoReconnect");
    private static final StorageKey DEPLOY_SERVER = StorageKey.forSectionAndKey("Main", "DeploySvr");

    private final SettingsStorage settingsStorage;

    @Inject
    public ConnectionSettings(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public boolean isEnrolled() {
        // Passes false as the default for the stored value.
        return settingsStorage.getValue(ENROLLED).getBoolean(false);
    }

    public void setEnrolled(final boolean enrolled) {
        settingsStorage.setValue(ENROLLED, StorageValue.fromBoolean(enrolled));
    }

    public void setDisableAutoReconnect(final boolean disable) {
        settingsStorage.setValue(DISABLE_AUTO_RECONNECT, StorageValue.fromBoolean(disable));
    }

    /**
     * @return the servers of DeploySvr1, DeploySvr2... up to the first missing one
     */
    public DeploymentServerList getDeploymentServers() {
        final DeploymentServerList servers = new DeploymentServerList();
        String server;
        // Indices start at 1 and the loop stops at the first missing or empty entry. With entries
        // 1, 2 and 4 set, only servers 1 and 2 are returned, and entry 4 is never read.
        for (int index = 1; (server = settingsStorage.getValue(DEPLOY_SERVER.at(index)).getString("")).length() > 0; index++) {
            servers.add(server);
        }
        return servers;
    }
}
