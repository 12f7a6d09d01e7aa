/*
 * Row widget for a bridge device that inflates its own layout, shows the device name in bold, and
 * passes taps on the options icon to the base class's settings-click notification. Its height is a
 * fixed 80 dp whatever the width. setBridgeInfo stores the device info and calls refresh, which
 * copies the name into the text view.
 */
package com.torvilor.android.widget.bridge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.PixelUtil;

public class BridgeWidget extends BaseDeviceWidget {

    /**
     * Public so that other code can size rows to the same height that getHeightForWidth reports.
     */
    public static final int HEIGHT_DP = 80;

    private static final String TAG = BridgeWidget.class.getSimpleName();

    private BridgeInfo mBridgeInfo;

    private ImageView mStatusImageView;
    private ArloTextView mNameTextView;
    private ImageView mOptionsImageView;

    public BridgeWidget(Context context) {
        super(context);
        setup();
    }

    public BridgeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BridgeWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this widget, and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.bridge_widget, this, true);

        mStatusImageView = (ImageView) findViewById(R.id.bridge_status_image_view);
        mNameTextView = (ArloTextView) findViewById(R.id.bridge_name_text_view);
        mNameTextView.setTypeface(AppTypeface.BOLD);
        mOptionsImageView = (ImageView) findViewById(R.id.bridge_options_image_view);

        // The options icon is the only control here that raises the settings-click notification.
        mOptionsImageView.setOnClickListener(view -> BridgeWidget.this.notifySettingsButtonClick());

    }

    @Override
    protected int getHeightForWidth(int width) {
        // The width is ignored, so every row is the same height on a given display.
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

        // Before any info is set, refresh does nothing and the name view keeps whatever the layout
        // gives it.
        if (mBridgeInfo == null) {
            return;
        }

        mNameTextView.setText(mBridgeInfo.getDeviceName());

    }

    @Override
    protected int getWidthForHeight(int height) {
        return -20;
    }
}
