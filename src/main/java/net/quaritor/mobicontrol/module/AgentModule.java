/*
 * Central Guice configuration for the agent: it binds platform services obtained from the given
 * Context, picks implementations for communication, enrollment, file access, packaging and
 * scripting, and starts several services as eager singletons. Three qualified map bindings tie
 * script command names to commands, message type numbers to their handlers, and type numbers to
 * message classes. A type listener hooks every MessageListener the injector creates, so each one
 * is registered on the MessageBus from its SubscribeTo annotation right after injection.
 */
package net.quaritor.mobicontrol.module;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import net.quaritor.comm.CommContentInfoMsg;
import net.quaritor.comm.CommDevInfoMsg;
import net.quaritor.comm.CommDirectoryInfo;
import net.quaritor.comm.CommErrorMsg;
import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.CommFileInfoMsg;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.MessageHandlers;
import net.quaritor.comm.communication.processing.MCMessageQueue;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.statemachine.ConnectionStateMachine;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;
import net.quaritor.comm.deploymentserver.EventLogSender;
import net.quaritor.comm.handlers.ContentInfoHandler;
import net.quaritor.comm.handlers.DeviceInfoHandler;
import net.quaritor.comm.handlers.DirectoryInfoHandler;
import net.quaritor.comm.handlers.ErrorMessageHandler;
import net.quaritor.comm.handlers.FileBlockHandler;
import net.quaritor.comm.handlers.FileInfoHandler;
import net.quaritor.comm.handlers.RemoteControlHandler;
import net.quaritor.mobicontrol.CommMessages;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.appcontrol.GenericProgramControlProcessor;
import net.quaritor.mobicontrol.appcontrol.ProgramControlProcessor;
import net.quaritor.mobicontrol.datacollection.DataCollectionEngine;
import net.quaritor.mobicontrol.location.MessageHandler;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.phone.CallPolicyManager;
import net.quaritor.mobicontrol.packager.DefaultSotiPackageManager;
import net.quaritor.mobicontrol.packager.SotiPackageManager;
import net.quaritor.mobicontrol.script.Commands;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.DefaultCommandExecutor;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.command.AgentWipeCommand;
import net.quaritor.mobicontrol.script.command.UpgradeInformationCommand;
import net.quaritor.mobicontrol.ui.enrollment.AgentEnrollmentActivityController;
import net.quaritor.mobicontrol.ui.enrollment.BaseEnrollmentActivityController;
import net.quaritor.mobicontrol.util.DefaultFileSystem;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.remotecontrol.PocketCommMsg;

/**
 * The agent's own bindings, for every API configuration.
 */
public class AgentModule extends AbstractModule {

    private final Context context;

