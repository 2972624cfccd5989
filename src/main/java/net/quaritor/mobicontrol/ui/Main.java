/*
 * The list screen that shows pending actions under a fixed status header. Each time the screen
 * returns to the front, onResume reloads the actions from PendingActionManager and rebuilds the
 * adapter from their descriptions. The same list is kept in actions, so a tap can map its row back
 * to the action. A tap starts the action's intent, except for uninstall intents, which are posted
 * on the message bus. The options menu hands admin mode over to AdminModeDirector.
 */
package net.quaritor.mobicontrol.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.appcontrol.AppcontrolPendingActions;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;

/**
 * The agent's main screen once the device is enrolled: the actions the user is asked to complete,
 * which a tap performs, and a menu that enters admin mode.
 */
public class Main extends ListActivity {

    @Inject
    private PendingActionManager pendingActionManager;
    @Inject
    private MessageBus messageBus;
    @Inject
    private AdminModeDirector adminModeDirector;

    /**
     * Set only in onResume; its order matches the adapter rows, offset by the header.
     */
    private List<PendingAction> actions;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The @Inject fields stay null until this call, and onResume and the click handlers rely
        // on them.
        BaseApplication.getInjector().injectMembers(this);
        final TextView status = new TextView(this);
        status.setText(R.string.main_enrolled);
        // Passing false for isSelectable keeps the header from being tapped, so clicks land only
        // on action rows.
        getListView().addHeaderView(status, null, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        actions = pendingActionManager.getAll();
        final List<String> descriptions = new ArrayList<String>();
        for (PendingAction action : actions) {
            descriptions.add(action.getDescription());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, descriptions));
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        // The header takes position 0, so with one header a tap at position 1 selects
        // actions.get(0).
        final Intent intent = actions.get(position - list.getHeaderViewsCount()).getIntent();
        if (Intent.ACTION_DELETE.equals(intent.getAction())) {
            // an uninstall request goes to application control, which opens the uninstall screen
            final Bundle data = new Bundle();
            data.putParcelable(AppcontrolPendingActions.INTENT, intent);
            messageBus.sendMessageSilently(new Message("net.quaritor.mobicontrol.appcontrol.APPLICATION_UNINSTALLATION", null, data));
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_admin_mode) {
            adminModeDirector.attemptAdminMode(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
