/*
 * Shows the assignments of one classroom, whose id, name, class code and notification flag arrive
 * as intent extras. On create it starts a background AssignmentSync when the device is online,
 * then passes the classroom id to the list fragment declared in the layout. The options menu
 * offers the class code for sharing through a chooser, and the up button returns to the main
 * screen with a fresh task when the screen was opened from a notification. A network change
 * receiver is registered in onResume and unregistered in onPause, so it is only active while the
 * screen is in the foreground.
 */
package com.dratavik.android.assignment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.dratavik.android.R;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.receiver.NetworkChangeReceiver;
import com.dratavik.android.sync.AssignmentSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AssignmentActivity extends AppCompatActivity {

    String classCode = "";
    private boolean isNotificationStart;
    private NetworkChangeReceiver mNetworkReceiver = new NetworkChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assignment_view);
        Toolbar toolbar = findViewById(R.id.assignment_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // To make toolbar on top of status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();

            // Clearing the translucent flag lets the toolbar sit below an opaque status bar; from
            // Lollipop on, the window also draws the system bar backgrounds itself.
            if (Build.VERSION.SDK_INT >= 19) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        Intent i = getIntent();
        String classroomid = i.getStringExtra("classroom");
        // The sync runs only when a connection is reported; offline, the list shows whatever the
        // local provider already holds.
        if (NetUtil.isOnline(this)) {
            new AssignmentSync(this).sync(classroomid, AccountUtils.getUserId(this));
        }

        String classroomName = i.getStringExtra("classroomName");
        classCode = i.getStringExtra("classcode");
        // Defaults to false, so a launch without the "notification" extra behaves like a normal
        // in-app start.
        isNotificationStart = i.getBooleanExtra("notification", false);
        getSupportActionBar().setTitle(classroomName);
        Bundle bundle = new Bundle();
        bundle.putString("classroom", classroomid);
        // The fragment comes from the layout, so it already exists here; setting its classroom id
        // in onCreate puts the id in place before the fragment's onResume restarts its loader with
        // it.
        AssignmentExpandFragment frags = (AssignmentExpandFragment)
                getSupportFragmentManager().findFragmentById(R.id.list);
        frags.setValue(classroomid);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_classcode, menu);
        MenuItem item = menu.findItem(R.id.share_classcode);
        // A missing or empty code leaves the share item blank and disabled, so shareClasscode is
        // never reached with a null code from the menu.
        if (classCode != null && !classCode.isEmpty()) {
            item.setTitle(classCode);
            item.setEnabled(true);
        }
        else {
            item.setTitle("");
            item.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.share_classcode:
                shareClasscode(classCode);
                return true;
            case android.R.id.home:
                // The flags clear the notification's task and start MainActivity at the root, so
                // up leads to the main screen rather than out of the app; the flag is reset so the
                // branch runs once.
                if (isNotificationStart) {
                    TrackingManager.trackEvent("main_from_assignment_notification");
                    Intent main = new Intent(this, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    isNotificationStart = false;
                    startActivity(main);
                }
                // The activity finishes in both cases, so up always leaves this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(mNetworkReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    private void shareClasscode(String classcode) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The link uses the upper-cased code, while the message body uses the code as given; the
        // link is appended directly after the message text.
        String code = classcode.toUpperCase();
        String url = "https://classroom.example/join/#/" + code;
        String message = getString(R.string.title_classcode_body, classcode);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message  + url);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_classcode_title));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_classcode)));
    }

}
