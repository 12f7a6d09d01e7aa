/*
 * A grid tile for one recording: a thumbnail that fills the tile, with a checkbox at the top
 * right, a play or error icon in the centre and a favorite star at the bottom left drawn on top of
 * it. Touches on the thumbnail reach onRecordingClick. Outside selection mode that opens the
 * recording viewer; inside it, it toggles selection. When a bitmap arrives in the thumbnail, for
 * example after fetchRecordingAsync, the thumbnail's setImageDrawable override refreshes every
 * overlay from the recording. It also resizes the tile to the image's aspect ratio. Call
 * setupRecording and setParentActivity before images or clicks arrive, because the selection,
 * error and toast paths read parentActivity's resources.
 */
package com.torvilor.android.camera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.activity.RecordingViewActivity;
import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppSingleton;

public class LibraryImageView extends RelativeLayout {
    private static final String TAG_LOG = LibraryImageView.class.getName();

    private static final int PLAYER_MARGIN = 1;

    boolean isVideo = true;
    VideoPlayImage mPlayIcon;
    /**
     * PLAY shows the play overlay and ERROR shows the error icon. HIDE hides the icon, but a click
     * in the HIDE state still opens the player.
     */
    private enum IconState {PLAY, HIDE, ERROR};
    DayRecordingItem recording;
    boolean isSelectionMode = false;
    private ThumbnailView mVideoView;
    Activity parentActivity;

    /**
     * Read by the inner thumbnail through getImageIndex and written into its log lines.
     */
    int index;

    /**
     * Source size used by the thumbnail's onMeasure to set the aspect ratio; it comes from
     * setVideoSize or from the bounds of a newly set drawable. If either value is below 1,
     * measuring falls back to 16:9.
     */
    private int         mVideoWidth;
    private int         mVideoHeight;

    private ImageView mImageFavorite;
    private ImageView mImageSelect;

    private OnRecordingSelectedListener mOnRecordingSelectedListener = null;

    static Handler handler;

    /**
     * Called after a selection toggle, with the recording's new selected value.
     */
    public interface OnRecordingSelectedListener {

        void onRecordingSelected(boolean isSelected);

    }

    /**
     * The child views are built here, so the thumbnail and the icons exist before any setter runs.
     */
    public LibraryImageView (Context context, OnRecordingSelectedListener onRecordingSelectedListener) {
        super(context);
        mOnRecordingSelectedListener = onRecordingSelectedListener;
        initView();
    }

    public void setVideoSize(int w, int h) {
        mVideoWidth = w;
        mVideoHeight = h;
    }

    public DayRecordingItem getRecording() {
        return recording;
    }

