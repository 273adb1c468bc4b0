/*
 * Loads a URL passed in the launching intent into a WebView, covers the load with a blocking
 * progress dialog, and after each page finishes injects JavaScript that removes page elements
 * chosen by an integer type extra. onCreate reads the extras and creates the dialog, the WebView
 * and its client. The inner client reads url_type and progressDialog from the activity, and
 * onDestroy tears both down. If the URL is missing or empty, or NetUtil.isOnline reports false,
 * onCreate returns before any of these are created, so the fields stay null.
 */
package com.dratavik.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratavik.android.R;
import com.dratavik.android.util.NetUtil;

// activity showing a web page in a WebView
public class WebviewActivityPlus extends AppCompatActivity {

    private final static String TAG = WebviewActivityPlus.class.getSimpleName();

    /**
     * Created only when a URL is loaded, so it may be null in onDestroy; the client dismisses it
     * when a page finishes.
     */
    ProgressDialog progressDialog;
    WebView browser;
    private CoordinatorLayout mViewHolder;
    /**
     * Read from the "webview_url_type" extra with default 0; onPageFinished treats any value other
     * than 1, 2 or 3 like 0.
     */
    int url_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.webview_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= 19) {

            // clear translucent status bar, draw system bar backgrounds
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra("webview_url");
        url_type = intent.getIntExtra("webview_url_type", 0);

        // if no url or not connected, load nothing
        if (url == null || url.isEmpty() || !NetUtil.isOnline(this)) {
            // Returning here leaves browser, mViewHolder and progressDialog null, which
            // onDestroy's null checks allow for.
            return;
        }

        // trace
        Log.d(TAG, url);

        // initiate progress bar dialog
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setMessage("Loading ...");
        // Not cancelable, so the dialog stays up until onPageFinished or onDestroy dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // get coordinator layout
        mViewHolder = (CoordinatorLayout) findViewById(R.id.webview_container);

        browser = (WebView) findViewById(R.id.webview);
        // The client is attached before loadUrl so that the first page load reaches
        // onPageFinished.
        browser.setWebViewClient(new MyWebViewClient());

        // enable javascript, wide viewport and zoom
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);

        // load url
        browser.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

        if (browser != null) {
            Log.d(TAG, "onDestroy browser");
            // mViewHolder is non-null here because it is assigned on the same path as browser,
            // after the early return in onCreate.
            mViewHolder.removeView(browser);
            browser.removeAllViews();
            browser.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow closes this activity instead of navigating to a parent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished " + url);

            // Each javascript: URL runs as a separate script, so an id missing from the page makes
            // only that one script fail while the following removals still run; this also reruns
            // for every page that finishes loading in this view.
            view.loadUrl("javascript:document.getElementById('masthead').remove();");
            view.loadUrl("javascript:document.getElementById('footer').remove();");

            // For example, type 1 forces a 960-pixel viewport and removes the sidebar, type 2 also
            // removes article-tools and readNavigation, and type 3 removes only 'Article' and
            // keeps the page's own viewport.
            if (url_type == 1) {
                view.loadUrl("javascript:document.querySelector(\"meta[name=viewport]\").setAttribute('content', 'width=960, maximum-scale=1.0')");
                view.loadUrl("javascript:document.getElementById('article-sidebar').remove();");

            } else if (url_type == 2) {
                view.loadUrl("javascript:document.querySelector(\"meta[name=viewport]\").setAttribute('content', 'width=960, maximum-scale=1.0')");
                view.loadUrl("javascript:document.getElementById('article-sidebar').remove();");
                view.loadUrl("javascript:document.getElementById('article-tools').remove();");
                view.loadUrl("javascript:document.getElementById('readNavigation').remove();");

            } else if (url_type == 3) {
                view.loadUrl("javascript:document.getElementById('Article').remove();");
            } else {

                view.loadUrl("javascript:document.querySelector(\"meta[name=viewport]\").setAttribute('content', 'width=960, maximum-scale=1.0')");
            }

            // generic
            view.loadUrl("javascript:document.getElementById('assessment-container').remove();");
            view.loadUrl("javascript:document.getElementById('recommended-articles').remove();");
            view.loadUrl("javascript:document.getElementById('article-tools-footer').remove();");
            // Only the first element with the class is removed; further matches stay in the page.
            view.loadUrl("javascript:document.getElementsByClassName('article-attributes')[0].remove();");
            view.loadUrl("javascript:document.getElementsByClassName('copyright')[0].remove();");
            view.loadUrl("javascript:document.getElementById('persistent-message').remove();");

            // dismiss progress bar
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
