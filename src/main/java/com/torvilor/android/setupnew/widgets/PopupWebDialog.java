/*
 * Dialog fragment on the platform DialogFragment that loads a URL into an embedded WebView under
 * an optional title. newInstance puts the title and URL into the arguments and onCreate reads
 * them. onCreateView then wires the views, starts the load with an Accept-Language header and
 * shows a progress bar while a page loads. The back image steps back through the WebView's history
 * and dismisses the dialog only when there is nothing left to go back to.
 */
package com.torvilor.android.setupnew.widgets;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.widget.ArloTextView;

import java.util.HashMap;

public class PopupWebDialog extends DialogFragment {

    private static final String TITLE = PopupWebDialog.class.getSimpleName() + ".TITLE";
    private static final String URL = PopupWebDialog.class.getSimpleName() + ".URL";

    private ArloTextView mTitleTextView;
    private String mUrl;
    private String mTitle;
    private ProgressBar mProgressBar;
    private WebView mWebView;

    public static PopupWebDialog newInstance(@Nullable String title, @NonNull String url) {
        PopupWebDialog dialogFragment = new PopupWebDialog();
        Bundle args = new Bundle(2);
        args.putString(URL, url);
        args.putString(TITLE, title);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        this.mTitle = getArguments().getString(TITLE);
        this.mUrl = getArguments().getString(URL);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_popup_web_dialog, null);
        mWebView = (WebView) view.findViewById(R.id.setup_popup_web_webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.setup_popup_web_progressbar);
        mTitleTextView = (ArloTextView) view.findViewById(R.id.setup_text_title);
        view.findViewById(R.id.setup_image_back).setOnClickListener(v -> onBackPressed());

        if (mTitle != null) {
            mTitleTextView.setText(mTitle);
            mTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }

        //Tint progress bar
        Drawable progressDrawable = mProgressBar.getIndeterminateDrawable().mutate();
        progressDrawable.setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.arlo_green),
                PorterDuff.Mode.SRC_IN);
        // The indeterminate drawable is mutated before tinting so its green filter stays on this
        // bar and does not reach other views sharing that drawable's state.
        mProgressBar.setProgressDrawable(progressDrawable);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The client turns the progress bar on at each page start and off at each finish,
        // including pages reached through links or goBack.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //Called when the page starts loading.
                onLoading(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //This method is called when the loading of the page has finished.
                onLoading(false);
            }
        });

        // The header carries the language from LocaleChangeReceiver.getLanguage() and goes only
        // with this first request, not with pages the user moves to afterward.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", LocaleChangeReceiver.getLanguage());
        mWebView.loadUrl(mUrl, headers);

        return view;
    }

    private void onLoading(boolean isLoading) {
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Reached only from the back image; it goes back one page while history exists, so several
     * taps may be needed before the dialog closes.
     */
    private void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            dismiss();
        }
    }
}
