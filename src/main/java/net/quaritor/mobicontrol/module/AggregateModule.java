/*
 * Collects modules in insertion order and installs each one into a single root module, so the
 * injector can be created from one Module.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * One root module that installs all the agent's modules.
 */
public class AggregateModule extends AbstractModule {

    /**
     * Read only when configure runs, so modules added after the injector is built have no effect
     * on it.
     */
    private final List<Module> modules = new ArrayList<Module>();

    public void addModule(final Module module) {
        modules.add(module);
    }

    public void addModules(final List<Module> moreModules) {
        modules.addAll(moreModules);
    }

    @Override
    protected void configure() {
        for (Module module : modules) {
            install(module);
        }
    }
}
