/*
 * Keeps a queue of pending actions as one setting: the whole list is written into an Android
 * Parcel, Base64-encoded and stored under a single key. Every change reads the full list with
 * getAll, edits it in memory and writes it back with store, so the methods are synchronized to
 * keep two changes from losing each other's edits. add and deleteById both drop any action with
 * the given id first, which keeps ids unique in the queue.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.content.Intent;
import android.os.Parcel;
import android.util.Base64;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * The actions the user is asked to complete, in the order they were added, kept in the settings.
 */
@Singleton
public class PendingActionManager {

    private static final StorageKey ACTIONS = StorageKey.fromString("PendingActions.actions");

    private final SettingsStorage settingsStorage;
    private final Logger logger;

    @Inject
    public PendingActionManager(final SettingsStorage settingsStorage, final Logger logger) {
        this.settingsStorage = settingsStorage;
        this.logger = logger;
    }

    /** Queues the action behind the others; it replaces a queued action with the same id. */
    public synchronized void add(final PendingAction action) {
        logger.debug("[PendingActionManager][add] %s", action.getId());
        final List<PendingAction> actions = getAll();
        // Dropping the old entry before appending moves a replaced action to the back: with queue
        // A, B, C, adding a new B gives A, C, B.
        remove(actions, action.getId());
        actions.add(action);
        store(actions);
    }

    public synchronized void deleteById(final String id) {
        logger.debug("[PendingActionManager][deleteById] %s", id);
        final List<PendingAction> actions = getAll();
        remove(actions, id);
        store(actions);
    }

    public synchronized void deleteAll() {
        logger.debug("[PendingActionManager][deleteAll]");
        // Removing the key makes getAll find no stored text and return an empty list.
        settingsStorage.deleteKey(ACTIONS);
    }

    public synchronized List<PendingAction> getAll() {
        final List<PendingAction> actions = new ArrayList<PendingAction>();
        final String stored = settingsStorage.getValue(ACTIONS).getString(null);
        if (stored != null) {
            // The decoding mirrors store field for field: a count, then per action its id,
            // description and intent; changing either side alone breaks every stored queue.
            final byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            final Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // reading.
            parcel.setDataPosition(0);
            final int count = parcel.readInt();
            for (int i = 0; i < count; i++) {
                actions.add(new PendingAction(parcel.readString(), parcel.readString(), Intent.CREATOR.createFromParcel(parcel)));
            }
            parcel.recycle();
        }
        return actions;
    }

    private void store(final List<PendingAction> actions) {
        // The intents keep their parcelable extras (e.g. a component name), which an intent URI would drop.
        final Parcel parcel = Parcel.obtain();
        parcel.writeInt(actions.size());
        for (final PendingAction action : actions) {
            parcel.writeString(action.getId());
            parcel.writeString(action.getDescription());
            action.getIntent().writeToParcel(parcel, 0);
        }
        settingsStorage.setValue(ACTIONS, StorageValue.fromString(Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)));
        parcel.recycle();
    }

    private static void remove(final List<PendingAction> actions, final String id) {
        for (final Iterator<PendingAction> it = actions.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(id)) {
                it.remove();
            }
        }
    }
}
