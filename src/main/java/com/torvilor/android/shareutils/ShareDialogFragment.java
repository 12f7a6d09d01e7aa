/*
 * Shows a dialog that previews a recording before it is posted to Facebook. onCreateView reads the
 * recording from the fragment arguments, builds the header bar, loads the thumbnail and places an
 * edit zone over the whole frame. For videos it also shows a trim range bar measured in seconds.
 * Header taps come back through onTextCmdClick, which either dismisses the dialog or turns the
 * zone and trim range into EditData. It then hands the recording to the shared SharerUtils
 * instance and closes.
 */
package com.torvilor.android.shareutils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.asyncbitmaps.ImageFetcher;
import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.videoeditor.EditData;
import com.torvilor.android.widget.RangeSeekBar;

public class ShareDialogFragment extends DialogFragment implements IActionClick {

    public static final String TAG = ShareDialogFragment.class.getCanonicalName();
    // UI references
    SelectAreaImageView mImageViewThumbnail;
    ImageView mImageViewPlayIcon;
    View mLayoutEditLabel;
    LinearLayout mLayoutShareBody;
    /**
     * Header with three text actions; taps come back to this fragment as label strings.
     */
    ThreeActionsBar bar = new ThreeActionsBar();
    RangeSeekBar<Float> mRangeSeekBar;
    /**
     * Passed unchanged to postContent, which first looks for a copy in the public Downloads folder
     * when the path is null.
     */
    String filePath;
    // data, flags and attributes
    DayRecordingItem dayRecordingItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_recording_fragment_layout, null, false);
        try {
            // The recording arrives as a Serializable argument under this key; a failure is logged
            // rather than thrown.
            dayRecordingItem = (DayRecordingItem) getArguments().getSerializable("com.torvilor.android.DAY_RECORDING_ITEM");
        } catch (Exception e) {
            Log.e(TAG, "Error while getting dayRecordingItem argument. Message: " + e.getMessage());
        }
        // Find UI elements
        setupHeader(rootView);
        BlockableScrollView customScrollView = rootView.findViewById(R.id.scrollview_fragment_share);
        mLayoutShareBody = rootView.findViewById(R.id.linear_layout_sharing_body);
        mImageViewThumbnail = rootView.findViewById(R.id.thumbnailview_share);
        mImageViewPlayIcon = rootView.findViewById(R.id.imageview_play_icon_share);

        if (dayRecordingItem.getType() != DayRecordingItem.RECORDING_TYPE.video) {
            mImageViewPlayIcon.setVisibility(View.GONE);
        }

        mImageViewThumbnail.setParentScrollView(customScrollView);
        mRangeSeekBar = rootView.findViewById(R.id.rangeseekbar_share);
        // The trim range spans the whole recording in seconds, so a 30 second clip starts selected
        // from 0 to 30. The bar stays hidden until updateLayout shows it for videos.
        mRangeSeekBar.setRangeValues(0f, (float) dayRecordingItem.getMediaDurationSecond());
        mRangeSeekBar.setSelectedMinValue(0f);
        mRangeSeekBar.setSelectedMaxValue((float) dayRecordingItem.getMediaDurationSecond());
        mRangeSeekBar.setVisibility(View.GONE);

        mRangeSeekBar.setTextAboveThumbsColorResource(R.color.arlo_green);
        mRangeSeekBar.setMinLabelString(getString(R.string.rule_label_recording_time_unit_seconds, 0));
        mRangeSeekBar.setMaxLabelString(getString(R.string.rule_label_recording_time_unit_seconds, dayRecordingItem.getMediaDurationSecond()));

        // Set thumbnail image
        mImageViewThumbnail.setImageDrawable(AppSingleton.getInstance().getDefaultDrawable());
        // The default drawable is set first and stays if there is no fetcher; a failed load puts
        // it back.
        ImageFetcher fetcher = AppSingleton.getInstance().getImageFetcher();
        if (fetcher != null) {
            fetcher.loadImage(dayRecordingItem.getPresignedThumbnailUrl(), mImageViewThumbnail, new ImageWorker.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(@Nullable BitmapDrawable value) {
                }

                @Override
                public void onImageLoadFailed() {
                    mImageViewThumbnail.setImageDrawable(AppSingleton.getInstance().getDefaultDrawable());
                }
            });
        }

        // Selection area covering the whole frame
        ActivityZone zone1 = new ActivityZone(new PointF(0, 0), new PointF(1, 0), new PointF(1, 1),
                new PointF(0, 1), "default", "default");
        zone1.setColor(45136);
        // The corners are fractions of the frame, so (0,0) to (1,1) selects the entire image as
        // the starting zone that onTextCmdClick later reads back.
        mImageViewThumbnail.addActivityZone(zone1, true);
        // Setup layout
        mLayoutEditLabel = rootView.findViewById(R.id.layout_edit_label_fragment_share);
        boolean isVideo = dayRecordingItem.getType() == DayRecordingItem.RECORDING_TYPE.video;
        updateLayout(isVideo);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        try {
            // A failure to drop the title is only logged, and the dialog is still returned.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }
        return dialog;
    }

    public void setupHeader(View fragmentView) {
        View headerBar = fragmentView.findViewById(R.id.bar_fragment_share);
        if (headerBar == null) {
            return;
        }
        String[] labels = new String[]{
                getString(R.string.activity_cancel),
                getString(R.string.social_sharing_facebook_share_title),
                getString(R.string.social_sharing_activity_post)};
        // Labels are cancel, title and post, in that order; only cancel and post are matched in
        // onTextCmdClick.
        bar.setup(headerBar, labels, null, this);

        // Phones get the smaller settings text size; tablets keep the bar's default.
        if (!AppSingleton.getInstance().isTablet()) {
            bar.setTextSize(getResources().getDimensionPixelSize(R.dimen.settings_text_size_small));
        }
    }

    @Override
    public void onTextCmdClick(String cmd) {
        // Commands are matched by their localized label text, so these strings must match the
        // labels given to bar.setup. The title label matches neither branch and does nothing.
        if (cmd.equals(getString(R.string.activity_cancel))) {
            this.dismiss();
        } else if (cmd.equals(getString(R.string.social_sharing_activity_post))) {
            // Only videos carry edit data; photos are posted with null edit data and shared
            // without processing.
            if (dayRecordingItem.getType() == DayRecordingItem.RECORDING_TYPE.video) {
                EditData editData;
                ActivityZone actZone = mImageViewThumbnail.getActivityZone();
                // The crop is flattened as top-left x, top-left y, bottom-right x, bottom-right y,
                // in that order.
                Object[] zone = {actZone.getTopLeft().x,actZone.getTopLeft().y,actZone.getBottomRight().x,actZone.getBottomRight().y};
                // The seek bar works in seconds and EditData in milliseconds. For example, 2.5 to
                // 10 seconds becomes 2500 to 10000 ms, and the int cast drops any fraction of a
                // millisecond.
                int from_ms = (int) (1000 * mRangeSeekBar.getSelectedMinValue());
                int to_ms =(int) (1000 * mRangeSeekBar.getSelectedMaxValue());
                editData = new EditData(zone,from_ms,to_ms);
                AppSingleton.getInstance().getSharerUtils().postContent(filePath, dayRecordingItem, editData);
            } else
                AppSingleton.getInstance().getSharerUtils().postContent(filePath, dayRecordingItem, null);
            // The dialog closes right after handing off; downloading, editing and uploading
            // continue in SharerUtils.
            this.dismiss();
        }
    }

    private void updateLayout(boolean isVideo) {
        mImageViewThumbnail.setIsEditMode(true);
        mImageViewThumbnail.invalidate();

        mImageViewPlayIcon.setVisibility(View.GONE);

        // Only videos get the edit label and trim bar, matching the fact that only videos send
        // EditData.
        if (isVideo) {
            mLayoutEditLabel.setVisibility(View.VISIBLE);
            mRangeSeekBar.setVisibility(View.VISIBLE);
        } else {
            mLayoutEditLabel.setVisibility(View.GONE);
            mRangeSeekBar.setVisibility(View.GONE);
        }
    }
}
