/*
 * Reacts to a result code sent back by the server, whether it is an error or a success. The raw
 * code is turned into a ServerCode, which is written to the event journal, logged and broadcast on
 * the message bus before anything else. Codes that call for it then drive the connection state
 * machine to disconnect, unless it is already disconnected or disconnecting. A final switch
 * applies code-specific effects: resetting the stored authentication type, leaving enrolment mode,
 * clearing the snapshot or announcing that the device is ready.
 */
package net.quaritor.comm.handlers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.comm.CommErrorMsg;
import net.quaritor.comm.Constants;
import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.snapshot.Snapshot;

public class ErrorMessageHandler extends MessageHandlerBase<CommErrorMsg> {
    private final Snapshot snapshot;
    private final MessageBus messageBus;
    private final Context context;
    private final EventJournal eventJournal;
    private final ConnectionSettings connectionSettings;
    private final SettingsStorage settingsStorage;
    private final StateMachineApi stateMachine;

    @Inject
    public ErrorMessageHandler(Snapshot snapshot, MessageBus messageBus, Context context, OutgoingConnection connectionManager, Logger logger, EventJournal eventJournal, ConnectionSettings connectionSettings, SettingsStorage settingsStorage, StateMachineApi stateMachine){
        super(connectionManager, logger);
        this.snapshot=snapshot;
        this.messageBus = messageBus;
        this.context = context;
        this.eventJournal=eventJournal;
        this.connectionSettings=connectionSettings;
        this.settingsStorage=settingsStorage;
        this.stateMachine=stateMachine;
    }

    @Override
    public void handle(CommErrorMsg message) {
        ServerCode code = ServerCode.getErrorFromCode(message.getErrorCode());

        addEventToLogJournal(code);
        logServerResponse(code);
        notifyListenersMessage(code);

        // The state check stops a second DISCONNECT event from reaching a machine that is already
        // leaving the connection or is out of it.
        if (code.shouldDisconnect() && stateMachine.getCurrentState() != StateId.DISCONNECTED && stateMachine.getCurrentState() != StateId.DISCONNECTING) {
            stateMachine.handleEvent(StateEvent.DISCONNECT);
        }
        switch (code) {
            case SYNC_RESULT_AUTH_FAIL:
            case SYNC_RESULT_AUTH_REQUIRED:
                // Both auth codes store AuthType 0 and then ask the service to disconnect
                // silently; the next pair differs only in storing 2.
                settingsStorage.setValue(StorageKey.forSectionAndKey("Auth", "AuthType"), StorageValue.fromInt(0));
                messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
                break;

            case SYNC_RESULT_AUTH_SIMPLE_REQUIRED:
            case SYNC_RESULT_AUTH_SIMPLE_FAIL:
                settingsStorage.setValue(StorageKey.forSectionAndKey("Auth", "AuthType"), StorageValue.fromInt(2));
                messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
                break;

            case SYNC_ENROLLMENT_ID_NOT_FOUND:
            case SYNC_ENROLLMENT_VERSION_ERROR:
                // Both enrolment failures leave enrolment mode before broadcasting the failure.
                handleEnrolmentFailedError();
                break;

            case SYNC_ENROLLMENT_METHOD_MISMATCH:
                handleEnrolmentMethodMismatchError();
                break;

            case SYNC_ENROLLMENT_OK:
                // The enrolled flag is set before the broadcast goes out.
                handleEnrolmentResponse();
                break;

            case SYNC_RESULT_BAD_SNAPSHOT:
                snapshot.clear(false);
                break;

            case SYNC_RESULT_OK:
                // Device-ready is announced only for an enrolled device; otherwise an OK result
                // has no further effect.
                if (connectionSettings.isEnrolled()) {
                    messageBus.sendMessageSilently("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY");
                }
                break;

            default:
                // Codes with no specific action are logged again with the whole message.
                getLogger().error("CommErrorMsg:Error code [%s]", message.toString());
                break;
        }
    }

    /**
     * Notify listeners error message received
     *
     * @param code
     */
    private void notifyListenersMessage(ServerCode code) {
        // The bundle carries the code's own fields plus its localized text under the key error.
        Bundle data = new Bundle();
        data.putAll(code.toBundle());
        data.putString("error", code.getMessage(context));
        messageBus.sendMessageSilently(new Message("net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED", null, data));
    }

    private void handleEnrolmentResponse() {
        connectionSettings.setEnrolled(true);
        switchFromEnrolmentToNormalMode();
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK");
    }

    private void handleEnrolmentMethodMismatchError() {
        switchFromEnrolmentToNormalMode();
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_MISMATCHED");
    }

    private void handleEnrolmentFailedError() {
        switchFromEnrolmentToNormalMode();
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_FAILED");
    }

    /**
     * Removes the stored full enrolment id and sets the running service's connection mode to 0;
     * all three enrolment outcomes go through here.
     */
    private void switchFromEnrolmentToNormalMode() {
        settingsStorage.deleteKey(Constants.FULL_ENROLMENT_ID);
        MobiControlService.getService().setConnectionMode(0);
    }

    private void logServerResponse(ServerCode code) {
        String message = code.getMeaning();
        int intCode = code.getError();

        // Every code is logged at error level, the success codes included.
        getLogger().error("Server response [%d][%s]", intCode, message);
    }

    private void addEventToLogJournal(ServerCode code) {
        String message = code.getMessage(context);
        // Codes with no text and the two success codes never reach the journal;
        // SYNC_RESULT_ERROR_NONACTIVE is recorded as an error and every other code as a warning.
        if (!TextUtils.isEmpty(message) && code != ServerCode.SYNC_ENROLLMENT_OK && code != ServerCode.SYNC_RESULT_OK) {
            if (code != ServerCode.SYNC_RESULT_ERROR_NONACTIVE) {
                eventJournal.warningEvent(message);
            } else {
                eventJournal.errorEvent(message);
            }
        }
    }
}
