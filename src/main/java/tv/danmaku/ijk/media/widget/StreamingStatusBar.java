package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.StatusBitmapCreator;
import com.torvilor.android.widget.ArloTextView;

/**
 * Dedicated header view container for status information, with some specific methods to set view states
 */
public class StreamingStatusBar extends LinearLayout {

    private ArloTextView textActivity;
    private ImageView imageLocalMode;
    private ImageView image4K;
    private View layoutFeatures;

    private Bitmap bitmap4K;

    public StreamingStatusBar(Context context) {
        super(context);
        setup();
    }

    public StreamingStatusBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Both constructors inflate the same layout into this view. The lookups that follow depend on
     * the inflated ids, so inflation must come first.
     */
    private void setup() {
        inflate(getContext(), R.layout.player_header_bar_streaming_status_layout, this);

        textActivity = (ArloTextView) findViewById(R.id.streaming_status_textview_activity);
        imageLocalMode = (ImageView) findViewById(R.id.streaming_status_imageview_local_mode);
        image4K = (ImageView) findViewById(R.id.streaming_status_imageview_resolution);
        layoutFeatures = findViewById(R.id.streaming_status_features_layout);
    }

    /**
     * The 4K badge bitmap is built on first use, then reused by later calls.
     */
    private Bitmap get4KBitmap() {
        if (bitmap4K == null) {
            bitmap4K = StatusBitmapCreator.create4K(getContext());
        }
        return bitmap4K;
    }

    /**
     * Sets activity text
     * @param text activity text
     */
    public void setActivityText(CharSequence text) {
        textActivity.setText(text);
    }

    /**
     * Sets local mode state
     * @param enabled every appearance state of local mode controller is tied to features visibility
     */
    public void setLocalModeVisibleWhenFeaturesAreVisible(boolean enabled) {
        // GONE rather than INVISIBLE, so a hidden icon takes no room in the row.
        imageLocalMode.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Shows 4K image if needed
     * @param visible if feature set should be visible
     */
    public void set4KVisibleWhenFeaturesAreVisible(boolean visible) {
        // The bitmap is requested only when the badge is shown, so a never-shown badge never
        // builds it.
        if (visible) {
            image4K.setImageBitmap(get4KBitmap());
        }
        image4K.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets 4K state
     * @param dimmed when dimmed, image has some alpha value
     */
    public void set4KDimmed(boolean dimmed) {
        // Dimmed means 40% opacity; undimmed restores full opacity.
        image4K.setAlpha(dimmed ? 0.4f : 1.0f);
    }

    /**
     * Sets features layout visibility
     * @param visible if the features layout should be visible
     */
    public void setFeaturesVisible(boolean visible) {
        layoutFeatures.setVisibility(visible ? VISIBLE : GONE);
    }
}
