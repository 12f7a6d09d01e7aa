/*
 * Uses the support-library DialogFragment, so it is shown through a support FragmentManager, and
 * otherwise works like PopupWebDialog. newInstance stores the title and URL in the arguments and
 * onCreate reads them back. onCreateView builds the title bar, a tinted progress bar and a WebView
 * whose client shows the bar only while a page loads. The back image walks back through the
 * WebView's history before dismissing.
 */
package com.torvilor.android.setupnew.widgets;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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

/**
 * Support fragment Dialog which loads a page without opening an external browser
 */
public class PopupWebSupportDialog extends DialogFragment {

    private static final String TITLE = PopupWebSupportDialog.class.getSimpleName() + ".TITLE";
    private static final String URL = PopupWebSupportDialog.class.getSimpleName() + ".URL";

    private ArloTextView mTitleTextView;
    private String mUrl;
    private String mTitle;
    private ProgressBar mProgressBar;
    private WebView mWebView;

    public static PopupWebSupportDialog newInstance(@Nullable String title, @NonNull String url) {
        PopupWebSupportDialog dialogFragment = new PopupWebSupportDialog();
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
        // Arguments exist only when the fragment is created through newInstance; otherwise
        // getArguments returns null and this line throws.
        this.mTitle = getArguments().getString(TITLE);
        this.mUrl = getArguments().getString(URL);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_popup_web_dialog, null);
        mWebView = view.findViewById(R.id.setup_popup_web_webview);
        mProgressBar = view.findViewById(R.id.setup_popup_web_progressbar);
        mTitleTextView = view.findViewById(R.id.setup_text_title);
        view.findViewById(R.id.setup_image_back).setOnClickListener(v -> onBackPressed());

        // A null title hides the title view rather than leaving an empty bar.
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
        // The indeterminate drawable is mutated before tinting so the green filter is not shared
        // with other views using the same drawable.
        mProgressBar.setProgressDrawable(progressDrawable);
        mWebView.getSettings().setJavaScriptEnabled(true);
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

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", LocaleChangeReceiver.getLanguage());
        // Accept-Language comes from LocaleChangeReceiver.getLanguage() and is sent only with this
        // first request, not with pages the user navigates to afterward.
        mWebView.loadUrl(mUrl, headers);

        return view;
    }

    private void onLoading(boolean isLoading) {
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tap goes back one page while the WebView has history, so the dialog closes only from
     * its first page.
     */
    private void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            dismiss();
        }
    }
}
