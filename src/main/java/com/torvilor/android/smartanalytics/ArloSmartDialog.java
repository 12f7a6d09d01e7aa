/*
 * Shows a dialog asking the user to confirm or correct which object a recording's smart analysis
 * detected, and sends the chosen category as feedback. newInstance packs the recording into the
 * fragment arguments. onCreate reads it back and starts a background download of the thumbnail,
 * which is drawn with the smart region and shown when ready. onCreateView shows only the button
 * for the detected object plus Other, and pressing Other swaps in the answers allowed for the
 * recording's trigger type and enlarges the dialog. An answer click disables the buttons and
 * starts the feedback request, whose result either dismisses the dialog or re-enables them, and
 * dismissing cancels any task still pending.
 */
package com.torvilor.android.smartanalytics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.collections.SetsKt;

/**
 * Serves as the click listener for the close icon and every answer button; onClick dispatches on
 * the view id.
 */
public class ArloSmartDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "ArloSmartDialog";

    private ImageView mImageClose;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private ArloTextView mTextView;
    private ArloButton mButtonPerson;
    private ArloButton mButtonAnimal;
    private ArloButton mButtonVehicle;
    private ArloButton mButtonPackage;
    private ArloButton mButtonSmokeCO;
    private ArloButton mButtonAllOtherMotion;
    private ArloButton mButtonAllOtherAudio;
    private ArloButton mButtonOther;
    /**
     * Set to null once the download finishes, so onDismiss only cancels a task that is still in
     * flight.
     */
    private AsyncTask<Void, Void, Bitmap> mBitmapLoadingTask;
    /**
     * Handle returned by sendVAFeedback, kept so onDismiss can cancel a pending request.
     */
    private AsyncTask mFeedbackTask;
    private DayRecordingItem mRecordingItem;
    /**
     * Fraction of the display height given to the dialog; raised from 0.7 to 0.85 once the full
     * answer list is shown.
     */
    private float mHeightFactor = 0.7f;
    /**
     * Holds a thumbnail that finished downloading before onCreateView ran; onCreateView then shows
     * it instead of the progress bar.
     */
    private Bitmap mBitmap;

    /**
     * Uses the same argument key that onCreate looks for, so the two must change together.
     */
    public static ArloSmartDialog newInstance(DayRecordingItem recordingItem) {
        Bundle args = new Bundle(1);
        args.putSerializable("com.torvilor.android.DAY_RECORDING_ITEM", recordingItem);
        ArloSmartDialog fragment = new ArloSmartDialog();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Optional extra listener that hears every feedback result before the dialog reacts to it.
     */
    private IAsyncResponseProcessor mAsyncResponseProcessor;

    public void setCustomAsyncResponseProcessor(IAsyncResponseProcessor processor) {
        mAsyncResponseProcessor = processor;
    }

    /**
     * Passed to sendVAFeedback. It forwards the result to the custom processor first, then
     * dismisses on success. On failure it re-enables the eight buttons that sendFeedback disabled
     * and shows an error toast.
     */
    private IAsyncResponseProcessor mResponseProcessor = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int statusCode, String responseData) {
            if (mAsyncResponseProcessor != null) {
                mAsyncResponseProcessor.onHttpFinished(success, statusCode, responseData);
            }
            if (success) {
                ArloSmartDialog.this.dismiss();
            } else {
                mButtonPerson.setEnabled(true);
                mButtonAnimal.setEnabled(true);
                mButtonVehicle.setEnabled(true);
                mButtonPackage.setEnabled(true);
                mButtonSmokeCO.setEnabled(true);
                mButtonAllOtherMotion.setEnabled(true);
                mButtonAllOtherAudio.setEnabled(true);
                mButtonOther.setEnabled(true);
                Toast.makeText(ArloSmartDialog.this.getActivity(), ArloSmartDialog.this.getString(R.string.error_operation_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a recording, or without a detected object below, there is nothing to ask, so the
        // dialog closes and no download starts.
        if (getArguments() == null || !getArguments().containsKey("com.torvilor.android.DAY_RECORDING_ITEM")) {
            dismiss();
            return;
        }

        mRecordingItem = (DayRecordingItem) getArguments().getSerializable("com.torvilor.android.DAY_RECORDING_ITEM");

        if (mRecordingItem == null || mRecordingItem.getSmartObject() == null) {
            dismiss();
            return;
        }

        // Records a view event named VAQuestion; onClick sends the answer events under the same
        // name.
        AppSingleton.getInstance().sendViewGA("VAQuestion");

        // Runs on the thread pool executor, so the download does not wait behind other AsyncTasks
        // on the default serial executor.
        mBitmapLoadingTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try {
                    // Downloads the presigned thumbnail and has drawRegion overlay the smart
                    // region on the decoded image. Any IOException yields null, which leaves the
                    // image invisible and hides the progress bar.
                    URL thumbnailUrl = new URL(mRecordingItem.getPresignedThumbnailUrl());
                    conn = (HttpURLConnection) thumbnailUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    try {
                        return ArloSmartThumbnailProcessor.getInstance().drawRegion(
                                mRecordingItem.getSmartRegion(), BitmapFactory.decodeStream(is), false, getActivity()
                        );
                    } finally {
                        // Closing the stream here and disconnecting in the outer finally release
                        // the connection on both the success and the failure path.
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the main thread. The task may finish before or after onCreateView, so
                // the bitmap is either shown directly or parked in mBitmap.
                if (bitmap != null) {
                    if (mImageView != null) {
                        mImageView.setImageBitmap(bitmap);
                        mImageView.setVisibility(View.VISIBLE);
                        updateDialogHeight();
                    } else {
                        // ImageView not yet inflated, save bitmap for later
                        mBitmap = bitmap;
                    }
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                // Clearing the reference stops onDismiss from cancelling a task that has already
                // completed.
                mBitmapLoadingTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent; the window size is set separately by updateDialogHeight.
        View view = inflater.inflate(R.layout.arlo_smart_dialog, null, false);

        // Matches the early exit in onCreate: the fields stay null and no listeners are wired,
        // since the dialog is already being dismissed.
        if (mRecordingItem == null || mRecordingItem.getSmartObject() == null) {
            return view;
        }

        mImageView = (ImageView) view.findViewById(R.id.arlo_smart_dialog_imageview);
        mImageClose = (ImageView) view.findViewById(R.id.arlo_smart_dialog_image_close);
        mImageClose.setOnClickListener(this);
        // The thumbnail view is flagged through markViewAsSensitive before it can show a recording
        // frame.
        AppseeUtils.markViewAsSensitive(mImageView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.arlo_smart_dialog_progressbar);
        // mBitmap is non-null only when the download beat view creation; otherwise the progress
        // bar shows until onPostExecute runs.
        if (mBitmap == null) {
            mImageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mImageView.setImageBitmap(mBitmap);
            mImageView.setVisibility(View.VISIBLE);
        }

        mTextView = (ArloTextView) view.findViewById(R.id.arlo_smart_dialog_text);

        // Every answer button starts hidden except Other; the switch below reveals the one
        // matching the detected object.
        mButtonPerson = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_see_person);
        mButtonPerson.setVisibility(View.GONE);
        mButtonPerson.setOnClickListener(this);

        mButtonAnimal = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_see_animal);
        mButtonAnimal.setVisibility(View.GONE);
        mButtonAnimal.setOnClickListener(this);

        mButtonVehicle = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_see_vehicle);
        mButtonVehicle.setVisibility(View.GONE);
        mButtonVehicle.setOnClickListener(this);

        mButtonPackage = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_see_package);
        mButtonPackage.setVisibility(View.GONE);
        mButtonPackage.setOnClickListener(this);

        mButtonSmokeCO = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_see_smoke_co);
        mButtonSmokeCO.setVisibility(View.GONE);
        mButtonSmokeCO.setOnClickListener(this);

        mButtonAllOtherMotion = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_all_other_motion);
        mButtonAllOtherMotion.setVisibility(View.GONE);
        mButtonAllOtherMotion.setOnClickListener(this);

        mButtonAllOtherAudio = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_other_audio);
        mButtonAllOtherAudio.setVisibility(View.GONE);
        mButtonAllOtherAudio.setOnClickListener(this);

        mButtonOther = (ArloButton) view.findViewById(R.id.arlo_smart_dialog_button_other);
        mButtonOther.setVisibility(View.VISIBLE);
        mButtonOther.setOnClickListener(this);

       // Example: a smart object of vehicle sets the prompt with the Vehicle label and shows only
       // the Vehicle and Other buttons. A value not listed here leaves the layout's prompt text
       // and only Other visible.
       switch (mRecordingItem.getSmartObject()) {
            case animal:
                mTextView.setText(getString(R.string.cam_dialog_info_what_do_you_see, getString(R.string.Animal)));
                mButtonAnimal.setVisibility(View.VISIBLE);
                break;

            case person:
                mTextView.setText(getString(R.string.cam_dialog_info_what_do_you_see, getString(R.string.Person)));
                mButtonPerson.setVisibility(View.VISIBLE);
                break;

            case vehicle:
                mTextView.setText(getString(R.string.cam_dialog_info_what_do_you_see, getString(R.string.Vehicle)));
                mButtonVehicle.setVisibility(View.VISIBLE);
                break;

            case smokeAlarm:
                mTextView.setText(getString(R.string.cam_dialog_info_what_do_you_see, getString(R.string.smart_settings_label_smoke_co_alarm)));
                mButtonSmokeCO.setVisibility(View.VISIBLE);
                break;

            case packages:
                mTextView.setText(getString(R.string.cam_dialog_info_what_do_you_see, getString(R.string.cw_package)));
                mButtonPackage.setVisibility(View.VISIBLE);
                break;
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            // requestFeature throws if content was already added, so a failure is only logged and
            // the dialog is returned as is.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }
        return dialog;
    }

    @Override
    public void onResume() {
        // The dialog and its window exist by the time the fragment resumes, so the size computed
        // from mHeightFactor is applied here.
        updateDialogHeight();
        super.onResume();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Cancelling the download keeps its onPostExecute from running after the dialog has
        // closed; a pending feedback request is cancelled the same way.
        if(mBitmapLoadingTask != null) {
            mBitmapLoadingTask.cancel(true);
            mBitmapLoadingTask = null;
        }

        if(mFeedbackTask != null) {
            mFeedbackTask.cancel(true);
            mFeedbackTask = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Each answer button logs an answer event and sends the matching category, while Other
        // expands the choice list instead of sending anything.
        switch (view.getId()) {
            case R.id.arlo_smart_dialog_button_see_person:
                AppSingleton.getInstance().sendEventGA("VAQuestion", "VAAnswer", "Person");
                sendFeedback(CameraInfo.ANALYTICS_OBJECT.person);
                break;
            case R.id.arlo_smart_dialog_button_see_animal:
                AppSingleton.getInstance().sendEventGA("VAQuestion", "VAAnswer", "Animal");
                sendFeedback(CameraInfo.ANALYTICS_OBJECT.animal);
                break;
            case R.id.arlo_smart_dialog_button_see_vehicle:
                AppSingleton.getInstance().sendEventGA("VAQuestion", "VAAnswer", "Vehicle");
                sendFeedback(CameraInfo.ANALYTICS_OBJECT.vehicle);
                break;
            case R.id.arlo_smart_dialog_button_see_package:
                AppSingleton.getInstance().sendEventGA("VAQuestion", "VAAnswer", "Package");
                sendFeedback(CameraInfo.ANALYTICS_OBJECT.packages);
                break;
            case R.id.arlo_smart_dialog_button_see_smoke_co:
                AppSingleton.getInstance().sendEventGA("VAQuestion", "VAAnswer", "smokeCOAlarm");
                sendFeedback(CameraInfo.ANALYTICS_OBJECT.smokeAlarm);
                break;
            case R.id.arlo_smart_dialog_button_all_other_motion:
                AppSingleton.getInstance().sendEventGA("VAQuestion", "VAAnswer", "otherVideo");
                sendFeedback(CameraInfo.ANALYTICS_OBJECT.otherMotion);
                break;
            case R.id.arlo_smart_dialog_button_other_audio:
                AppSingleton.getInstance().sendEventGA("VAQuestion", "VAAnswer", "otherAudio");
                sendFeedback(CameraInfo.ANALYTICS_OBJECT.otherAudio);
                break;
            case R.id.arlo_smart_dialog_button_other:
                mTextView.setText(R.string.cam_dialog_info_please_choose);
                ArloButton[] buttons = new ArloButton[]{mButtonPerson, mButtonAnimal, mButtonPackage, mButtonVehicle,
                        mButtonAllOtherMotion, mButtonSmokeCO, mButtonAllOtherAudio};
                // Toggles visibility: a button shown for the detected object is hidden, and each
                // hidden one appears if the trigger type allows it. Example with a motion trigger
                // and a person detected: Person hides; Animal, Package, Vehicle and
                // all-other-motion appear; Smoke/CO and other-audio stay hidden.
                Stream.of(buttons).forEach(button -> {
                    boolean visible = button.getVisibility() == View.GONE &&
                            shouldDisplayButton(button, mRecordingItem);
                    button.setVisibility(visible ? View.VISIBLE : View.GONE);
                });
                // Other was visible, so it hides itself and the expansion can happen only once.
                mButtonOther.setVisibility(mButtonOther.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // The longer list needs more room: on a display 1920 px tall, the dialog height
                // goes from 1344 to 1632 px.
                mHeightFactor = 0.85f;
                updateDialogHeight();
                break;
            case R.id.arlo_smart_dialog_image_close:
                ArloSmartDialog.this.dismiss();
                break;
        }
    }

    /**
     * Motion recordings allow the five visual answers and sound recordings the two audio answers.
     * Any other trigger type allows every button.
     */
    private boolean shouldDisplayButton(ArloButton button, DayRecordingItem recordingItem) {
        switch (recordingItem.getTriggerType()) {
            case motion:
                return SetsKt.setOf(
                        mButtonPerson, mButtonAnimal, mButtonPackage, mButtonVehicle, mButtonAllOtherMotion
                ).contains(button);

            case sound:
                return SetsKt.setOf(mButtonSmokeCO, mButtonAllOtherAudio).contains(button);

            default:
                return true;
        }
    }

    /**
     * Example: on a 1080 x 1920 display the window is set to 993 x 1344 px, that is 92% of the
     * width (truncated) and mHeightFactor of the height. It is centred and given a transparent
     * window background.
     */
    private void updateDialogHeight() {
        Window window = getDialog().getWindow();
        if(window != null) {
            WindowManager wm = window.getWindowManager();
            if (wm != null) {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                window.setLayout((int) (size.x * 0.92), (int) (size.y * mHeightFactor));
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /**
     * Disabling every button first stops a second answer while the request is pending;
     * mResponseProcessor re-enables them only if the request fails.
     */
    private void sendFeedback(CameraInfo.ANALYTICS_OBJECT category) {
        mButtonPerson.setEnabled(false);
        mButtonAnimal.setEnabled(false);
        mButtonVehicle.setEnabled(false);
        mButtonPackage.setEnabled(false);
        mButtonSmokeCO.setEnabled(false);
        mButtonAllOtherMotion.setEnabled(false);
        mButtonAllOtherAudio.setEnabled(false);
        mButtonOther.setEnabled(false);
        mFeedbackTask = HttpApi.getInstance().sendVAFeedback(mRecordingItem, category, mResponseProcessor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the size from the new display dimensions, for example after a rotation swaps
        // width and height.
        updateDialogHeight();
    }
}
