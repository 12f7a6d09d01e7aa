/*
 * Card container with 10 dp rounded corners and 4 dp elevation that wraps the subclass's view from
 * createView in a FrameLayout. The frame gets 20 dp padding on every side unless hasMargins
 * returns false. Both hooks run from this class's constructor, before any subclass field
 * initializers, so they cannot rely on subclass fields.
 */
package com.torvilor.android.widget.card;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.torvilor.android.widget.PixelUtil;

public abstract class DeviceCardWidget extends CardView {

    private static final int CORNER_RADIUS_DP = 10;
    private static final int ELEVATION_DP = 4;
    private static final int MARGIN_DP = 20;

    public DeviceCardWidget(Context context) {
        super(context);
        setup();
    }

    public DeviceCardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public DeviceCardWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {

        // setClipToOutline exists only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setClipToOutline(false);
        }

        setRadius(PixelUtil.dpToPx(getContext(), CORNER_RADIUS_DP));
        setCardElevation(PixelUtil.dpToPx(getContext(), ELEVATION_DP));
        // Clipping is turned off here and on the frame, so the content can draw past the card's
        // and the frame's bounds.
        setClipChildren(false);

        FrameLayout frameLayout = new FrameLayout(getContext());
        int padding = PixelUtil.dpToPx(getContext(), hasMargins() ? MARGIN_DP : 0);
        frameLayout.setPadding(padding, padding, padding, padding);
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);

        View view = createView();
        frameLayout.addView(view);

        // The frame fills the card's width and takes the height of its content.
        addView(frameLayout, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    }

    /**
     * Called once, during construction, to supply the card's content.
     */
    protected abstract View createView();

    /**
     * Subclasses return false to get zero padding around their content.
     */
    protected boolean hasMargins() {
        return true;
    }
}
