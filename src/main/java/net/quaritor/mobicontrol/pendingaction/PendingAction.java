/*
 * Holds one queued action's id, description and intent in final fields; PendingActionManager
 * matches actions by the id alone when it replaces or deletes them.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.content.Intent;

/**
 * An action the user is asked to complete: its id, the text that asks for it and the intent that starts it.
 */
public class PendingAction {

    private final String id;
    private final String description;
    private final Intent intent;

    public PendingAction(final String id, final String description, final Intent intent) {
        this.id = id;
        this.description = description;
        this.intent = intent;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Intent getIntent() {
        return intent;
    }
}
