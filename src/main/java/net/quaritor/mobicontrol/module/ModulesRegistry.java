/*
 * A fluent builder of the configuration-to-module map that GuiceChef reads.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps each module configuration to its module.
 */
public class ModulesRegistry {

    /**
     * An EnumMap keeps one module per configuration, so registering the same configuration again
     * replaces its module.
     */
    private final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry =
            new EnumMap<ModuleConfiguration, Class<? extends AbstractModule>>(ModuleConfiguration.class);

    public ModulesRegistry register(final ModuleConfiguration configuration, final Class<? extends AbstractModule> module) {
        registry.put(configuration, module);
        return this;
    }

    public Map<ModuleConfiguration, Class<? extends AbstractModule>> getRegistry() {
        // Returns the live map, so changes made through register show up in it later.
        return registry;
    }
}
