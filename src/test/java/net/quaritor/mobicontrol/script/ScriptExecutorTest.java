/*
 * Runs scripts that ScriptParser has parsed through a CommandExecutor and checks the result, the
 * order in which commands run, how unknown commands are skipped, and how arguments are hidden from
 * the log. The first test uses the injected executor while the service runs. The second builds a
 * DefaultCommandExecutor over a two-entry command map, so a test-only command can return ABORTED.
 */
package net.quaritor.mobicontrol.script;

import static net.quaritor.comm.ServerTestSupport.get;
import static net.quaritor.comm.ServerTestSupport.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.command.UpgradeInformationCommand;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScriptExecutorTest {

    /**
     * The shadow application hands out the activities it started, one per call, in the order they
     * started.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void agentWipeAndUpgradeInfoRunInOrderAndUnknownNamesAreSkipped() {
        Robolectric.setupService(MobiControlService.class);
        get(ConnectionSettings.class).setEnrolled(true);
        // An unknown command is journaled as unsupported and skipped, so the whole script still
        // returns OK. The started activities must come in order: first the progress-bar stop from
        // "__upgradeinfo end", then the enrollment screen from the wipe that cleared enrollment.
        assertEquals(CommandResult.OK, run(get(CommandExecutor.class), "__agentwipe\n__nope 1\n__upgradeinfo end"));
        assertFalse(get(ConnectionSettings.class).isEnrolled());
        assertEquals("net.quaritor.mobicontrol.installer.progress_bar_stop", application.getNextStartedActivity().getAction());
        assertEquals(EnrollmentActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
        assertTrue(get(EventJournal.class).getEvents().toString().contains("Unsupported script command: __nope"));
        // Without its argument, __upgradeinfo returns FAILED.
        assertEquals(CommandResult.FAILED, run(get(CommandExecutor.class), "__upgradeinfo"));
    }

    @Test
    public void abortedStopsTheScriptAndHiddenArgumentsStayOutOfTheLog() {
        final Map<String, ScriptCommand> commands = new HashMap<String, ScriptCommand>();
        commands.put("secret", new Secret());
        commands.put(UpgradeInformationCommand.NAME, get(UpgradeInformationCommand.class));
        // The map keys are the command names as they appear in a script line.
        final CommandExecutor executor = new DefaultCommandExecutor(commands, get(Logger.class), get(UnsupportedCommandReport.class));
        assertEquals(CommandResult.ABORTED, run(executor, "secret \"pass word\"\n__upgradeinfo end"));
        // Because the command class carries ExcludeFromLogging, the log line shows "[hidden
        // parameters]" instead of the argument.
        assertTrue(logged("Script command secret [hidden parameters] = ABORTED"));
        assertNull(application.getNextStartedActivity());
    }

    private static CommandResult run(final CommandExecutor executor, final String script) {
        return executor.execute(get(ScriptParser.class).parse(script));
    }

    @ExcludeFromLogging
    private static final class Secret implements ScriptCommand {
        @Override
        public CommandResult execute(final String[] arguments) {
            return CommandResult.ABORTED;
        }
    }
}
