/*
 * Camera positioning settings screen: it shows a live positioning stream from the selected camera
 * and, when the camera's position-mode capability has options, a signal-quality bar that is
 * refreshed every five seconds. onCreateView looks the camera up by the id argument and adds the
 * video view. onStart starts the position stream and binds it, and onStop stops and releases it.
 * onResume starts polling through getSignalQuality, and each response or failure reschedules
 * mGetSignalQualityRunnable on mHandler. onPause removes the listener for qualityTransId and
 * clears pending callbacks, so polling runs only while the fragment is resumed.
 * updateSignalQuality maps a quality value to a label through the capability's ranges and draws a
 * gradient bar scaled to the progress view's width.
 */
package com.torvilor.android.settings;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;
import com.torvilor.android.stream.IjkStreamSession;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.widget.PixelUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class SettingsGen4CameraPositioningFragment extends SettingsBaseFragment {
    public static final String TAG = SettingsGen4CameraPositioningFragment.class.getCanonicalName();


    private LinearLayout mVideoContainer;
    private VideoViewLayout mVideoViewLayout;

    private View mSignalStrengthContainer;
    private ImageView mIvProgress;
    private TextView mTvSignalStrength;

    private TextView mPositioningDescription;
    private TextView mLearnMore;

    private IjkStreamSession mSession;

    CameraInfo mCameraInfo;

    @Override public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera_positioning, null, new SetupField[0]);
    }

    @Override public void setupHeader(View view) {
        View barView = view.findViewById(R.id.settings_bar_fragment_position_mode);
        if (barView == null)
            return;

        // A null third title leaves the bar with no right command.
        String[] titles = new String[] {getBackString(), getResourceString(R.string.system_device_settings_subtitle_camera_positioning), null};
        bar.setup(barView, titles, null, this);
    }

    @Override public void onTextCmdClick(String s) {
        // Only the back command is handled here; other commands are ignored.
        if (s.equals(getBackString())) {
            delayedFinish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mSignalStrengthContainer = view.findViewById(R.id.positioning_signal_strength_container);
        mIvProgress = (ImageView) view.findViewById(R.id.setup_camera_position_image_progress);
        mTvSignalStrength = (TextView) view.findViewById(R.id.setup_camera_position_text_signal);
        mTvSignalStrength.setTypeface(AppTypeface.BOLD);
        mPositioningDescription = (TextView) view.findViewById(R.id.setup_camera_position_description);
        mLearnMore = (TextView) view.findViewById(R.id.setup_camera_position_learn_more);

        AppSingleton.getInstance().sendViewGA("DeviceSettings_PositionMode");

        BlockableScrollView scrollView = (BlockableScrollView) view.findViewById(R.id.settings_position_mode_scrollview);

        //get the current selected camera
        String mDeviceId = getArguments().getString("com.torvilor.android.CAMERA_ID");
        // mCameraInfo stays null for an unknown id. The screen then shows no video and no signal
        // bar, and every lifecycle method skips its camera work.
        mCameraInfo = DeviceUtils.getInstance().getCamera(mDeviceId);
        if (mCameraInfo != null) {
            // the video container is a child of the scroll view
            mVideoContainer = (LinearLayout) scrollView.findViewById(R.id.positioning_video_view_layout_container);
            mVideoViewLayout = new VideoViewLayout(getActivity(), mCameraInfo, true, false, true);
            mVideoViewLayout.setBlockableScrollView(scrollView);
            mVideoContainer.addView(mVideoViewLayout);
            mVideoViewLayout.setId(mCameraInfo.getDeviceId());

            // Only this model shows the non-motion-detectable overlay, the description and the
            // learn-more link. The link waits for DeviceSupport to finish initializing before it
            // looks up the article URL and opens it in a popup.
            if (mCameraInfo.getModelId().equals("VMC5040")) {
                mVideoViewLayout.showNonMotionDetectableArea();
                mPositioningDescription.setVisibility(View.VISIBLE);
                mLearnMore.setVisibility(View.VISIBLE);
                mLearnMore.setOnClickListener(v -> DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                    @Override
                    public void run() {
                        PopupWebSupportDialog.newInstance(null, DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras).getKbArticleUrl("cameraPositioning")).show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                    }
                }));
            }
        }

        if (canGetSignalQuality()) {
            mSignalStrengthContainer.setVisibility(View.VISIBLE);

            // Draws a rounded grey track with a 5 dp radius; updateSignalQuality draws the
            // coloured bar over it with the same radius.
            int radiusPx = PixelUtil.dpToPx(getActivity(), 5);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#DFE3E6"));
            gradientDrawable.setCornerRadius(radiusPx);
            ImageView imageView = (ImageView) view.findViewById(R.id.setup_camera_position_image_background);
            imageView.setImageDrawable(gradientDrawable);
        } else {
            mSignalStrengthContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override public void onStart() {
        super.onStart();

        if (mCameraInfo != null) {
            if (canGetSignalQuality()) {
                // Posting delays the call until mIvProgress has been laid out. Before layout
                // getWidth returns 0 and the bar would be empty. A quality of 1 draws a 1% stub,
                // for example 3 px on a 300 px view.
                mIvProgress.post(() -> updateSignalQuality(1));
            }
            if (mCameraInfo.canPositionStream()) {
                // The returned session drives the player in the video view until onStop stops the
                // position stream.
                mSession = StreamUtils.getInstance().startPosition(mCameraInfo.getDeviceId());
                mVideoViewLayout.bindPlayerSession(mSession);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCameraInfo != null && canGetSignalQuality()) {
            getSignalQuality();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener for the pending transaction keeps late responses from arriving
        // after the fragment stops polling.
        SseUtils.removeBSListener(qualityTransId);

        if (mHandler != null) {
            // Clears any queued poll so polling does not resume while the fragment is paused.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mCameraInfo != null) {
            // The session reference is dropped before the stream is stopped and the player
            // released; onStart creates a new one.
            mSession = null;
            StreamUtils.getInstance().stopPosition(mCameraInfo.getDeviceId());
            mVideoViewLayout.release();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mVideoViewLayout != null) {
            // Recomputes the video width after a rotation.
            mVideoViewLayout.resetWidth();
        }

    }

    Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between the end of one signal-quality request and the start of the
     * next.
     */
    private static final int REQUEST_LOOP = 5000;
    private void getSignalQuality() {
        // The returned transaction id is stored so onPause can remove this request's listener.
        qualityTransId = HttpApi.getInstance().getSignalQuality(mCameraInfo, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                qualityTransId = null;
                // Clearing the queued runnable first ensures that at most one poll is scheduled at
                // a time.
                mHandler.removeCallbacks(mGetSignalQualityRunnable);

                // Returning here without rescheduling is what ends polling once the fragment is no
                // longer resumed.
                if (!isResumed()) {
                    return;
                }

                try {
                    String sAction = jsonObject.getString("action");
                    // "new" maps to NEW and other names go through valueOf. An unknown name throws
                    // IllegalArgumentException, which the catch below handles.
                    HttpApi.BS_ACTION action =  sAction.equals("new")? HttpApi.BS_ACTION.NEW: HttpApi.BS_ACTION.valueOf(jsonObject.getString("action"));

                    if (action == HttpApi.BS_ACTION.getSignalQuality) {
                        String reSource =  jsonObject.getString("resource");
                        // The resource has the form prefix, slash, camera id, so "cameras/ABC"
                        // yields "ABC". With no slash, indexOf returns -1 and the whole string is
                        // compared.
                        int nSlashIndex = reSource.indexOf("/");
                        String sCameraId = reSource.substring(nSlashIndex + 1);

                        if (sCameraId.equals(mCameraInfo.getDeviceId())) {
                            JSONObject properties = jsonObject.getJSONObject("properties");
                            if (properties != null) {
                                // optInt returns 0 when the key is missing, which shows an empty
                                // bar.
                                final int signalQuality = properties.optInt("signalQuality");

                                Activity activity = getActivity();
                                if (activity != null) {
                                    // The response callback may not run on the UI thread, so views
                                    // are updated through runOnUiThread. A detached fragment skips
                                    // the update, also when it is detached before the update runs.
                                    activity.runOnUiThread(() -> { if (getActivity() != null) updateSignalQuality(signalQuality); });
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any parse failure shows an error alert containing the response as JSON
                    // indented by two spaces. toString(2) declares JSONException, hence the inner
                    // catch.
                    Log.e(TAG, "Parsing failed", e);
                    try {
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getString(android.R.string.dialog_alert_title),
                                getString(R.string.error_operation_failed) + "\n" +
                                        jsonObject.toString(2));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Reached after a successful update, a response for another camera, or a parse
                // error, so polling continues in every case.
                mHandler.postDelayed(mGetSignalQualityRunnable, REQUEST_LOOP);
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {

            }

            @Override
            public void onHttpFinished(boolean success, int httpErrorOrResponseCode, String errStrOrResponse) {
                // Only failures are handled here; successful data comes through
                // parseJsonResponseObject, which reschedules on its own.
                if(!success) {
                    qualityTransId = null;
                    mHandler.removeCallbacks(mGetSignalQualityRunnable);
                    // Retries only while resumed, matching the check in parseJsonResponseObject.
                    if (isResumed()) {
                        mHandler.postDelayed(mGetSignalQualityRunnable, REQUEST_LOOP);
                    }
                }
            }

            @Override
            public void onHttpSSEFailed(boolean success, int httpErrorOrResponseCode, String errStrOrResponse,
                    String responseMethod) {
                // An event-stream failure is handled exactly like a failed HTTP request, including
                // the retry.
                onHttpFinished(false, httpErrorOrResponseCode, errStrOrResponse);
            }
        });
    }

    /**
     * Posted to mHandler for each poll, so removeCallbacks can cancel a queued poll by identity.
     */
    Runnable mGetSignalQualityRunnable = () -> getSignalQuality();

    /**
     * True only when the camera has capabilities whose position mode has options; any null link in
     * that chain gives false.
     */
    private boolean canGetSignalQuality() {
        if (mCameraInfo != null) {
            DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();
            if (deviceCapabilities != null) {
                DeviceCapabilities.PositionMode positionMode = deviceCapabilities.getPositionMode();
                if (positionMode != null && positionMode.hasOptions()) {
                    return true;
                }
            }
        }
        return false;
    }

    final void updateSignalQuality(int quality) {
        // Negative values are clamped to 0 so the bar width never goes below zero.
        if (quality < 0) {
            quality = 0;
        }

        //update signal strength
        if (mCameraInfo != null) {
            DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();
            if (deviceCapabilities != null) {
                DeviceCapabilities.PositionMode positionMode = deviceCapabilities.getPositionMode();
                if (positionMode != null) {
                    // detectMode picks the range containing quality, and the range's units name
                    // the label. A name not matched below shows poor, and a null range leaves the
                    // previous text.
                    DeviceCapabilities.RangeHolder rangeHolder = positionMode.detectMode(quality);
                    if (rangeHolder != null) {
                        String richButtonText = rangeHolder.getUnits();
                        switch (richButtonText) {
                            case "Strong":
                                mTvSignalStrength.setText(R.string.cw_strong);
                                break;
                            case "Good":
                                mTvSignalStrength.setText(R.string.cw_good);
                                break;
                            case "Weak":
                                mTvSignalStrength.setText(R.string.cw_weak);
                                break;
                            default:
                                mTvSignalStrength.setText(R.string.cw_poor);
                                break;
                        }
                    }
                }
            }
        }

        final int w = mIvProgress.getWidth();
        final int height = PixelUtil.dpToPx(getActivity(), 5);
        final int radius = PixelUtil.dpToPx(getActivity(), 5);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                Color.parseColor("#F04848"), Color.parseColor("#FAA402"), Color.parseColor("#00AA4F")
        });
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(radius);
        // Quality is read as a percentage of the view width, for example a 400 px view and quality
        // 65 give 260 px.
        int progress = (int) (w * (quality / 100.f));
        gradientDrawable.setSize(progress, height);
        gradientDrawable.setBounds(0, 0, progress, height);
        mIvProgress.setImageDrawable(gradientDrawable);
    }

    /**
     * Id of the signal-quality request in flight; it is null between requests and after a response
     * or failure.
     */
    String qualityTransId;


}
