/*
 * Hosts a web sign-up page in the inherited WebView and hands off to YouTubeUploadService once the
 * browser reaches the success address. setup reads the success URL prefix and the upload bundle
 * from the launching intent. It then installs a WebViewClient that tracks loading and redirect
 * state in the parent's loadingFinished and redirect fields and refreshes the options menu. Before
 * enabling JavaScript and DOM storage with caching off, it wipes cache, history, form data and
 * cookies. Each page start is checked against the prefix, and isServiceStarted limits the hand-off
 * to one service start before the activity finishes.
 */
package com.torvilor.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvilor.android.youtube.YouTubeUploadService;

public class YoutubeSignupWebFrameActivity extends WebFrameActivity {

    private Bundle youtubeUploadBundle;
    private String urlSuccessful;
    private boolean isServiceStarted;

    @Override
    protected void setup() {

        Intent intent = getIntent();
        urlSuccessful = intent.getStringExtra("URL_ACTION_SUCCESSFUL");

        youtubeUploadBundle = intent.getBundleExtra("UPLOAD_EXTRA");

        webView.setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load the URL itself. A new navigation that begins
            // before the previous page finished is recorded as a redirect, so that page's finish
            // is not taken as the final page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (!loadingFinished)
                    redirect = true; //redirect

                loadingFinished = false;

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                setLoading(true);
                loadingFinished = false;  //load page start

                // Checking on page start rather than finish lets the activity leave as soon as the
                // success address begins loading, without waiting for its content.
                checkUrlForSuccess(url);

                invalidateOptionsMenu();
                closeOptionsMenu();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                setLoading(false);
                // A finish is treated as a real page load only when no redirect is pending. In
                // that case the options menu is rebuilt to match the loaded state.
                if (!redirect) {
                    loadingFinished = true; //page loaded
                    invalidateOptionsMenu();
                    closeOptionsMenu();
                }
                // A finish that arrives during a redirect only clears the flag, so the next finish
                // counts as the loaded page.
                if (!loadingFinished && redirect) {
                    //redirect is true
                    redirect = false;
                }
            }
        });

        // Clearing stored state and cookies first makes each sign-up start without any session
        // left over from an earlier visit.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        clearCookies();

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void checkUrlForSuccess(String url){
        // This is a prefix match, so a success URL followed by a query string still matches. A
        // null URL_ACTION_SUCCESSFUL extra would make this call throw.
        if(url.startsWith(urlSuccessful)){
            if(!isServiceStarted){
                Intent youtubeUpload = new Intent(this,YouTubeUploadService.class);
                youtubeUpload.putExtras(youtubeUploadBundle);
                startService(youtubeUpload);
                // Setting the flag before finish guards against a second page start that arrives
                // while the activity is closing. Without it, that page start would launch the
                // service again.
                isServiceStarted = true;
                finish();
            }
        }
    }


}