    public void setupRecording(DayRecordingItem recording) {
        this.recording = recording;
    }



    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The request starts only when the recording has a presigned thumbnail URL, and recording must
     * already be set. The result is delivered into the thumbnail view, whose setImageDrawable
     * override then updates the overlays. Any failure is printed and swallowed.
     */
    public void fetchRecordingAsync() {
        if (recording.getPresignedThumbnailUrl() != null) {
            try {
                recording.fetchAsyncBitmap(mVideoView);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }


    /**
     * Dispatch depends on two things. Outside selection mode, the play icon state picks the
     * action: PLAY and HIDE open the viewer, and ERROR shows the no-screenshot dialog. In
     * selection mode every click only toggles selection.
     */
    public void onRecordingClick(View v) {
        if (!isSelectionMode) {
            IconState state = mPlayIcon.getState();
            switch (state) {
                case PLAY:
                    onPlay();
                    break;
                case ERROR:
                    onError();
                    break;
                case HIDE:
                    onPlay();
                    break;
            }
        } else {
            changeSelection();
        }
    }

    /**
     * Nothing happens while the UI is being driven by the monkey test tool. Otherwise the
     * recording's start time and unique id go into an intent for the viewer, which is launched for
     * a result with request code 3. The shared image fetcher is flagged before the launch. Any
     * failure is logged and not rethrown.
     */
    void onPlay() {
        if (!ActivityManager.isUserAMonkey()) {
            try {
                Intent data = new Intent();
                data.putExtra("com.torvilor.android.RECORDING_START_TIME", recording.getCurrentDate().getTime());
                data.putExtra("com.torvilor.android.RECORDING_UNIQUE_ID", recording.getRecordingUniqueId());
                data.setClass(getContext(), RecordingViewActivity.class);
                AppSingleton.getInstance().getImageFetcher().setShared(true);
                parentActivity.startActivityForResult(data, 3);
            } catch (Throwable th) {
                Log.e(TAG_LOG, "Error in onPlay()");
                if (th.getMessage() != null) {
                    Log.e(TAG_LOG, th.getMessage());
                }
            }
        }
    }

    /**
     * Shows an error dialog using parentActivity's resources, so parentActivity must not be null
     * here; unlike onPlay, nothing here catches exceptions.
     */
    void onError() {
        IHttpResponse.HttpUtils.showError(parentActivity,
                parentActivity.getResources().getString(R.string.lib_no_screenshot_error_title),
                parentActivity.getResources().getString(R.string.lib_no_screenshot_error_message));
    }

    void onScreenshot() {
    }

    public void setThumbnailViewEnabled(boolean enabled) {
        mVideoView.setEnabled(enabled);
    }


    /**
     * Children are added in this order: thumbnail, checkbox, play icon, favorite. The thumbnail is
     * added first so that each overlay is drawn above it, and each setup also calls bringToFront.
     */
    private void initView() {
        this.removeAllViews();

        setClickable(true);
        setFocusable(false);

        setupThumbnailView();

        addView(mVideoView);

        setupCheckBox();
        setupPlayerImage();
        setupFavorite();
    }

    /**
     * With a null recording this only logs. In selection mode, a recording without admin rights
     * cannot be toggled and a toast is shown. When called from setSelectionMode(false),
     * isSelectionMode is already false, so that check is skipped and the deselect always goes
     * through. A toggle flips the flag, refreshes the visuals and notifies the listener with the
     * new value.
     */
    void changeSelection() {
        if (recording == null) {
            Log.d(TAG_LOG, " ========changeSelection===== recording is null");
        } else {
            if (isSelectionMode && !recording.hasAdminRights()) {
                Log.d(TAG_LOG, "Change Selection not allowed for Non Admin Permissions");
                if (getContext() != null) {
                    Toast.makeText(getContext(), parentActivity.getResources().getString(R.string.lib_op_no_permission), Toast.LENGTH_SHORT).show();
                }
            } else {
                recording.getName();
                boolean isSelected = !recording.isSelected();
                recording.setSelected(isSelected);
                setupSelection();
                invalidate();

                if (mOnRecordingSelectedListener != null) {
                    mOnRecordingSelectedListener.onRecordingSelected(isSelected);
                }

            }
        }

    }

    /**
     * The checkbox is visible only for a selected recording. The checked, green-tinted look
     * applies only when the recording is selected and selection mode is on: half alpha, green
     * background and 4 px padding. Any other case restores the unchecked look, full alpha, a
     * transparent background and zero padding. For example, a selected recording outside selection
     * mode shows a visible but unchecked box.
     */
    void setupSelection() {
        if (recording != null) {
            boolean isVisible = recording.isSelected();
            mImageSelect.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            if (isVisible && isSelectionMode) {
                mImageSelect.setImageResource(R.drawable.ic_checkbox_checked_green);
                setAlpha((float) 0.5);
                setBackgroundColor(parentActivity.getResources().getColor(R.color.arlo_green));
                setPadding(4, 4, 4, 4);
            } else {
                mImageSelect.setImageResource(R.drawable.ic_checkbox_unchecked);
                setAlpha((float) 1.0);
                setBackgroundColor(Color.TRANSPARENT);
                setPadding(0, 0, 0, 0);
            }

        }
    }

    /**
     * The star starts hidden, sits at the bottom left with 10 px margins, and is not clickable. A
     * non-clickable ImageView does not consume touches, so they fall through to the thumbnail.
     */
    void setupFavorite() {
        mImageFavorite = new ImageView(getContext());
        mImageFavorite.setFocusable(false);
        mImageFavorite.setClickable(false);
        mImageFavorite.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageFavorite.setImageResource(R.drawable.ic_action_important);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 0, 10);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


        mImageFavorite.setVisibility(View.INVISIBLE);

        addView(mImageFavorite, params);
        mImageFavorite.bringToFront();
    }

    void setupFavoriteStatus() {
        // The star is visible only when a recording is set and its state is FAVORITE.
        boolean isVisible = (recording != null && recording.getCurrentState() == DayRecordingItem.RECORDING_STATE.FAVORITE);
        mImageFavorite.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    /**
     * The selection marker sits at the top right with 10 px margins. It starts hidden and
     * unchecked, and it is not clickable, so touches pass through to the thumbnail.
     */
    void setupCheckBox() {
        mImageSelect = new ImageView(getContext());
        mImageSelect.setFocusable(false);
        mImageSelect.setClickable(false);
        mImageSelect.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageSelect.setImageResource(R.drawable.ic_checkbox_unchecked);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 10, 0);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mImageSelect.setVisibility(View.INVISIBLE);

        addView(mImageSelect, params);
        mImageSelect.bringToFront();
    }

    public ThumbnailView getVideoView() {
        return mVideoView;
    }

    /**
     * setupInit shows the shared default drawable before any thumbnail loads, and asyncLayout asks
     * for a first measure.
     */
    private void setupThumbnailView() {
        mVideoView = new ThumbnailView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mVideoView.setLayoutParams(params);

        mVideoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        mVideoView.setupInit();
        mVideoView.asyncLayout();
    }

    public boolean isVideo() {
        return isVideo;
    }

    /**
     * Also switches the play icon to PLAY for video and to HIDE otherwise, which controls what
     * onRecordingClick does.
     */
    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
        mPlayIcon.setState(isVideo? IconState.PLAY : IconState.HIDE);
    }


