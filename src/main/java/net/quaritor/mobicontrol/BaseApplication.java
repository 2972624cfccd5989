package net.quaritor.mobicontrol;

import android.app.Application;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.module.AgentInjectorProvider;

/**
 * The agent's Android application: builds the injector when it is created and keeps it for the
 * components that Android creates.
 */
public class BaseApplication extends Application {

    private static Injector injector;

    @Override
    public void onCreate() {
        super.onCreate();
        injector = new AgentInjectorProvider(this).get();
    }

    public static Injector getInjector() {
        return injector;
    }
}
