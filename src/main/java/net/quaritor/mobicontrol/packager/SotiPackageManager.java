/*
 * The interface through which deployed packages are stored, installed or scheduled, uninstalled
 * and reinstalled, with int result codes. AgentModule binds it to the default implementation's
 * eager singleton.
 */
package net.quaritor.mobicontrol.packager;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Keeps the packages the deployment server deploys and installs and uninstalls them.
 */
public interface SotiPackageManager {

    /** Stores (install) or uninstalls the package described at the index. */
    int processPackage(KeyValueString packageDesc, int index) throws MobiControlException;

    /** Installs the stored package now, or schedules it for its install date. */
    int install(String packageName, boolean isImmediate);

    /** @return -1 when no package has the name */
    int uninstallPackage(String packageName);

    void forceReinstallPackages();
}
