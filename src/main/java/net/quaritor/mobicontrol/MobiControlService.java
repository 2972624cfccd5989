/*
 * A long-running Android service. It injects itself from the application's injector, publishes
 * itself through a static field and announces startup and then post-startup on the message bus.
 * Commands arriving for the service-command destination become connect or disconnect events of the
 * state machine, a device-info send (optionally after unenrolling and requesting an agent wipe),
 * or the enrollment screen. On destroy it stops listening, disconnects and clears the static
 * reference.
 */
package net.quaritor.mobicontrol;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.communication.processing.DeviceInfoProvider;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.Senders;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

/**
 * The agent's service: owns the connection to the deployment server and acts on the service
 * commands from the bus.
 */
@SubscribeTo(destinations = ServiceCommand.DESTINATION)
public class MobiControlService extends Service implements MessageListener {

    /**
     * The field is volatile so that other threads calling getService see the instance set in
     * onCreate, or the null set in onDestroy.
     */
    private static volatile MobiControlService service;

    @Inject
    private StateMachineApi stateMachine;
    @Inject
    private OutgoingConnection outgoingConnection;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    @Inject
    private ConnectionSettings connectionSettings;
    @Inject
    private MessageBus messageBus;
    @Inject
    private Logger logger;

    public static MobiControlService getService() {
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injecting registers this service for its commands (SubscribeTo).
        BaseApplication.getInjector().injectMembers(this);
        // The instance is published only after injection, so a caller of getService gets a service
        // whose injected fields are filled.
        service = this;
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.service.startup");
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.lifecycle.post_startup");
    }

    @Override
    public void onDestroy() {
        // Listening stops before the disconnect, so no later CONNECT command reaches the state
        // machine through this service.
        messageBus.unregisterListener(ServiceCommand.DESTINATION, this);
        stateMachine.handleEvent(StateEvent.DISCONNECT);
        service = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks Android to recreate the service after it is killed; the intent itself
        // is ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported, so other code reaches the service through the bus or
        // getService.
        return null;
    }

    /**
     * @param mode 0 once the enrollment is over: the agent connects as an enrolled device
     */
    public void setConnectionMode(final int mode) {
        // Only the mode is logged; no connection state changes here.
        logger.debug("[MobiControlService][setConnectionMode] %d", mode);
    }

    @Override
    public void receive(final Message message) {
        // Enum valueOf throws IllegalArgumentException for an action that names no command.
        switch (ServiceCommand.valueOf(message.getAction())) {
            // The silent and the plain variants are handled the same way here.
            case CONNECT:
            case CONNECT_SILENT:
                stateMachine.handleEvent(StateEvent.CONNECT);
                break;
            case DISCONNECT:
            case DISCONNECT_SILENT:
                stateMachine.handleEvent(StateEvent.DISCONNECT);
                break;
            case SEND_DEVICE_INFO_AND_UNENROLL:
                // The order is unenroll, report, then request the wipe. A failed send is only
                // logged, so the wipe request goes out either way.
                connectionSettings.setEnrolled(false);
                sendDeviceInfo();
                messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.agentWipe", null), Senders.continueOnFailure());
                break;
            case SEND_DEVICEINFO:
                sendDeviceInfo();
                break;
            case SETTINGS_REQUIRED:
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                startActivity(new Intent(this, EnrollmentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                logger.debug("[MobiControlService][receive] %s", message);
                break;
        }
    }

    private void sendDeviceInfo() {
        try {
            outgoingConnection.sendMessage(deviceInfoProvider.prepareDeviceInfoMessage());
        } catch (IOException e) {
            logger.error("[MobiControlService][sendDeviceInfo] failed", e);
        }
    }
}
