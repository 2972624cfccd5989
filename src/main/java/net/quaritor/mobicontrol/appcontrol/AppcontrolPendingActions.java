/*
 * Builds the pending action that asks the user to uninstall a package, and gives it an id derived
 * from the package name so the same package always maps to the same id.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingAction;

/**
 * The pending actions of application control: asking the user to uninstall an application. An
 * APPLICATION_UNINSTALLATION message carries the action's intent under {@link #INTENT}.
 */
public final class AppcontrolPendingActions {

    public static final String INTENT = "intent";
    private static final String ID_PREFIX = "uninstall:";

    private AppcontrolPendingActions() {
    }

    public static PendingAction createUninstallAction(final Context context, final String packageName) {
        // ACTION_DELETE with a "package:" URI opens the platform's uninstall prompt, and
        // FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an activity.
        final Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new PendingAction(createId(packageName), context.getString(R.string.pending_action_uninstall, packageName), intent);
    }

    /**
     * The id is "uninstall:" plus the package name, for example "uninstall:com.example.app", so
     * two calls for one package give equal ids.
     */
    public static String createId(final String packageName) {
        return ID_PREFIX + packageName;
    }

    public static Intent readPendingActionIntent(final Message message) {
        // Reads the intent stored under the key "intent" in the message's extra data.
        return message.getExtraData().getParcelable(INTENT);
    }
}
