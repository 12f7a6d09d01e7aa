/*
 * Shows a live stream from the camera chosen earlier in the setup flow, with a signal-quality
 * label and bar, so the user can place the camera. onStart registers for session-replacement
 * callbacks, starts the positioning stream and binds it to the video view, and onStop undoes all
 * three. While resumed, getSignalQuality sends one request, and every reply or failure posts the
 * next one REQUEST_LOOP ms later on mHandler; onPause drops the listener for the request in flight
 * and clears the handler. updateSignalQuality turns each value into a label, using the camera's
 * position-mode ranges, and into a gradient bar whose width is that value as a percent.
 */
package com.torvilor.android.setupnew.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;
import com.torvilor.android.stream.IjkStreamSession;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.widget.PixelUtil;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupCameraPositionFragment extends SetupSimpleFragment implements StreamUtils.OnStreamSessionReplacedListener {
    public final static String TAG = SetupCameraPositionFragment.class.getName();

    /**
     * Delay in milliseconds between one signal-quality reply or failure and the next request,
     * applied through mHandler.postDelayed.
     */
    private final static int REQUEST_LOOP = 5000;
    //defines a time timeout for restarting a stream
    private static final int STREAM_RESTART_TIMEOUT_SECONDS = 5;

    /**
     * Runs the polling runnable; onPause calls removeCallbacksAndMessages(null) on it, which drops
     * every pending poll at once.
     */
    Handler mHandler = new Handler();
    /**
     * Kept in a field so removeCallbacks can target the same instance before it is posted again,
     * which keeps two poll chains from running side by side.
     */
    Runnable mGetSignalQualityRunnable = () -> getSignalQuality();

    /**
     * Null when the selected id matches no camera; then no video view is built and the stream and
     * polling are skipped.
     */
    CameraInfo mCameraInfo;

    private ImageView mIvProgress;
    private TextView mTvSignalStrength;
    private TextView mPositioningDescription;
    private TextView mLearnMore;
    private VideoViewLayout mVideoViewLayout;
    private IjkStreamSession mSession;

    /**
     * Id of the signal-quality request in flight; set to null on reply or failure and passed to
     * SseUtils.removeBSListener in onPause.
     */
    String qualityTransId;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.fragment_setup_camera_position, null);
        ImageView ivBg = layout.findViewById(R.id.setup_camera_position_image_background);
        mIvProgress = layout.findViewById(R.id.setup_camera_position_image_progress);
        mTvSignalStrength = layout.findViewById(R.id.setup_camera_position_text_signal);
        mTvSignalStrength.setTypeface(AppTypeface.BOLD);
        mPositioningDescription = layout.findViewById(R.id.setup_camera_position_description);
        mLearnMore = layout.findViewById(R.id.setup_camera_position_learn_more);

        // The cast requires the fragment to run inside a CameraSetupFlow; any other flow throws
        // ClassCastException here.
        CameraSetupFlow flow = (CameraSetupFlow) (getSetupFlow());
        String cameraId = flow.getSelectedCameraDeviceId();
        mCameraInfo = DeviceUtils.getInstance().getCamera(cameraId);

        if (mCameraInfo != null) {
            BlockableScrollView scrollView = layout.findViewById(R.id.setup_camera_position_scrollview);
            mVideoViewLayout = new VideoViewLayout(getActivity(), mCameraInfo, true, false, true);
            mVideoViewLayout.setBlockableScrollView(scrollView);
            LinearLayout videoContainer = layout.findViewById(R.id.setup_camera_position_video_view_layout_container);
            videoContainer.addView(mVideoViewLayout);
            mVideoViewLayout.setId(mCameraInfo.getDeviceId());

            // Only this one model id gets the non-motion-detectable overlay; the description and
            // learn-more link are made visible only in this branch.
            if (mCameraInfo.getModelId().equals("VMC5040")) {
                mVideoViewLayout.showNonMotionDetectableArea();
                mPositioningDescription.setVisibility(View.VISIBLE);
                mLearnMore.setVisibility(View.VISIBLE);
                mLearnMore.setOnClickListener(v -> {
                    // The dialog is built only once DeviceSupport has initialized, because the
                    // support-article URL comes from its camera device description.
                    DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                        @Override
                        public void run() {
                            PopupWebSupportDialog.newInstance(null, DeviceSupport.getInstance()
                                    .getDeviceDescription(ProductType.cameras)
                                    .getKbArticleUrl("cameraPositioning"))
                                    .show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                        }
                    });
                });
            }
        }

        // Five dp in pixels; updateSignalQuality uses the same corner radius so the filled bar
        // lines up with this background track.
        int roundSize = PixelUtil.dpToPx(getActivity(), 5);
        // Progressbar background image.
        GradientDrawable drawableBg = new GradientDrawable();
        drawableBg.setColor(Color.parseColor("#DFE3E6"));
        drawableBg.setCornerRadius(roundSize);
        ivBg.setImageDrawable(drawableBg);

        // The inflated layout goes inside the base class's view, and that outer view is what gets
        // returned.
        setMainContentView(layout);
        return view;
    }

    @Override
    protected void onNextClick() {
        // Next moves on without looking at the current signal reading.
        setupFlow.getFlowHandler().onNext();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered before the stream starts so a replacement of the new session is not missed;
        // removed in onStop.
        StreamUtils.getInstance().addStreamSessionReplacedListener(this);

        if (mCameraInfo != null) {
            // Posted to the progress view so it runs after layout, when getWidth is measured; a
            // starting value of 1 draws a bar 1% wide until the first reply.
            mIvProgress.post(() -> updateSignalQuality(1));

            // The positioning session is allowed to restart, with a wait of
            // STREAM_RESTART_TIMEOUT_SECONDS, and is then bound to the video view.
            mSession = StreamUtils.getInstance().startPosition(mCameraInfo.getDeviceId());
            mSession.setRestartAllowed(true);
            mSession.setRestartTimeoutSeconds(STREAM_RESTART_TIMEOUT_SECONDS);

            mVideoViewLayout.bindPlayerSession(mSession);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCameraInfo != null) {
            // Sends the first request at once; later requests are scheduled only by the response
            // callbacks.
            getSignalQuality();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SseUtils.removeBSListener(qualityTransId);
        // Together with the line above this ends polling until onResume starts a new request.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();

        StreamUtils.getInstance().removeStreamSessionReplacedListener(this);

        if (mCameraInfo != null) {
            // Cleared before the stream stops so onStreamSessionReplaced ignores any replacement
            // reported from now on.
            mSession = null;
            StreamUtils.getInstance().stopPosition(mCameraInfo.getDeviceId());
            mVideoViewLayout.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if(mVideoViewLayout != null){
            mVideoViewLayout.resetWidth();
        }
    }

    /**
     * Each request reschedules itself from its callbacks, so polling runs as a chain paced by
     * replies rather than at a fixed rate.
     */
    private void getSignalQuality() {
        qualityTransId = HttpApi.getInstance().getSignalQuality(mCameraInfo, new IAsyncSSEResponseProcessor() {
            @Override
            public void onHttpSSEFailed(boolean transactionFailed, int httpError, String desc, String genericError) {
                // Routed through onHttpFinished(false, ...) so both kinds of failure clear the id
                // and reschedule the same way.
                onHttpFinished(false, 0, desc);
            }

            @Override
            public void parseJsonResponseObject(@NonNull JSONObject response) {
                // The request is done, so onPause must not try to remove its listener; a poll
                // already queued is removed before a new one is posted.
                qualityTransId = null;
                mHandler.removeCallbacks(mGetSignalQualityRunnable);

                // When paused, it returns before rescheduling, which ends the chain; onResume
                // starts it again.
                if (!isResumed()) {
                    return;
                }

                try {
                    // The string "new" maps to BS_ACTION.NEW and any other action goes through
                    // valueOf; an unknown name throws IllegalArgumentException, which the catch
                    // below handles.
                    HttpApi.BS_ACTION action = (response.getString("action").equals("new") ? HttpApi.BS_ACTION.NEW : HttpApi.BS_ACTION.valueOf(response.getString("action")));

                    if (action == HttpApi.BS_ACTION.getSignalQuality) {
                        String resourceName = response.getString("resource");
                        // Keeps the text after the first slash, e.g. "x/ID" becomes "ID"; with no
                        // slash indexOf gives -1 and the whole string is kept.
                        resourceName = resourceName.substring(resourceName.indexOf("/") + 1);

                        if (resourceName.equals(mCameraInfo.getDeviceId())) {
                            // A missing "properties" key makes getJSONObject throw, so that case
                            // ends in the catch block.
                            JSONObject props = response.getJSONObject("properties");
                            if (props != null) {
                                // optInt gives 0 when signalQuality is absent, which draws an
                                // empty bar.
                                int signalQuality = props.optInt("signalQuality");
                                Activity activity = getActivity();
                                if (activity != null) {
                                    // runOnUiThread moves the view update onto the main thread;
                                    // there is no update when the fragment is detached and
                                    // getActivity returns null.
                                    activity.runOnUiThread(() -> updateSignalQuality(signalQuality));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Parsing failed", e);
                    try {
                        // The dialog shows the raw response indented by 2; toString(2) can throw
                        // JSONException, hence the inner try.
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getString(android.R.string.dialog_alert_title), getString(R.string.error_operation_failed) +
                                "\n" + getString(R.string.error_sse_response) +
                                response.toString(2));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Reached after a good reply and after a parse error alike, so one bad message
                // does not stop polling.
                mHandler.postDelayed(mGetSignalQualityRunnable, REQUEST_LOOP);
            }

            @Override
            public void parseJsonResponseArray(@NonNull JSONArray response) {

            }

            @Override
            public void onHttpFinished(boolean success, int returnCode, String error) {
                // Only failures are handled here; successful replies reschedule in
                // parseJsonResponseObject.
                if (!success) {
                    qualityTransId = null;
                    mHandler.removeCallbacks(mGetSignalQualityRunnable);
                    if (isResumed()) {
                        mHandler.postDelayed(mGetSignalQualityRunnable, REQUEST_LOOP);
                    }
                }
            }
        });
    }

    final void updateSignalQuality(int signalQuality) {
        // Negative values are clamped to 0 so the bar width below is never negative.
        if (signalQuality < 0)
            signalQuality = 0;

        if (mCameraInfo != null) {
            DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();
            if (deviceCapabilities != null) {
                DeviceCapabilities.PositionMode positionMode = deviceCapabilities.getPositionMode();
                if (positionMode != null) {
                    // detectMode picks the range that holds the value, and its units string picks
                    // the label; units other than the three named give the poor label, and with no
                    // camera, capabilities, mode or range the label is left as it was.
                    DeviceCapabilities.RangeHolder modeHolder = positionMode.detectMode(signalQuality);
                    if (modeHolder != null) {
                        switch (modeHolder.getUnits()) {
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

        // The bar is 5 dp high with the same 5 dp corner radius as the background track.
        int height = PixelUtil.dpToPx(getActivity(), 5);
        int fullWidth = mIvProgress.getWidth();
        int roundSize = PixelUtil.dpToPx(getActivity(), 5);

        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        Color.parseColor("#F04848"),
                        Color.parseColor("#FAA402"),
                        Color.parseColor("#00AA4F")});
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(roundSize);
        // E.g. a quality of 60 on a 400 px wide view gives 240 px; before layout getWidth is 0, so
        // the bar is 0 px.
        int progressWidth = (int) (signalQuality / 100f * fullWidth);
        // setSize gives the ImageView the drawable's intrinsic size and setBounds sets the area it
        // draws; both use the computed width.
        drawable.setSize(progressWidth, height);
        drawable.setBounds(0, 0, progressWidth, height);

        mIvProgress.setImageDrawable(drawable);
    }

    @Override
    public void onStreamSessionReplaced(String deviceId, BasePlayerSession oldSession, BasePlayerSession newSession) {
        // Reacts only when the session being replaced is the one this fragment holds; mSession is
        // null after onStop.
        if (mSession == null || !mSession.equals(oldSession)) {
            return;
        }

        // A replacement that is not an IjkStreamSession is ignored and the old session stays
        // bound.
        if (newSession instanceof IjkStreamSession) {
            mSession = (IjkStreamSession) newSession;

            mVideoViewLayout.bindPlayerSession(mSession);
        }
    }
}
