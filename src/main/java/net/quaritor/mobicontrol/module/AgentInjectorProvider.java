/*
 * Supplies the agent's parts to the shared injector-provider base: the log file name and tag, a
 * registry that holds AgentModule for every configuration, and a plain RcModuleFactory.
 */
package net.quaritor.mobicontrol.module;

import android.content.Context;

import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;

/**
 * The agent's injector provider.
 */
public class AgentInjectorProvider extends AbstractInjectorProvider {

    public static final String LOG_TAG = "mobicontrol";
    private static final String LOG_FILENAME = "mobicontrol.log";

    public AgentInjectorProvider(final Context context) {
        super(context, LOG_FILENAME, LOG_TAG);
    }

    @Override
    protected ModulesRegistry createModulesRegistry() {
        // ALL contains every Mdm value, so AgentModule is picked for any configuration whose Mdm
        // is set.
        return new ModulesRegistry().register(ModuleConfiguration.ALL, AgentModule.class);
    }

    @Override
    protected RcModuleFactory createRcModuleFactory() {
        return new RcModuleFactory();
    }
}
