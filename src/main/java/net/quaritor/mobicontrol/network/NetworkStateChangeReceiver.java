/*
 * Reacts to network-change broadcasts by steering the agent's server connection through the
 * message bus. Each broadcast first fills the receiver's fields from the application injector. It
 * then sends a silent connect when the device is connected and the schedule allows it, or a
 * disconnect when it is not. It finishes with a roaming on/off message. If the connect or
 * disconnect send throws, the error is logged and the roaming message is skipped for that
 * broadcast.
 */
package net.quaritor.mobicontrol.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

import net.quaritor.comm.connectionschedule.ConnectionScheduleManager;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.service.ServiceCommand;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Inject
    private MessageBus messageBus;

    @Inject
    private ConnectionScheduleManager connectionScheduleManager;

    @Inject
    private Logger logger;

    @Inject
    private TelephonyInfo telephonyInfo;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The fields are field-injected here, not by constructor, because the system creates the
        // receiver instance. This call must run before any field is used.
        BaseApplication.getInjector().injectMembers(this);

        try {
            // this method might try to send message to others, so it might throw exception
            onReceiveInternal(context);

            // separate function to do roaming check
            onCheckRoaming();
        } catch (MessageBusException e) {
            // When onReceiveInternal throws, onCheckRoaming is never reached, so no roaming status
            // goes out for this broadcast.
            logger.error("[NetworkStateChangeReceiver][onReceive] - failed to broadcast connection status", e);
        }
    }

    /**
     * Checks if the device is in roaming mode
     */
    private void onCheckRoaming() {
        // Roaming is reported as the action "on" or "off" to the roaming destination on every
        // broadcast that gets this far.
        Message message = Message.forDestinationAndAction("net.quaritor.mobicontrol.in.roaming", telephonyInfo.isInRoaming()
                ? "on"
                : "off");
        messageBus.sendMessageSilently(message);
    }

    /**
     * Handle the network change event
     *
     * @throws MessageBusException
     */
    private void onReceiveInternal(final Context context) throws MessageBusException {
        if (isConnected(context)) {
            // A connection is requested only in persistent mode, or in schedule mode while inside
            // the schedule window. Being connected outside the window sends nothing.
            if (connectionScheduleManager.isPersistentModeEnabled()
                    || (connectionScheduleManager.isScheduleModeEnabled() && connectionScheduleManager.isInsideSchedule())) {
                messageBus.sendMessage(ServiceCommand.CONNECT_SILENT.asMessage());
            }
        } else {
            // Losing connectivity always sends a disconnect, whatever the connection mode.
            messageBus.sendMessage(ServiceCommand.DISCONNECT.asMessage());
        }
    }

    private boolean isConnected(final Context context) {
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivity.getActiveNetworkInfo();

        // A null active network info means no network at all, so it counts as disconnected.
        final boolean result = info != null && info.isConnected();
        logger.debug("[NetworkStateChangeReceiver][isConnected] connected=%s", result);

        return result;
    }
}
