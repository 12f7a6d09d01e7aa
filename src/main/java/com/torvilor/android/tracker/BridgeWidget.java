/*
 * Shows a bridge's name in a row inflated from the bridge_widget layout, with an options icon
 * whose taps go out as settings clicks. All three constructors end in the same setup. Height is a
 * fixed 80dp. Rotating to landscape adds a framed background and 6dp padding on every side.
 * Setting a BridgeInfo refreshes the name at once.
 */
package com.torvilor.android.tracker;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.PixelUtil;

public class BridgeWidget extends BaseDeviceWidget {

    private static final String TAG = BridgeWidget.class.getSimpleName();

    public static final int LANDSCAPE_PADDING_DP = 6;
    public static final int HEIGHT_DP = 80;

    private ImageView mStatusImageView;
    private ArloTextView mNameTextView;
    private ImageView mOptionsImageView;

    private BridgeInfo mBridgeInfo;

    public BridgeWidget(Context context) {
        super(context);
        setup();
    }

    public BridgeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BridgeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this widget and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.bridge_widget, this, true);

        mStatusImageView = (ImageView) findViewById(R.id.bridge_status_image_view);
        mNameTextView = (ArloTextView) findViewById(R.id.bridge_name_text_view);
        mNameTextView.setTypeface(OpenSans.SEMIBOLD);
        mOptionsImageView = (ImageView) findViewById(R.id.bridge_options_image_view);
        mOptionsImageView.setOnClickListener(v -> notifySettingsButtonClick());
    }

    @Override
    public void onOrientationChanged(int orientation){
        int padding = 0;
        // Landscape uses the dialog frame with 6dp padding on each side; any other orientation
        // uses a transparent background and zero padding.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
            padding = PixelUtil.dpToPx(getContext(), LANDSCAPE_PADDING_DP);
        } else {
            setBackgroundResource(android.R.color.transparent);
        }
        setPadding(padding, padding, padding, padding);
    }

    @Override
    protected int getWidthForHeight(int heightPx) {
        return -20;
    }

    @Override
    protected int getHeightForWidth(int widthPx) {
        // The height does not depend on the width passed in.
        return PixelUtil.dpToPx(getContext(), HEIGHT_DP);
    }

    public void setBridgeInfo(BridgeInfo bridgeInfo) {
        mBridgeInfo = bridgeInfo;
        refresh();
    }

    public BridgeInfo getBridgeInfo() {
        return mBridgeInfo;
    }

    @Override
    public void refresh() {
        // With no bridge set, the name text is left as it is.
        if (mBridgeInfo != null) {
            mNameTextView.setText(mBridgeInfo.getDeviceName());
        }
    }
}
