/*
 * Brightness picker with a seek bar, cancel and apply images, and an updating label. Brightness
 * values are shifted by 2 into seek bar progress from 0 to 4. The apply image is shown only when
 * the selected progress differs from the current brightness. While isUpdating is set, updateView
 * hides the controls and shows the label instead. Callers supply the cancel and apply click
 * listeners and can reset the brightness with setCurrentValue.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

/**
 * Basic layout to represents brightness controls inside the video player layout
 */
public class BrightnessLayout extends RelativeLayout {

    /**
     * MIN_VALUE is the lowest brightness, and its absolute value is the shift between brightness
     * and progress. MAX_VALUE is the seek bar maximum, so the highest brightness is 4 - 2 = 2.
     */
    public static final int MIN_VALUE = -2;
    public static final int MAX_VALUE = 4;
    public static final int STEP_VALUE = 1;
    private View.OnClickListener onCancelClickListener;
    private View.OnClickListener onApplyClickListener;
    private boolean isUpdating = false;
    private boolean isFullscreen = false;
    ImageView ivMinusBrightness, ivPlusBrightness, ivCancel, ivApply;
    View layoutBrightnessControls;
    ArloTextView tvUpdating;
    SeekBar brightnessSeekBar;
    /**
     * currentBrightnessValue is the brightness the picker compares against.
     */
    private int currentBrightnessValue;
    /**
     * Starts as the progress for the brightness, so brightness 0 gives 2. An apply click
     * overwrites it with the chosen progress minus 2.
     */
    private int currentSeekBarValue;

    public BrightnessLayout(Context context, final int currentBrightnessValue, boolean isFullScreen) {
        super(context);
        this.currentBrightnessValue = currentBrightnessValue;
        this.currentSeekBarValue = currentBrightnessValue + Math.abs(MIN_VALUE);
        this.isFullscreen = isFullScreen;
        setupView();
    }

    private void setupView(){
        Context ctx = this.getContext();
        Context appCtx = AppSingleton.getInstance().getApplicationContext();

        // A 30 dp side margin, used only in the phone layout between the two images and the
        // controls.
        int padding = PixelUtil.dpToPx(getContext(),30);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.brightness_layout, null);
        addView(v);

        brightnessSeekBar = (SeekBar) findViewById(R.id.seekbar_brightness);
        brightnessSeekBar.setIndeterminateDrawable(ContextCompat.getDrawable(appCtx, R.drawable.seekbar_progress_horizontal_holo_light_green));
        brightnessSeekBar.setProgressDrawable(ContextCompat.getDrawable(appCtx, R.drawable.seekbar_progress_horizontal_holo_light_green));
        brightnessSeekBar.setThumb(ContextCompat.getDrawable(appCtx, R.drawable.white_scrubber_control_selector_holo_light));
        brightnessSeekBar.incrementProgressBy(STEP_VALUE);
        brightnessSeekBar.setMax(MAX_VALUE);
        // The progress starts at the shifted brightness, so brightness -2 puts the thumb at the
        // left end.
        brightnessSeekBar.setProgress(currentSeekBarValue);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the progress back to brightness. Moving back to the current brightness
                // hides apply again.
                if (seekBar.getProgress() - Math.abs(MIN_VALUE) == currentBrightnessValue) {
                    ivApply.setVisibility(INVISIBLE);
                } else {
                    ivApply.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        layoutBrightnessControls = findViewById(R.id.layout_brightness_controls);
        ivCancel = (ImageView)findViewById(R.id.imageview_cancel_brightness);
        ivApply = (ImageView)findViewById(R.id.imageview_apply_brightness);
        tvUpdating = (ArloTextView)findViewById(R.id.textview_brightness_updating);

        // On tablets and in fullscreen the controls get a fixed width from a dimension resource
        // and are centered. Otherwise they stretch between the cancel and apply images with 30 dp
        // margins.
        if(AppSingleton.getInstance().isTablet() || isFullscreen){

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            int arg = getResources().getDimensionPixelSize(isFullscreen ? R.dimen.brightness_layout_min_width_fullscreen : R.dimen.brightness_layout_min_width);
            params = new RelativeLayout.LayoutParams(arg, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutBrightnessControls.setLayoutParams(params);

        }else{

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.RIGHT_OF,ivCancel.getId());
            params.addRule(RelativeLayout.LEFT_OF,ivApply.getId());
            params.setMargins(padding,0,padding,0);
            layoutBrightnessControls.setLayoutParams(params);
        }

        updateView();
    }

    public  void updateView(){

        // One visibility value is shared by the controls and both images, so while updating they
        // are removed from layout and only the label shows.
        int v = isUpdating?View.GONE:View.VISIBLE;
        layoutBrightnessControls.setVisibility(v);
        ivCancel.setVisibility(v);
        ivApply.setVisibility(v);

        if(isUpdating){
            tvUpdating.setVisibility(VISIBLE);
        }else{

            tvUpdating.setVisibility(INVISIBLE);

            // Same rule as the seek bar listener, but it uses the stored value instead of the live
            // progress.
            if (currentSeekBarValue - Math.abs(MIN_VALUE) == currentBrightnessValue) {
                ivApply.setVisibility(INVISIBLE);
            } else {
                ivApply.setVisibility(VISIBLE);
            }
        }
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * Only stores the flag; updateView must be called afterwards for the views to follow it.
     */
    public void setUpdating(boolean updating) {
        isUpdating = updating;
    }

    /**
     * The listener is wrapped so it receives the cancel image as its view. The images exist once
     * the constructor has run.
     */
    public void setOnCancelClickListener(OnClickListener listener){
        this.onCancelClickListener = listener;
        if(ivCancel != null){
            ivCancel.setClickable(true);
            ivCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClickListener.onClick(ivCancel);
                }
            });
        }

    }

    public void setOnApplyClickListener(OnClickListener listener){
        this.onApplyClickListener = listener;
        if(ivApply != null){
            ivApply.setClickable(true);
            ivApply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is stored before the callback so the listener can read it through
                    // getCurrentValue.
                    currentSeekBarValue = brightnessSeekBar.getProgress() - Math.abs(MIN_VALUE);
                    onApplyClickListener.onClick(ivApply);
                }
            });
        }
    }

    public int getCurrentValue() {
        return currentSeekBarValue;
    }

    /**
     * Resets both stored values from a new brightness and moves the seek bar. If the progress
     * changes, the seek bar listener then hides apply, since the selection and the brightness now
     * match.
     */
    public void setCurrentValue(int currentBrightnessValue) {
        this.currentBrightnessValue = currentBrightnessValue;
        this.currentSeekBarValue = currentBrightnessValue + Math.abs(MIN_VALUE);
        brightnessSeekBar.setProgress(this.currentSeekBarValue);
    }
}
