/*
 * Shows one siren's name and state and lets the user toggle it. refresh reads the SirenInfo and
 * its parent base station to show an offline message, a getting-status message while not ready, or
 * the armed or disarmed button. When armed, it also shows the triggering camera's name if one is
 * known. A click reports the opposite of the last state seen by refresh. The small form has a
 * fixed height, and the big form fits a 16:9 area plus the inherited barHeight.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;

public class SirenWidget extends BaseDeviceWidget implements View.OnClickListener{

    /**
     * May be null, and then refresh leaves the inflated views untouched; setSirenInfo only stores
     * the value, so a refresh is needed to show it.
     */
    private SirenInfo mSirenInfo;

    private ArloTextView mTextName;
    private View mArmedView;
    private View mDisarmedView;
    private View mGettingStatusView;
    private TextView mTextGettingStatus;

    private View mButtonContainer;

    private LinearLayout mActionContainer;

    /**
     * Read once in setup from resources; used as the small form's height and returned by
     * getSmallWidgetHeight.
     */
    private int mSmallWidgetHeight;

    private View mTriggeredDefault;
    private View mTriggeredByCameraContainer;
    private ArloTextView mCameraName;

    /**
     * Cached by refresh from SirenInfo.isOn and used by onClick, so a click before any ready
     * refresh asks to turn the siren on.
     */
    private boolean isArmed = false;
    /**
     * Selects the sizing in getWidthForHeight and getHeightForWidth and the landscape layout in
     * onOrientationChanged.
     */
    private boolean isBigWidget = false;

    private View mBellImage;

    private OnSirenWidgetClickedListener mListener;


    public interface OnSirenWidgetClickedListener {
        /**
         * isTurningOn is the requested new state, the inverse of the cached isArmed.
         */
        void onSirenWidgetClicked(SirenInfo sirenInfo, boolean isTurningOn);
    }

    public SirenWidget(Context context) {
        super(context);
        setup(context);
    }

    public SirenWidget(Context context, SirenInfo sirenInfo) {
        super(context);
        mSirenInfo = sirenInfo;
        setup(context);
    }

    /**
     * Fields are assigned before setup because setup ends with refresh, which reads mSirenInfo.
     */
    public SirenWidget(Context context, SirenInfo sirenInfo, boolean isBigWidget) {
        super(context);
        mSirenInfo = sirenInfo;
        this.isBigWidget = isBigWidget;
        setup(context);
    }

    public void setSirenInfo(SirenInfo sirenInfo) {
        mSirenInfo = sirenInfo;
    }

    public void setOnSirenClickListener(OnSirenWidgetClickedListener listener) {
        mListener = listener;
    }

    private void setup(Context context) {

        mSmallWidgetHeight = getResources().getDimensionPixelSize(R.dimen.siren_widget_small_height);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.siren_widget_layout, this, true);

        mButtonContainer = findViewById(R.id.siren_button_container);
        // The button container is the only view wired to this click listener.
        mButtonContainer.setOnClickListener(this);

        mTextName = (ArloTextView) findViewById(R.id.text_siren_name);
        mTextName.setTypeface(AppTypeface.BOLD);
        mTextName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));

        mArmedView = findViewById(R.id.siren_armed_view);
        mDisarmedView = findViewById(R.id.siren_disarmed_view);
        mGettingStatusView = findViewById(R.id.siren_getting_status_view);
        mTextGettingStatus = (TextView) findViewById(R.id.textview_getting_status);

        mTriggeredDefault = findViewById(R.id.siren_widget_triggered_default);
        mTriggeredByCameraContainer = findViewById(R.id.siren_widget_triggered_by_camera);
        mCameraName = (ArloTextView) findViewById(R.id.siren_widget_camera_name);
        mCameraName.setTypeface(AppTypeface.BOLD);

        mBellImage = findViewById(R.id.image_siren_gray_bell);

        mActionContainer = (LinearLayout) findViewById(R.id.siren_action_container);

        refresh();
    }

    @Override
    public void refresh() {
        // Nothing updates without both a SirenInfo and a parent base station; an offline base
        // station takes precedence over the siren's own readiness.
        if(mSirenInfo != null && mSirenInfo.getParentBasestation()!= null) {
            // set name
            mTextName.setText(mSirenInfo.getDeviceName());

            if(mSirenInfo.getParentBasestation().getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.offline) {
                mButtonContainer.setVisibility(GONE);
                mGettingStatusView.setVisibility(VISIBLE);
                mTextGettingStatus.setText(getContext().getString(R.string.siren_widget_label_basestation_disconnected));
            } else if(mSirenInfo.isReady()) {
                mButtonContainer.setVisibility(VISIBLE);
                // While a request is loading, the button stays visible but ignores clicks.
                mButtonContainer.setClickable(!mSirenInfo.isLoading());
                mGettingStatusView.setVisibility(GONE);

                isArmed = mSirenInfo.isOn();

                if(isArmed) {
                    mArmedView.setVisibility(VISIBLE);
                    mDisarmedView.setVisibility(GONE);

                    // Trigger views are updated only while armed; when disarmed they keep whatever
                    // state they last had.
                    if(mSirenInfo.getTriggeredByCamera() != null) {
                        mTriggeredDefault.setVisibility(GONE);
                        mTriggeredByCameraContainer.setVisibility(VISIBLE);
                        mCameraName.setText(mSirenInfo.getTriggeredByCamera().getDeviceName());
                    } else {
                        mTriggeredByCameraContainer.setVisibility(GONE);
                        mTriggeredDefault.setVisibility(VISIBLE);
                    }

                } else {
                    mArmedView.setVisibility(GONE);
                    mDisarmedView.setVisibility(VISIBLE);
                }
            } else {
                mButtonContainer.setVisibility(GONE);
                mGettingStatusView.setVisibility(VISIBLE);
                mTextGettingStatus.setText(getContext().getString(R.string.status_label_getting_status));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the button container is handled, and both the analytics event and the callback need
        // a listener, so without one a click does nothing. For example, display order 3 gives the
        // label siren<3>.
        switch (view.getId()) {
            case R.id.siren_button_container:
                if (mListener != null) {

                    // analytics event
                    AppSingleton.getInstance().sendEventGA("Devices",
                            isArmed ? "Siren_off" : "Siren_on",
                            "siren<" + mSirenInfo.getDisplayOrder() + ">");

                    mListener.onSirenWidgetClicked(mSirenInfo, !isArmed);
                }
                break;
        }
    }

    @Override
    public void onOrientationChanged(int screenOrientation) {
        // Landscape with the big form centres the name, shows the bell, pads the widget by the
        // inherited widgetMargin and pads the action row by 20px on each side. Every other case
        // uses a start-aligned name, a hidden bell and no padding.
        if (isBigWidget && screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTextName.setGravity(Gravity.CENTER_HORIZONTAL);
            mBellImage.setVisibility(VISIBLE);
        } else {
            mTextName.setGravity(Gravity.START);
            mBellImage.setVisibility(GONE);
        }

        setGravity(Gravity.CENTER);

        if(isBigWidget && screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setPadding(widgetMargin, widgetMargin, widgetMargin, widgetMargin);
            mActionContainer.setPadding(20, 0,20, 0);
        } else {
            setPadding(0, 0, 0, 0);
            mActionContainer.setPadding(0, 0,0, 0);
        }
    }


    public SirenInfo getSirenInfo() {
        return mSirenInfo;
    }

    /**
     * Calls onResize only on an actual change, so repeated calls with the same value do nothing.
     */
    public void setBigWidget(boolean isBigWidget) {
        boolean isChanged = isBigWidget != this.isBigWidget;
        this.isBigWidget = isBigWidget;
        if(isChanged) {
            onResize();
        }
    }

    /**
     * The big form takes the width of the 16:9 area left after barHeight. With integer division,
     * height 300 and barHeight 48 give 252*16/9 = 448; the small form returns the fixed value -20.
     */
    @Override
    protected int getWidthForHeight(int height) {
        if(isBigWidget) {
            return (height - barHeight) * 16 / 9;
        }
        return -20;
    }

    /**
     * Matches the width rule: width 448 gives 448*9/16 = 252, plus barHeight 48 gives 300; the
     * small form uses the fixed resource height.
     */
    @Override
    protected int getHeightForWidth(int width) {

        if(isBigWidget) {
            return width * 9 / 16 + barHeight;
        }
        return mSmallWidgetHeight;
    }

    public int getSmallWidgetHeight() {
        return mSmallWidgetHeight;
    }
}
