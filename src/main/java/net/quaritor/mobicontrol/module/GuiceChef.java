/*
 * Filters a registry of module configurations down to the module classes whose configuration
 * matches an API configuration, and returns them as a GuiceRecipe that instantiates them later.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.api.ApiConfiguration;

/**
 * Picks from the registry the modules that serve an API configuration.
 */
public final class GuiceChef {

    /**
     * The map is kept by reference, so registrations made after from() still appear in later
     * recipes.
     */
    private final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry;

    private GuiceChef(final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry) {
        this.registry = registry;
    }

    public static GuiceChef from(final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry) {
        return new GuiceChef(registry);
    }

    public GuiceRecipe findRecipeFor(final ApiConfiguration configuration) {
        final List<Class<? extends AbstractModule>> modules = new ArrayList<Class<? extends AbstractModule>>();
        // Module order follows the map's iteration, which for the EnumMap of ModulesRegistry is
        // the enum's declaration order; when nothing matches, the recipe is empty and
        // createModules returns an empty list.
        for (Map.Entry<ModuleConfiguration, Class<? extends AbstractModule>> entry : registry.entrySet()) {
            if (entry.getKey().matches(configuration)) {
                modules.add(entry.getValue());
            }
        }
        return new GuiceRecipe(modules);
    }
}
