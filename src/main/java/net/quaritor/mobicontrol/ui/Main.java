package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.quaritor.mobicontrol.common.R;

/**
 * The agent's main screen once the device is enrolled.
 */
public class Main extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView status = new TextView(this);
        status.setText(R.string.main_enrolled);
        setContentView(status);
    }
}
