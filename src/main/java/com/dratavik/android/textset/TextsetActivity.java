package com.dratavik.android.textset;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dratavik.android.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Hosts TextsetFragment for the text set whose id comes in the "textSetId" extra. The title
 * bar shows the "title" extra when a starter sends one; the header itself comes from the server.
 */
public class TextsetActivity extends AppCompatActivity implements TextsetFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textset);

        Toolbar toolbar = findViewById(R.id.textset_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is null when the starter sends none.
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        // A recreated activity gets its fragment back from the fragment manager; either way the id
        // is set before the fragment's onActivityCreated, where loading starts.
        TextsetFragment fragment = (TextsetFragment) getSupportFragmentManager().findFragmentById(R.id.textset_container);
        // After recreation the manager has already restored the fragment. Adding again would stack
        // a second one in the container.
        if (fragment == null) {
            fragment = new TextsetFragment();
            // commit() is asynchronous, so the fragment is not yet attached when setAttributes
            // runs below.
            getSupportFragmentManager().beginTransaction().add(R.id.textset_container, fragment).commit();
        }
        // A missing extra passes null as the id.
        fragment.setAttributes(getIntent().getStringExtra("textSetId"));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the fragment when its texts have loaded. This screen does nothing with the count.
     */
    @Override
    public void onLoadFinished(int mTexts) {
    }
}
