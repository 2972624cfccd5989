/*
 * Builds a Guice module that binds RcApi and ApiConfiguration to the exact instances passed in, so
 * anything injected through that module receives those objects; each call yields a fresh module.
 */
package net.quaritor.mobicontrol.remotecontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;

/**
 * Creates the module that binds the active remote-control API.
 */
public class RcModuleFactory {

    public Module createRcModule(final RcApi rcApi, final ApiConfiguration apiConfiguration) {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(RcApi.class).toInstance(rcApi);
                bind(ApiConfiguration.class).toInstance(apiConfiguration);
            }
        };
    }
}
