/*
 * Hosts a web page of offers inside a drawer, sends links that leave that page to an external
 * viewer, and reports close taps and scroll state to its host activity. onAttach casts the
 * activity to OnDrawerActionListener, the listener every handler here calls. onCreateView builds
 * the page URL from the shared base URL plus the offer_uri resource, loads it with JavaScript on,
 * and routes any other URL to an ACTION_VIEW intent. A runnable posted after layout wires the
 * close text view and enlarges its touch area. A touch listener on the web view pauses drawer
 * scrolling while the page is being touched.
 */
package com.torvilor.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.utils.AppSingleton;

/**
 * Drawer fragment showing the offers page in a web view.
 */
public class OfferDrawerFragment extends ArloFragment {
    public static final String TAG = OfferDrawerFragment.class.getName();

    /**
     * The host activity must implement this; onAttach enforces it by casting.
     */
    public interface OnDrawerActionListener {

        public void setDrawerScrollingEnabled(boolean enabled);

        public void onDrawerCloseClicked();
    }

    WebView webView;

    String sUrl;

    /**
     * Set in onAttach and read by the click and touch handlers, whose null checks cover events
     * arriving without a listener.
     */
    OnDrawerActionListener mListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned root.
        View root = inflater.inflate(R.layout.offer_drawer_layout, null, false);

        sUrl = AppSingleton.getInstance().getVuezoneUrl() + getString(R.string.offer_uri);

        // String.replace drops every "/hmsweb" occurrence, e.g. a base ending in "/hmsweb" plus
        // the offer path gives that path without the segment.
        if (sUrl.contains("/hmsweb")) {
            sUrl = sUrl.replace("/hmsweb", "");
        }

        webView = root.findViewById(R.id.webview_offers_drawer);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Whole-string comparison, so a redirect or a query variant of the offer URL
                // counts as external.
                if (sUrl.equals(url)) {
                    return false; //when this page was loaded, do not stop the loading
                }

                // otherwise launch the external url
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });

        webView.loadUrl(sUrl);

        // Posted so it runs after the first layout, when getHitRect returns real bounds; getView()
        // is null if the view was already destroyed.
        root.post(new Runnable() {
            @Override
            public void run() {
                // increase the touching area for the close button
                View view = getView();
                if (view == null) {
                    return;
                }
                Rect touchDelegateArea = new Rect();
                TextView textViewCloseBottom = view.findViewById(R.id.textview_close_offers_drawer_bottom);
                textViewCloseBottom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onDrawerCloseClicked();
                        }
                    }
                });
                // The hit rect is in the parent's coordinates, which is what a TouchDelegate set
                // on that parent expects.
                textViewCloseBottom.getHitRect(touchDelegateArea);

                // Grows the area by 40dp on each side horizontally and 20dp vertically; at 2 px
                // per dp a 100x40 px rect becomes 260x120 px.
                int additionX = AppSingleton.getInstance().getPixelsForDp(40);
                int additionY = AppSingleton.getInstance().getPixelsForDp(20);
                touchDelegateArea.left -= additionX;
                touchDelegateArea.right += additionX;
                touchDelegateArea.top -= additionY;
                touchDelegateArea.bottom += additionY;
                TouchDelegate touchDelegate = new TouchDelegate(touchDelegateArea, textViewCloseBottom);

                // A view holds one TouchDelegate, so this replaces any delegate the parent already
                // had.
                if (View.class.isInstance(textViewCloseBottom.getParent())) {
                    ((View) textViewCloseBottom.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getActionMasked strips the pointer index, so ACTION_POINTER_DOWN matches for any
                // extra finger.
                int action = event.getActionMasked();
                if (mListener != null) {
                    // Down, move, scroll or an extra finger stop drawer scrolling so the page
                    // scrolls instead; up, cancel and other actions turn it back on.
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_SCROLL || action == MotionEvent.ACTION_POINTER_DOWN) {
                        mListener.setDrawerScrollingEnabled(false);
                    } else {
                        mListener.setDrawerScrollingEnabled(true);
                    }
                }
                // Returning false leaves the event for the web view to handle as usual.
                return false;
            }
        });

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time with a ClassCastException when the activity lacks the
            // listener.
            mListener = (OnDrawerActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrawerButtonPressedListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // removeAllViews clears every child of the container, not only this fragment's root.
        if (getView() != null) {
            ViewGroup parentViewGroup = (ViewGroup) getView().getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

}
