/*
 * Shows a web page in a WebView, either loaded from the URL extra with an Accept-Language header
 * or rendered from the HTML in the Content extra; the URL wins when both are set. A WebViewClient
 * tracks loading through the loadingFinished and redirect flags and switches between the progress
 * bar and the page. The options menu is rebuilt on every prepare from the WebView's history and
 * the loading flag, offering back, refresh and forward. The hardware back key steps through web
 * history before leaving the activity.
 */
package com.torvilor.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.LocaleChangeReceiver;

import java.util.HashMap;

public class WebFrameActivity extends AppCompatActivity {
    private final String TAG = WebFrameActivity.class.getSimpleName();

    WebView webView;
    String sURL = null;
    /**
     * True only after a page finishes with no redirect pending; refresh is offered only while it
     * is true.
     */
    boolean loadingFinished = false;
    /**
     * Marks a navigation that began before the previous load finished, so that load's
     * onPageFinished is not taken as the end of loading.
     */
    boolean redirect = false;
    String sContent = null;
    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_frame_activity);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);

        final Intent intent = getIntent();
        // With neither extra set, the WebView stays blank.
        sURL = intent.getStringExtra("URL");
        sContent = intent.getStringExtra("Content");

        webView = (WebView) findViewById(R.id.webView);

        setup();

        if (sURL != null)  {
            // Add language header to the url
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Accept-Language", LocaleChangeReceiver.getLanguage());

            // The header goes only with this first load; links followed later go through
            // view.loadUrl(url) in the client without it.
            webView.loadUrl(sURL, extraHeaders);
        } else if (sContent != null) {
            // With a null base URL, relative links in the HTML have no base to resolve against.
            webView.loadDataWithBaseURL(null, sContent, "text/html", "UTF-8", null);
        }
    }

    protected void setup() {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A new load before the previous one finished is treated as a redirect.
                // Return true so the WebView does not handle the link itself.
                if (!loadingFinished) {
                    redirect = true;
                }

                // Marks the new load as in progress, so refresh stays hidden until it finishes.
                loadingFinished = false;
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setLoading(true);
                loadingFinished = false;
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, dropping refresh
                // while loading; closeOptionsMenu closes a menu that is open with stale items.
                invalidateOptionsMenu();
                closeOptionsMenu();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(false);
                // Example: page A starts, a link to B arrives before A finishes, so redirect
                // becomes true. A's finish then leaves loadingFinished false and clears redirect,
                // and B's finish sets loadingFinished true.
                if (!redirect) {
                    loadingFinished = true;
                    invalidateOptionsMenu();
                    closeOptionsMenu();
                }

                // Clears the redirect flag once the interrupted load reports finished, so the next
                // finish counts.
                if (!loadingFinished || redirect) {
                    redirect = false;
                }
            }
        });

        // Always load from the network, never from the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Ids are 1 for back, 2 for refresh and 3 for forward, matching onOptionsItemSelected;
        // onPrepareOptionsMenu rebuilds these entries before they are shown.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.webview_back));
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.webview_refresh));
        menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.webview_forward));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears and re-adds the items each time, so only actions possible right now appear; on
        // the first page after loading, only refresh is shown.
        menu.clear();
        if (webView.canGoBack()) menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.webview_back));
        if (loadingFinished){
            menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.webview_refresh));
        }
        if (webView.canGoForward()) menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.webview_forward));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, not onKeyDown, so it leaves without
            // stepping back through web history.
            onBackPressed();
            return true;
        }
        switch (item.getItemId()) {
            case 1:
                webView.goBack();
                return true;
            case 2:
                webView.reload();
                return true;
            case 3:
                webView.goForward();
                return true;
        }
        // Other ids return false so the framework can handle them.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exactly one of the page and the progress bar is visible at a time.
     */
    void setLoading(boolean b) {
        if (b) {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    protected void clearCookies() {
        // From LOLLIPOP_MR1 up, CookieManager alone removes and flushes the cookies; below that,
        // CookieSyncManager wraps the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            // Sync is started before the removals and stopped and forced afterwards, so they are
            // written out.
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
