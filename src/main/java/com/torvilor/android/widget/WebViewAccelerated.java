/*
 * Each of the three constructors sets a hardware layer type right after the WebView is built.
 * Whether the view is made from code or from a layout, it renders into an offscreen hardware
 * layer.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView drawn on a hardware layer, for smooth scrolling of the help articles.
 */
public class WebViewAccelerated extends WebView {

    public WebViewAccelerated(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public WebViewAccelerated(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public WebViewAccelerated(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
}
