/*
 * Shows a help page. When the page model carries a knowledge-base article URL, it loads that URL
 * in a JavaScript-enabled web view with an Accept-Language header, and the page start and finish
 * callbacks toggle the progress bar. Without a URL, the web view and progress bar are hidden and
 * the static description text is shown instead.
 */
package com.torvilor.android.setupnew.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.WebViewAccelerated;

import java.util.HashMap;

/**
 * Setup help Fragment, which display the page data
 */
public class SetupHelpFragment extends SetupSimpleFragment {
    WebViewAccelerated webView;
    ProgressBar progressBar;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View mainContentView = inflater.inflate(R.layout.setup_help_fragment, null);

        webView = (WebViewAccelerated)mainContentView.findViewById(R.id.setup_help_fragment_webview);

        progressBar = (ProgressBar) mainContentView.findViewById(R.id.setup_help_fragment_progressbar);

        // The URL's presence alone decides between web content and the static description.
        if (setupPageModel.getKbArticleUrl() != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    setLoading(true);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    setLoading(false);
                }
            });

            HashMap<String, String> extraHeaders = new HashMap<>();
            // The header carries the app's current language from LocaleChangeReceiver, so the
            // article is requested in that language.
            extraHeaders.put("Accept-Language", LocaleChangeReceiver.getLanguage());

            webView.loadUrl(setupPageModel.getKbArticleUrl(), extraHeaders);
        } else {
            // Both are set to GONE so they take no space once the description replaces them.
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            ArloTextView arloTextView = (ArloTextView) mainContentView.findViewById(R.id.setup_help_description);
            arloTextView.setVisibility(View.VISIBLE);
        }
        setMainContentView(mainContentView);
        return view;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the bar keeps its layout space and the page does not
     * shift while loading toggles.
     */
    void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
    }
}
