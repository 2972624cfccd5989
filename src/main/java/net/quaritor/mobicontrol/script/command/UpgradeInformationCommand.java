/*
 * Script command that drives an installer progress display from its first argument. A number
 * starts the display, carrying that number as the total block count. The literal "end" stops it by
 * launching the enrollment activity with a stop action. Before the start message is sent, the
 * command also announces on the message bus that the installer is connected.
 */
package net.quaritor.mobicontrol.script.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

public class UpgradeInformationCommand implements ScriptCommand {
    public static final String NAME = "__upgradeinfo";
    /**
     * Bundle key under which the block total travels in the start message.
     */
    public static final String TOTAL_BLOCKS = "totalBlocks";
    private final Logger logger;
    private final Context context;
    private final MessageBus messageBus;

    @Inject
    public UpgradeInformationCommand(Logger logger, Context context, MessageBus messageBus) {
        this.logger = logger;
        this.context = context;
        this.messageBus = messageBus;
    }

    @Override
    public CommandResult execute(final String[] arguments) {
        CommandResult result;
        // An empty array is the only case that returns FAILED; arguments beyond the first are
        // ignored.
        if (arguments.length < 1) {
            logger.error("not enough parameters for __upgradeinfo command");
            result = CommandResult.FAILED;
        } else {
            // "end" is matched case-sensitively, and anything else is parsed as an integer. For
            // example, "120" gives totalBlocks 120, while "End" makes Integer.valueOf throw
            // NumberFormatException out of execute after the connected message was already sent.
            if ("end".equals(arguments[0])) {
                finishProgressBar();
            } else {
                messageBus.sendMessageSilently("net.quaritor.mobicontrol.INSTALLER_CONNECTED_TO_DS");
                startProgressBar(Integer.valueOf(arguments[0]));
            }
            result = CommandResult.OK;
        }
        return result;
    }

    private void startProgressBar(int totalBlocks) {
        Bundle bundle = new Bundle();
        bundle.putInt(TOTAL_BLOCKS, totalBlocks);
        Message message = new Message("net.quaritor.mobicontrol.installer.progress_bar_start", "apply", bundle);
        // A send failure is logged and swallowed, so execute still returns OK.
        try {
            messageBus.sendMessage(message);
        } catch (MessageBusException e) {
            logger.error("error starting progress bar for installer: ", e);
        }
    }

    private void finishProgressBar() {
        Intent intent = new Intent(context, EnrollmentActivity.class);
        intent.setAction("net.quaritor.mobicontrol.installer.progress_bar_stop");
        // NEW_TASK lets startActivity work when the injected context is not an Activity, as
        // Android requires for launches from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
