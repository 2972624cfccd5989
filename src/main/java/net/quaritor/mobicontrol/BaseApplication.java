/*
 * When the process is created, builds the Guice injector, keeps it in a static field and then
 * starts the service.
 */
package net.quaritor.mobicontrol;

import android.app.Application;
import android.content.Intent;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.module.AgentInjectorProvider;

/**
 * The agent's Android application: builds the injector when it is created, keeps it for the
 * components that Android creates, and starts the agent's service.
 */
public class BaseApplication extends Application {

    private static Injector injector;

    @Override
    public void onCreate() {
        super.onCreate();
        // The injector is built before startService so that the service's onCreate can inject
        // itself; getInjector returns null until this line runs.
        injector = new AgentInjectorProvider(this).get();
        startService(new Intent(this, MobiControlService.class));
    }

    public static Injector getInjector() {
        return injector;
    }
}
