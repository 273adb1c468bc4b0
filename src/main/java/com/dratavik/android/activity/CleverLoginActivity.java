/*
 * Loads the URL from the "webview_url" extra in a WebView and, after each page finishes, scans the
 * cookies the WebView holds for that page. The first "sessionid" cookie found goes to
 * LoginActivity.finishSignIn, which stores it, opens the main screen and finishes this activity. A
 * progress dialog covers the first load only. onCreate returns before loading when the extra is
 * missing or empty or the device is offline, leaving progressDialog and browser null.
 */
package com.dratavik.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratavik.android.R;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.NetUtil;

/**
 * Shows the Clever sign-in pages and signs in with the session cookie they set.
 */
public class CleverLoginActivity extends AppCompatActivity {

    private final static String TAG = CleverLoginActivity.class.getSimpleName();

    /**
     * Both stay null when onCreate returns early; onDestroy checks browser for that case.
     */
    ProgressDialog progressDialog;
    WebView browser;
    private CoordinatorLayout mViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.webview_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String url = intent.getStringExtra("webview_url");

        // With no URL the screen stays blank under the toolbar, whose up button still closes it.
        if (url == null || url.isEmpty()) {
            return;
        }
        if (!NetUtil.isOnline(this)) {
            ShowDialog.showOfflineDialog(this);
            return;
        }

        Log.d(TAG, url);

        // Not cancelable, so the screen stays covered until the first onPageFinished dismisses it;
        // later pages show no dialog.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        mViewHolder = (CoordinatorLayout) findViewById(R.id.webview_container);

        browser = (WebView) findViewById(R.id.webview);
        browser.setWebViewClient(new MyWebViewClient());
        browser.getSettings().setJavaScriptEnabled(true);

        browser.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-open dialog from outliving the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The WebView is taken out of its container before destroy(), so it is no longer in the
        // view hierarchy when destroyed.
        if (browser != null) {
            mViewHolder.removeView(browser);
            browser.removeAllViews();
            browser.destroy();
        }
        super.onDestroy();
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
     * After each page, looks for the sessionid cookie; once it is there, signs in with the
     * "sessionid=<x>" pair.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished " + url);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // getCookie returns every cookie for the page as one "a=1; b=2" string, or null when
            // there are none. isFinishing stops a later page from signing in again once
            // finishSignIn has finished this activity.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies == null || isFinishing()) {
                return;
            }
            // Pieces after the first keep a leading space, hence the trim. E.g. "csrftoken=ab;
            // sessionid=xy" passes "sessionid=xy"; only the first match is used.
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("sessionid=")) {
                    LoginActivity.finishSignIn(CleverLoginActivity.this, cookie.trim());
                    return;
                }
            }
        }
    }
}
