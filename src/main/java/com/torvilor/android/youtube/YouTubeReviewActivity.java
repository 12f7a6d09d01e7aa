/*
 * Review screen for sharing one recording to YouTube: it shows the thumbnail with an editable zone
 * preset to the whole frame, a range bar over the recording's duration, and name and description
 * fields. On creation it launches the Google account picker. A chosen account leads to a
 * background token request, and a user-recoverable auth error opens the consent screen, whose
 * result retries the request. The upload button is turned on only once a token was obtained and
 * the name is not blank; clicking it starts YouTubeUploadService with the recording, account,
 * token, texts and edit data, then finishes.
 */
package com.torvilor.android.youtube;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.torvilor.android.R;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.asyncbitmaps.ImageFetcher;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.videoeditor.EditData;
import com.torvilor.android.widget.RangeSeekBar;

import java.io.IOException;
import java.util.Arrays;

/**
 * Activity, that shows a video for review before upload.
 * It shows thumbnail, with ability to set activity area.
 * It shows range bar to choose the part of the video to upload.
 * It shows editable edittext for video name and short description field.
 */
public class YouTubeReviewActivity extends RequestPermissionsCompatActivity implements IActionClick, View.OnClickListener {
    private final String TAG = YouTubeReviewActivity.class.getSimpleName();

    /**
     * These request codes tell the account picker result apart from the authorization consent
     * result in onActivityResult.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 2;
    private static final int REQUEST_AUTHORIZATION = 1;

    private ThreeActionsBar mBar;
    private DayRecordingItem recordingItem;
    private EditText mETName;
    private EditText mETDescription;
    private SelectAreaImageView mImageViewThumbnail;
    private RangeSeekBar<Float> mRangeSeekBar;
    private View mProgressBar;
    private View mUploadButton;

    private String mChosenAccountName;
    private String mToken;
    /**
     * Built in onCreate with the YouTube scopes; the picker result sets its account, and it
     * supplies the token.
     */
    private GoogleAccountCredential credential;

