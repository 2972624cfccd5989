/*
 * Builds the terms and conditions pending action from its fixed id, a localised description and an
 * intent that opens the agent's own terms screen.
 */
package net.quaritor.mobicontrol.tnc;

import android.content.Context;
import android.content.Intent;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.pendingaction.PendingAction;

/**
 * Asks the user to read and accept the terms and conditions.
 */
public class TcPendingAction extends PendingAction {

    public static final String ID = "TermsAndConditions";
    /** The action of the agent's terms and conditions screen. */
    public static final String ACTION_SHOW_TERMS = "net.quaritor.mobicontrol.tnc.SHOW_TERMS";

    public TcPendingAction(final Context context) {
        // setPackage keeps the implicit intent inside the agent's package, so no other
        // application's activity can answer ACTION_SHOW_TERMS.
        super(ID, context.getString(R.string.pending_action_tnc),
                new Intent(ACTION_SHOW_TERMS).setPackage(context.getPackageName()));
    }
}