    public boolean isSelectionMode() {
        return isSelectionMode;
    }

    /**
     * The field is assigned first because changeSelection reads it. Leaving selection mode
     * deselects a selected recording, which also fires the listener with false. Entering it only
     * restyles the tile.
     */
    public void setSelectionMode(boolean isSelectionMode) {
        this.isSelectionMode = isSelectionMode;

        if (!isSelectionMode) {
            if (recording != null) {
                if (recording.isSelected()) {
                    changeSelection();
                }
            }
        } else {
            setupSelection();
        }
    }

    /**
     * The VideoPlayImage constructor puts the icon in HIDE state. The drawable set here is
     * replaced as soon as the state becomes PLAY or ERROR.
     */
    private void setupPlayerImage() {

        mPlayIcon = new VideoPlayImage(getContext());
        mPlayIcon.setVisibility(View.INVISIBLE);
        mPlayIcon.setScaleType(ImageView.ScaleType.CENTER);
        mPlayIcon.setImageResource(R.drawable.ic_action_play_over_video);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mPlayIcon, params);
        mPlayIcon.bringToFront();
    }

    /**
     * An inner class, so it reads and writes the outer tile's index, recording and video
     * dimensions directly.
     */
    public class ThumbnailView extends ImageView {

        public ThumbnailView(Context context) {
            super(context);

            setupVideoView();
        }

        public ThumbnailView (Context context, AttributeSet attrs) {
            super(context, attrs);

            setupVideoView();
        }

        private void setupVideoView() {
            setClickable(true);
            setFocusable(false);
            // ACTION_UP triggers the tile's click handling. Returning false leaves the touch
            // unconsumed, so the view's own touch handling still runs.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    final int iAction = event.getAction();
                    switch (iAction) {
                        case MotionEvent.ACTION_SCROLL:
                            break;
                        case MotionEvent.ACTION_UP:
                            onRecordingClick(view);
                            break;
                    }

                    return false;
                }
            });
        }

        public int getImageIndex() {
            return index;
        }

        /**
         * Both dimensions must be at least 1; otherwise the default 16:9 shape is used.
         */
        private int getVideoWidth() {
            return (mVideoWidth >= 1 && mVideoHeight >= 1 ?  mVideoWidth: 16);
        }

        private int getVideoHeight() {
            return (mVideoWidth >= 1 && mVideoHeight >= 1 ?  mVideoHeight: 9);
        }

        /**
         * A relayout is requested only when the size actually changes, so setting same-sized
         * thumbnails again does not remeasure.
         */
        private void updateVideoDimensions(int videoWidth, int videoHeight) {
            if (mVideoHeight != videoHeight || mVideoWidth != videoWidth) {
                mVideoWidth = videoWidth;
                mVideoHeight = videoHeight;
                asyncLayout();
            }
        }

        /**
         * Skips the request if a layout pass is already pending.
         */
        private void asyncLayout() {
            if (!isLayoutRequested()) {
                requestLayout();
            }
        }

        public void recycle() {
        }

        /**
         * Returns null for a null drawable or for any drawable that is not a BitmapDrawable.
         */
        public Bitmap getAttachedBitmap() {
            Drawable drawable = getDrawable();
            Bitmap bitmap = null;
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap =  ((BitmapDrawable) drawable).getBitmap();
            }

            return bitmap;
        }

        /**
         * A missing bitmap counts as recycled, so onDraw skips drawable types that are not
         * BitmapDrawable as well as a recycled bitmap.
         */
        public boolean isRecycled() {
            Bitmap bitmap = getAttachedBitmap();
            return bitmap == null ? true: bitmap.isRecycled();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!isRecycled()) {
                super.onDraw(canvas);
            }
        }

        /**
         * Width follows the measure spec, with the source width as its default. Height ignores its
         * spec and is width divided by the source aspect ratio. For example, drawable bounds of
         * 640x320 give a ratio of 2.0, so a measured width of 300 yields a height of 150.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int videoWidth = getVideoWidth();
            int videoHeight = getVideoHeight();

            double aspectRatio = (double) videoWidth / (double) videoHeight;

            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);

            height = (int) (width / aspectRatio);

            setMeasuredDimension(width, height);
        }

        /**
         * Calls the superclass setter to skip this class's override, so the placeholder does not
         * trigger overlay updates or take over the video dimensions. Failures are printed.
         */
        public void setupInit() {
            try {
                super.setImageDrawable(AppSingleton.getInstance().getDefaultDrawable());
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Cancels any pending async image work aimed at this view and clears its drawable. A null
         * drawable goes through the override without touching the overlays.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            try {
                ImageWorker.cancelWork(this);
                setImageDrawable(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.d(TAG_LOG, "========= Window Detached. Index:" + getIndex());
        }

        /**
         * Only null or a visible drawable is applied; an invisible one is logged and ignored. A
         * non-null drawable refreshes the star, the selection style and the play icon, whose state
         * depends on whether the recording type is video. Then, if both bound dimensions are
         * nonzero, they become the new video size and may trigger a relayout.
         */
        @Override
        public void setImageDrawable(Drawable drawable) {
            Log.d(TAG_LOG, "========= Image update. Index:" + getIndex() + " Class:" + drawable);
            if ((drawable != null && drawable.isVisible()) || drawable == null) {
                super.setImageDrawable(drawable);
                if (drawable != null) {
                    setupFavoriteStatus();
                    setupSelection();
                    if (recording != null) {
                        setVideo((recording.getType() == DayRecordingItem.RECORDING_TYPE.video));
                    } else {
                        Log.e(TAG_LOG, "Recording is NULL!!!!!!!!!");
                    }
                }

                if (drawable != null) {
                    Rect r = drawable.getBounds();
                    if (r != null) {
                        if (r.width() != 0 &&
                                r.height() != 0) {
                            updateVideoDimensions(r.width(), r.height());
                        }
                    }
                }
            } else {
                Log.d(TAG_LOG, "========= Image update not visible. Index:" + getIndex() + " Class:" + drawable);

            }
        }
    }

    /**
     * Holds the icon state that onRecordingClick reads; it starts in HIDE.
     */
    private class VideoPlayImage extends ImageView {
        private IconState mState;

        public VideoPlayImage(Context context) {
            super(context);

            mState = IconState.HIDE;
            setup();
        }

        public IconState getState() {
            return mState;
        }

        private void setup() {
            mState = IconState.HIDE;

            setClickable(false);
            setFocusable(false);
            updateState();
        }

        /**
         * PLAY and ERROR show the matching drawable and raise the icon above its siblings; HIDE
         * only makes it invisible.
         */
        public void updateState() {
            switch (mState) {
                case PLAY:
                    setVisibility(View.VISIBLE);
                    setImageResource(R.drawable.ic_play_button);
                    bringToFront();
                    break;
                case ERROR:
                    setVisibility(View.VISIBLE);
                    setImageResource(R.drawable.ic_action_error);
                    bringToFront();
                    break;
                case HIDE:
                    setVisibility(View.INVISIBLE);
                    break;
            }
            invalidate();
        }

        public void setState(IconState state) {
            this.mState = state;
            updateState();
        }

    }

    /**
     * Any exception thrown while drawing this layout is logged and swallowed instead of
     * propagating out of the draw pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        }catch (Throwable e){
            if (e.getLocalizedMessage() != null) {
                Log.e(TAG_LOG, e.getLocalizedMessage());
            }
            Log.e(TAG_LOG, "--On Draw Execption in LibraryImageView--");
            e.printStackTrace();
        }
    }
}
