/*
 * Binds an AgentConfigurationManager that already exists as the single instance every injection
 * point receives.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

import net.quaritor.mobicontrol.api.AgentConfigurationManager;

public class SupportedApiManagerModule extends AbstractModule {

    private final AgentConfigurationManager agentConfigurationManager;

    /**
     * The constructor takes the manager rather than a Context, so this module is built directly
     * and not through GuiceRecipe.
     */
    public SupportedApiManagerModule(final AgentConfigurationManager agentConfigurationManager) {
        this.agentConfigurationManager = agentConfigurationManager;
    }

    @Override
    protected void configure() {
        bind(AgentConfigurationManager.class).toInstance(agentConfigurationManager);
    }
}
