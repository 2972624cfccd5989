/*
 * Script command that posts two service messages through the message bus in a fixed order: first a
 * request to send device info and unenroll, then a notice that settings are required. It returns
 * OK without inspecting the outcome of either send.
 */
package net.quaritor.mobicontrol.script.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.contentmanagement.ContentLibraryStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

/**
 * Sends device info and unenrolls the Agent, then requests the settings (welcome) screen.
 */
public class AgentWipeCommand implements ScriptCommand {
    public static final String NAME = "__agentwipe";
    private final Logger logger;
    private final ContentLibraryStorage contentLibraryStorage;
    private final MessageBus messageBus;
    private final AgentManager agentManager;

    @Inject
    public AgentWipeCommand(final Logger logger,
            final ContentLibraryStorage cmStorage,
            final MessageBus mBus,
            final FileSystem fileSystem,
            final AgentManager agentManager,
            final Environment environment) {
        this.logger = logger;
        this.contentLibraryStorage = cmStorage;
        this.messageBus = mBus;
        this.agentManager = agentManager;
    }

    @Override
    public CommandResult execute(final String[] arguments) {
        logger.debug("[AgentWipeCommand][execute] invoked");

        // Unenroll is sent before SETTINGS_REQUIRED, so the bus receives them in that order. The
        // silent send is used here, whereas sendMessage, as used by the upgrade info command,
        // declares MessageBusException.
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICE_INFO_AND_UNENROLL.asMessage());
        messageBus.sendMessageSilently(ServiceCommand.SETTINGS_REQUIRED.asMessage());

        logger.debug("[AgentWipeCommand][execute] connection released and welcome screen shown");

        return CommandResult.OK;
    }
}
