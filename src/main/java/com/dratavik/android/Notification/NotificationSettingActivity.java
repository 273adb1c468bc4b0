/*
 * Shows the notification settings screen: it inflates the layout, puts the layout's toolbar in
 * place as the action bar with an up arrow, and on newer platform levels changes the window's
 * system-bar flags. Pressing the up arrow closes the activity. Any other menu item gets the
 * default handling.
 */
package com.dratavik.android.Notification;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.dratavik.android.R;

public class NotificationSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings);

        // Initializing Toolbar and setting it as the actionbar
        Toolbar toolbar =(Toolbar) findViewById(R.id.notification_setting_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() only returns the toolbar once the line above has run, so this
        // order matters. The up arrow sends android.R.id.home, which onOptionsItemSelected
        // handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Below KitKat the window flags are not touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // let the window draw the system bar backgrounds
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }
        // Items the switch did not match go to the superclass, so its default handling still runs.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
