/*
 * Holds a list of module classes and creates each one by reflection through its public constructor
 * taking a Context, keeping the list order.
 */
package net.quaritor.mobicontrol.module;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of one API configuration; each is created with the application's context.
 */
public class GuiceRecipe {

    private final List<Class<? extends AbstractModule>> modules;

    GuiceRecipe(final List<Class<? extends AbstractModule>> modules) {
        this.modules = modules;
    }

    public List<Module> createModules(final Context context) {
        final List<Module> created = new ArrayList<Module>();
        for (Class<? extends AbstractModule> module : modules) {
            try {
                // getConstructor finds only a public constructor whose one parameter is exactly
                // Context; a module without one, such as SupportedApiManagerModule, cannot be
                // created this way.
                created.add(module.getConstructor(Context.class).newInstance(context));
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, including an exception thrown inside the module's
                // constructor, becomes an unchecked IllegalStateException that names the module.
                throw new IllegalStateException("Cannot create module " + module.getName(), e);
            }
        }
        return created;
    }
}
