/*
 * Builds the Guice injector for the agent. On each call to get(), it creates a configuration
 * manager from a fixed list of OEM MDM detectors and the app's signature. It logs the active API
 * and the active remote-control API. It then gathers one aggregate module from four sources: the
 * manager, logging, a remote-control module from the subclass's factory, and management modules
 * chosen by a recipe from the subclass's registry. Nothing is cached, so every call builds a new
 * manager and a new injector.
 */
package net.quaritor.mobicontrol.module;

import android.content.Context;
import android.util.Log;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.ApplicationSignature;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.api.mdm.DefaultAgentConfigurationManager;
import net.quaritor.mobicontrol.api.mdm.LenovoMdmDetector;
import net.quaritor.mobicontrol.api.mdm.LgMdmDetector;
import net.quaritor.mobicontrol.api.mdm.MotorolaMdmDetector;
import net.quaritor.mobicontrol.api.mdm.OemMdmDetector;
import net.quaritor.mobicontrol.api.mdm.SamsungMdmDetector;
import net.quaritor.mobicontrol.certificate.CertificateDetector;
import net.quaritor.mobicontrol.logging.LoggingModule;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;

public abstract class AbstractInjectorProvider implements Provider<Injector> {

    private final Context context;
    private final String logFilename;
    private final String logTag;

    protected AbstractInjectorProvider(final Context context, final String logFilename, final String logTag) {
        this.context = context;
        this.logFilename = logFilename;
        this.logTag = logTag;
    }

    @Override
    public Injector get() {
        List<OemMdmDetector> oemMdmDetectors = getOemMdmDetectors();
        // This single manager instance is passed to the binding module, the RC module and the
        // management modules, so all of them see the same active configuration.
        AgentConfigurationManager supportedApiManager = new DefaultAgentConfigurationManager(context, oemMdmDetectors, new ApplicationSignature(context, new CertificateDetector(context.getPackageManager())));

        ApiConfiguration apiConfiguration = supportedApiManager.getActive();
        Log.i(logTag, String.format("[AbstractInjectorProvider][get] - active api: %s", apiConfiguration));

        RcApi rcApi = supportedApiManager.getActiveRemoteControl();
        Log.i(logTag, String.format("[AbstractInjectorProvider][get] - active rc api: %s", rcApi));

        final AggregateModule root = new AggregateModule();
        root.addModule(new SupportedApiManagerModule(supportedApiManager));
        root.addModule(new LoggingModule(logFilename, logTag));
        root.addModule(createRcModule(supportedApiManager));
        root.addModules(createManagementModules(supportedApiManager));
        // Stage.PRODUCTION makes Guice create eager singletons while building the injector, so
        // binding or construction errors surface here rather than on first use.
        return Guice.createInjector(Stage.PRODUCTION, root);
    }

    /**
     * Detectors are added in a fixed order: Samsung, Lenovo, LG, Motorola. The list is handed to
     * the manager unchanged. Only the Samsung detector needs the context.
     */
    private List<OemMdmDetector> getOemMdmDetectors() {
        ArrayList<OemMdmDetector> oemMdmDetectors = new ArrayList<>();
        oemMdmDetectors.add(new SamsungMdmDetector(context));
        oemMdmDetectors.add(new LenovoMdmDetector());
        oemMdmDetectors.add(new LgMdmDetector());
        oemMdmDetectors.add(new MotorolaMdmDetector());
        return oemMdmDetectors;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Overridable hook. By default it asks the recipe for the active configuration and has it
     * build the modules with the provider's context.
     */
    protected List<com.google.inject.Module> createManagementModules(final AgentConfigurationManager supportedApiManager) {
        final GuiceRecipe guiceRecipe = createRecipe(supportedApiManager.getActive());
        return guiceRecipe.createModules(this.context);
    }

    private com.google.inject.Module createRcModule(final AgentConfigurationManager agentConfigurationManager) {
        return createRcModuleFactory().createRcModule(agentConfigurationManager.getActiveRemoteControl(),
                agentConfigurationManager.getActive());
    }

    /**
     * Fetches a new registry from the subclass on every call, wraps it in a chef and returns
     * whichever recipe the chef finds for this configuration.
     */
    private GuiceRecipe createRecipe(final ApiConfiguration configuration) {
        final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry = createModulesRegistry().getRegistry();
        final GuiceChef chef = GuiceChef.from(registry);

        return chef.findRecipeFor(configuration);
    }

    protected abstract ModulesRegistry createModulesRegistry();

    protected abstract RcModuleFactory createRcModuleFactory();
}
