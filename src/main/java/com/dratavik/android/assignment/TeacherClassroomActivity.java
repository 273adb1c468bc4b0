/*
 * Shows a classroom screen: it inflates the layout, makes its toolbar the action bar with an Up
 * button, adjusts the status bar flags, and passes the articleHeaderId extra from the launching
 * intent to the layout's TeacherClassroomFragment, while Up just finishes the activity.
 */
package com.dratavik.android.assignment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.dratavik.android.R;

public class TeacherClassroomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classroom_view);

        Toolbar mToolbar = (Toolbar)findViewById(R.id.classroom_toolbar);
        setSupportActionBar(mToolbar);

        // Must come after setSupportActionBar, because the support action bar is built from that
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){//Transparent statusbar
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // From Lollipop on, this flag lets the window paint the status bar background itself.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        Intent iin=getIntent();
        String articleHeaderId=iin.getStringExtra("articleHeaderId");

        // The layout must hold a TeacherClassroomFragment under R.id.list; the extra is passed
        // through unchanged, and is null when the intent lacks it.
        TeacherClassroomFragment f= (TeacherClassroomFragment) getSupportFragmentManager().findFragmentById(R.id.list);
        f.setValue(articleHeaderId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish(); //Make the back button work as if it was a back button press
                handled=true;
                break;
            default:
                // Other items fall back to the default handling.
                handled= super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
