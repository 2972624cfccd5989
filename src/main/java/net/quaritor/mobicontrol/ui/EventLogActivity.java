/*
 * Shows the injected event journal's entries as plain one-line list rows.
 */
package net.quaritor.mobicontrol.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.event.EventJournal;

/**
 * Lists the event journal, oldest event first.
 */
public class EventLogActivity extends ListActivity {

    @Inject
    private EventJournal eventJournal;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Field injection must run before eventJournal is read below, and onCreate is the earliest
        // point at which the activity exists.
        BaseApplication.getInjector().injectMembers(this);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, eventJournal.getEvents()));
    }
}
