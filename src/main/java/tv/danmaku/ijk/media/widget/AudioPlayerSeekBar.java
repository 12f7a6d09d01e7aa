/*
 * Positions the current-time and total-time labels over the wave seek line and keeps the wave bars
 * clear of them. The constructor attaches one layout-change listener to both labels. Each time
 * either label is laid out, the listener takes the wider of the two labels. When that width has
 * changed, it aligns the labels with the rounded ends of the line, gives the line that width plus
 * a fixed gap as its wave offset, and requests another layout.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.widget.PixelUtil;

/**
 * Seek bar for audio recordings. It looks like wave lines instead of rectangular line.
 */

public class AudioPlayerSeekBar extends PlayerSeekBar {

    @Override
    protected int getLayoutId() {
        return R.layout.audio_recording_view_seek_bar;
    }

    private static final int EXTRA_WAVE_OFFSET_DP = 8;
    private int maxTextWidth = 0;

    /**
     * A fixed gap added after the widest label so the first bar does not touch the text. It is
     * converted from dp to pixels once in the constructor.
     */
    private int extraWaveOffset;

    public AudioPlayerSeekBar(Context context) {
        super(context);
        extraWaveOffset = PixelUtil.dpToPx(context, EXTRA_WAVE_OFFSET_DP);
        
		/*
         * Update textviewCurrentTime, textviewTotalTime and mProgress positions to ensure that they are aligned
		 * */
        final View.OnLayoutChangeListener updateSeekBounds = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The label that was just laid out takes its width from the new bounds, and the other
            // label's width is read directly. For example, labels of 40 and 60 px give 60.
            int textWidth = Math.max(right - left, v == textviewCurrentTime ? textviewTotalTime.getWidth() : textviewCurrentTime.getWidth());
			/*
			* Skip the recalculation when the maximal text width hasn't changed.
			* */
            if (maxTextWidth != textWidth) {
                maxTextWidth = textWidth;
                // Half the line's height equals the radius of the rounded ends that
                // AudioPlayerSeekBarView draws, so the labels start at the centers of those end
                // circles.
                int marginPaddingLeft = mProgress.getHeight() / 2;
                RelativeLayout.LayoutParams currentTimeParams = (RelativeLayout.LayoutParams) textviewCurrentTime.getLayoutParams();
                currentTimeParams.leftMargin = mProgress.getLeft() + marginPaddingLeft + mProgress.getPaddingLeft();
                textviewCurrentTime.setLayoutParams(currentTimeParams);

                RelativeLayout.LayoutParams totalTimeParams = (RelativeLayout.LayoutParams) textviewTotalTime.getLayoutParams();
                totalTimeParams.rightMargin = getWidth() - mProgress.getRight() + marginPaddingLeft + mProgress.getPaddingRight();
                textviewTotalTime.setLayoutParams(totalTimeParams);


                ((AudioPlayerSeekBarView) mProgress).setWaveOffset(maxTextWidth + extraWaveOffset);
                // The new margins cause another layout and another listener call. The equality
                // check above stops that cycle because the width is then unchanged.
                requestLayout();
            }
        };

        textviewCurrentTime.addOnLayoutChangeListener(updateSeekBounds);
        textviewTotalTime.addOnLayoutChangeListener(updateSeekBounds);

    }


}