    /**
     * Set from the token fetch result; until it is true, the name watcher leaves the upload button
     * alone.
     */
    private boolean isReadyForUpload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_share);

        View v = findViewById(R.id.three_actions_bar);
        mBar = new ThreeActionsBar();
        String[] actions = {getString(R.string.activity_back), getString(R.string.social_sharing_youtube_upload_title), null};
        mBar.setup(v, actions, null, this);


        // The starting intent must carry the recording, because its duration and thumbnail are
        // read right away below.
        recordingItem = (DayRecordingItem) getIntent().getSerializableExtra("com.torvilor.android.YOUTUBE_RECORDING");
        mProgressBar = findViewById(R.id.progress_bar);

        mUploadButton = findViewById(R.id.upload_button);
        mUploadButton.setOnClickListener(this);

        mETName = (EditText) findViewById(R.id.editTextName);
        mETDescription = (EditText) findViewById(R.id.editTextDescr);

        mETName.setText(getString(R.string.marketing_social_sharing_a_video_from_my_arlo));

        mETName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(isReadyForUpload) {
                    // A name of only spaces counts as empty; for example "  " trims to "" and
                    // disables the button.
                    boolean isEmtyTitle = s.toString().trim().isEmpty();
                    // The enabled checks avoid calling setEnabled when the state would not change.
                    if (isEmtyTitle && mUploadButton.isEnabled()) {
                        mUploadButton.setEnabled(false);
                    } else if (!isEmtyTitle && !mUploadButton.isEnabled()) {
                        mUploadButton.setEnabled(true);
                    }
                }
            }
        });
        mImageViewThumbnail = (SelectAreaImageView) findViewById(R.id.thumbnailview_share);
        mImageViewThumbnail.setParentScrollView((BlockableScrollView) findViewById(R.id.activity_youtube_scrollview));

        mRangeSeekBar = (RangeSeekBar) findViewById(R.id.rangeseekbar_share);
        // Range and selection both span the full recording, from 0 to its duration in seconds, so
        // by default the whole video is selected.
        mRangeSeekBar.setRangeValues(0.0f, (float) recordingItem.getMediaDurationSecond());
        mRangeSeekBar.setSelectedMinValue(0f);
        mRangeSeekBar.setSelectedMaxValue((float) recordingItem.getMediaDurationSecond());
        mRangeSeekBar.setTextAboveThumbsColorResource(R.color.arlo_green);
        mRangeSeekBar.setMinLabelString(getString(R.string.rule_label_recording_time_unit_seconds, 0));
        mRangeSeekBar.setMaxLabelString(getString(R.string.rule_label_recording_time_unit_seconds,
                recordingItem.getMediaDurationSecond()));

        ImageFetcher fetcher = AppSingleton.getInstance().getImageFetcher();
        // With no fetcher available, the thumbnail is simply not loaded.
        if (fetcher != null) {
            fetcher.loadImage(recordingItem.getPresignedThumbnailUrl(), mImageViewThumbnail);
        }
        // Corners (0,0), (1,0), (1,1) and (0,1), clockwise from top-left, span the full 0-to-1
        // range on both axes.
        ActivityZone initial = new ActivityZone(new PointF(0, 0), new PointF(1.0f, 0.0f), new PointF(1.0f, 1.0f),
                new PointF(0, 1.0f), "default", "default");
        initial.setColor(0xB050);
        mImageViewThumbnail.addActivityZone(initial, true);
        mImageViewThumbnail.setIsEditMode(true);

        // Only the account name survives recreation, so the token must be fetched again.
        if (savedInstanceState != null) {
            mChosenAccountName = savedInstanceState.getString("accountName");
        }
        // Sets the back-off the credential applies when retrying its token fetch.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Constants.YOUTUBE_SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(mChosenAccountName);

        // Registered over the whole content tree so a touch outside the text fields and buttons
        // dismisses the keyboard.
        hideKeyboardOnTouchNonEditText(findViewById(android.R.id.content));
        //go to google activity and let user choose account
        chooseAccount();

    }

    private void uploadVideo(String name, String description){
        // Without a chosen account nothing is sent, though onClick still finishes the activity.
        if (mChosenAccountName == null)
            return;

        Intent youtubeIntent = new Intent(this, YouTubeUploadService.class);
        youtubeIntent.putExtra("com.torvilor.android.YOUTUBE_RECORDING", recordingItem);
        youtubeIntent.putExtra("accountName", mChosenAccountName);
        youtubeIntent.putExtra("videoName", name);
        youtubeIntent.putExtra("videoDescription", description);
        youtubeIntent.putExtra("com.torvilor.android.YOUTUBE_TOKEN", mToken);
        youtubeIntent.putExtra("com.torvilor.android.VIDEO_EDIT_DATA", getEditData());
        // The service receives everything in the intent, including the pre-fetched token and the
        // zone and time range from getEditData.
        youtubeIntent.putExtra("com.torvilor.android.YOUTUBE_ACTION", Constants.YOUTUBE_ACTION_UPLOAD);

        startService(youtubeIntent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id==R.id.upload_button){
            uploadVideo(mETName.getText().toString(), mETDescription.getText().toString());
            // The activity closes right after handing the upload to the service.
            finish();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the account into the credential after recreation;
        // chooseAccount still runs on every onCreate.
        outState.putString("accountName", mChosenAccountName);
    }

    private void setReadyForUpload(boolean ready){
        // The progress bar hides whether or not the fetch succeeded. The button is enabled only
        // when ready and the name is not blank, and this method never disables it.
        mProgressBar.setVisibility(View.GONE);
        isReadyForUpload = ready;
        if(isReadyForUpload && !mETName.getText().toString().trim().isEmpty()){
            mUploadButton.setEnabled(true);
        }
    }

    @Override
    public void onTextCmdClick(String command) {
        // Only the back label is handled; any other command from the bar is ignored.
        if (command.equals(getString(R.string.activity_back))) {
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker, or a result without an account name, ends the activity.
                if (resultCode == RESULT_OK && intent != null
                        && intent.getExtras() != null) {
                    String accountName = intent.getExtras().getString(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // Stores the account for the upload intent and points the credential at it
                        // before fetching a token.
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(accountName);
                        requestToken();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // continue with token request if all in order, otherwise finish the activity
                if (resultCode == RESULT_OK) {
                    requestToken();
                } else {
                    finish();
                }
                break;
            default:
        }
    }

    private void requestToken(){
        // The token fetch runs in doInBackground, and onPostExecute then passes its success flag
        // to setReadyForUpload.
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    mToken = credential.getToken();
                    return true;
                } catch (UserRecoverableAuthException e) {
                    // The recoverable case launches the consent screen and returns false; its
                    // REQUEST_AUTHORIZATION result calls requestToken again.
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                } catch (GoogleAuthException | IOException e) {
                    e.printStackTrace();
                    // Other auth or I/O failures report a connection error and also return false,
                    // so the upload stays not ready.
                    VuezoneModel.reportUIError(
                            null,
                            getString(R.string.social_sharing_youtube_upload_status_error_connect));
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean ready) {
                setReadyForUpload(ready);
            }
        }.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
    }

    private EditData getEditData(){
        ActivityZone zone = mImageViewThumbnail.getActivityZone();
        // Only the top-left and bottom-right corners are sent, in the order x1, y1, x2, y2.
        Object[] points = {zone.getTopLeft().x, zone.getTopLeft().y, zone.getBottomRight().x, zone.getBottomRight().y};
        // Seconds become whole milliseconds with the fraction truncated; for example, 12.3456 s
        // gives 12345.
        int minTime = (int)(mRangeSeekBar.getSelectedMinValue() * 1000.0f);
        int maxTime = (int)(mRangeSeekBar.getSelectedMaxValue() * 1000.0f);

        return new EditData(points, minTime, maxTime);
    }

    private void hideKeyboardOnTouchNonEditText(View view) {

        // EditText and Button are skipped; every other view gets a touch listener that hides the
        // keyboard.
        if (!(view instanceof EditText) && !(view instanceof Button)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    KeyboardUtils.hideSoftKeyboard(YouTubeReviewActivity.this);
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally.
                    return false;
                }

            });
        }
        //If a layout container, iterate over children
        if (view instanceof ViewGroup) {
            // The recursion reaches every descendant, including children of views that already got
            // a listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hideKeyboardOnTouchNonEditText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
    private void chooseAccount() {
        // The picker result arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
        Intent accountIntent = credential.newChooseAccountIntent();
        startActivityForResult(accountIntent, REQUEST_ACCOUNT_PICKER);
    }

}