    /**
     * GuiceRecipe looks up this public constructor taking only a Context by reflection, so its
     * signature must stay as it is for the module to be created from the registry.
     */
    public AgentModule(final Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(Context.class).toInstance(context);
        // The service is looked up once, while the module is configured, so every injection point
        // gets that same ActivityManager.
        bind(ActivityManager.class).toInstance((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // Both state machine interfaces resolve to ConnectionStateMachine; they share one instance
        // only when that class is itself scoped as a singleton, because linked bindings alone
        // create a new instance per injection.
        bind(StateMachineApi.class).to(ConnectionStateMachine.class);
        bind(StateMachineInternal.class).to(ConnectionStateMachine.class);
        bind(OutgoingConnection.class).to(MCMessageQueue.class);
        bind(BaseEnrollmentActivityController.class).to(AgentEnrollmentActivityController.class);
        bind(FileSystem.class).to(DefaultFileSystem.class);
        // asEagerSingleton builds these classes when the injector is created, so their
        // constructors run at agent start even if nothing asks for them.
        bind(EventLogSender.class).asEagerSingleton();
        bind(AdminModeDirector.class).asEagerSingleton();
        bind(ProgramControlProcessor.class).asEagerSingleton();
        // This linked binding goes through ProgramControlProcessor's own eager singleton binding,
        // so both keys yield the same instance.
        bind(GenericProgramControlProcessor.class).to(ProgramControlProcessor.class);
        bind(DataCollectionEngine.class).asEagerSingleton();
        // One main-looper Handler shared by every injection point; MessageBus creates its own and
        // does not use this one.
        bind(Handler.class).toInstance(new Handler(Looper.getMainLooper()));
        bind(LocalBroadcastManager.class).toInstance(LocalBroadcastManager.getInstance(context));
        bind(CallPolicyManager.class).asEagerSingleton();
        // The package manager interface resolves through the default class's eager singleton
        // binding on the next line, so both keys give one instance, created at startup.
        bind(SotiPackageManager.class).to(DefaultSotiPackageManager.class);
        bind(DefaultSotiPackageManager.class).asEagerSingleton();
        bind(CommandExecutor.class).to(DefaultCommandExecutor.class);

        // Maps script command names to commands under the Commands qualifier; adding a command
        // takes one more addBinding, and two bindings with the same name make injector creation
        // fail.
        final MapBinder<String, ScriptCommand> commands =
                MapBinder.newMapBinder(binder(), String.class, ScriptCommand.class, Commands.class);
        commands.addBinding(AgentWipeCommand.NAME).to(AgentWipeCommand.class);
        commands.addBinding(UpgradeInformationCommand.NAME).to(UpgradeInformationCommand.class);

        // Maps message type numbers to handlers under the MessageHandlers qualifier; because the
        // raw MessageHandler type is used, nothing checks that a handler's message type agrees
        // with its key.
        final MapBinder<Integer, MessageHandler> handlers =
                MapBinder.newMapBinder(binder(), Integer.class, MessageHandler.class, MessageHandlers.class);
        handlers.addBinding(CommErrorMsg.TYPE).to(ErrorMessageHandler.class);
        handlers.addBinding(CommDirectoryInfo.TYPE).to(DirectoryInfoHandler.class);
        handlers.addBinding(CommFileInfoMsg.TYPE).to(FileInfoHandler.class);
        handlers.addBinding(CommFileBlockMsg.TYPE).to(FileBlockHandler.class);
        // Every key in the messages map below also has a handler here, but PocketCommMsg.TYPE has
        // only a handler and no message class.
        handlers.addBinding(PocketCommMsg.TYPE).to(RemoteControlHandler.class);
        handlers.addBinding(CommDevInfoMsg.TYPE).to(DeviceInfoHandler.class);
        handlers.addBinding(CommContentInfoMsg.TYPE).to(ContentInfoHandler.class);

        // Maps the same type numbers to message classes under CommMessages; since these bindings
        // are unscoped, each injection of the map creates new message objects.
        final MapBinder<Integer, CommMsgBase> messages =
                MapBinder.newMapBinder(binder(), Integer.class, CommMsgBase.class, CommMessages.class);
        messages.addBinding(CommErrorMsg.TYPE).to(CommErrorMsg.class);
        messages.addBinding(CommDevInfoMsg.TYPE).to(CommDevInfoMsg.class);
        messages.addBinding(CommDirectoryInfo.TYPE).to(CommDirectoryInfo.class);
        messages.addBinding(CommFileInfoMsg.TYPE).to(CommFileInfoMsg.class);
        messages.addBinding(CommFileBlockMsg.TYPE).to(CommFileBlockMsg.class);
        messages.addBinding(CommContentInfoMsg.TYPE).to(CommContentInfoMsg.class);
        // Matches every type; SubscriberRegistration then keeps only MessageListener types.
        bindListener(Matchers.any(), new SubscriberRegistration());
    }

    /**
     * Registers each listener that the injector creates for the destinations of its
     * {@link net.quaritor.mobicontrol.messagebus.SubscribeTo}.
     */
    private static final class SubscriberRegistration implements TypeListener {
        @Override
        public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
            // Runs once for each type the injector encounters, not for each instance; only
            // listener types get the injection hook.
            if (MessageListener.class.isAssignableFrom(type.getRawType())) {
                // The bus is taken as a provider because it cannot be obtained while types are
                // still being encountered; get() runs later, after each injection.
                final Provider<MessageBus> messageBus = encounter.getProvider(MessageBus.class);
                encounter.register(new InjectionListener<I>() {
                    @Override
                    public void afterInjection(final I injectee) {
                        // Runs for every instance the injector builds or injects members into, so
                        // a listener injected twice is registered twice and then receives each
                        // message twice.
                        messageBus.get().registerSubscriber((MessageListener) injectee);
                    }
                });
            }
        }
    }
}
