/*
 * Draws a seek line with rounded ends, a progress fill, a thin thumb and a row of vertical bars of
 * random height that look like an audio waveform. Colors and stroke widths come from styled
 * attributes with fallbacks, and setup turns them into four paints. Bar heights come from a
 * 1000-entry random array that is filled once. The bar path is rebuilt whenever layout or the wave
 * offset changes, and onDraw paints it between the track and the thumb. The offset set by the
 * enclosing seek bar keeps the bars that many pixels away from each end.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.torvilor.android.R;

import java.util.Random;

/**
 * Seek bar line for audio recordings. It looks like wave lines instead of rectangular line.
 */

public class AudioPlayerSeekBarView extends AppCompatSeekBar {

    private int backgroundColor;
    private int progressColor;
    private int thumbColor;
    private int thumbWidth;
    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint thumbPaint;
    private Paint wavePaint;
    private Path wavePath = new Path();
    private static final int DEFAULT_THUMB_WIDTH_DP = 2;
    private static final int DEFAULT_AUDIO_WAVE_WIDTH_DP = 2;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#DFE3E6");
    private static final int DEFAULT_PROGRESS_COLOR = Color.parseColor("#FFFFFF");
    private static final int DEFAULT_THUMB_COLOR = Color.parseColor("#48698C");
    private static final int DEFAULT_AUDIO_WAVE_COLOR = Color.parseColor("#616568");
    /**
     * This is both the number of random samples and the exclusive upper bound of each sample, so a
     * sample divided by it gives a height fraction below 1.
     */
    private static final int WAVE_LENGTH = 1000;
    private int waveColor;
    private int waveWidth;
    private int waveOffset;

    private int[] wave = new int[WAVE_LENGTH];
    /**
     * Set once generateWave has filled the array, so the random heights stay the same across
     * relayouts and offset changes.
     */
    private boolean isGenerated = false;

    public AudioPlayerSeekBarView(Context context) {
        super(context);
        setup(null);
    }

    public AudioPlayerSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public AudioPlayerSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    private void setup(AttributeSet set) {
        TypedArray types = this.getContext().getTheme().obtainStyledAttributes(set, R.styleable.AudioPlayerSeekBarView, 0, 0);
        // indices into R.styleable.AudioPlayerSeekBarView
        backgroundColor = types.getColor(R.styleable.AudioPlayerSeekBarView_seekBarBackgroundColor, DEFAULT_BACKGROUND_COLOR);
        progressColor = types.getColor(R.styleable.AudioPlayerSeekBarView_seekBarProgressColor, DEFAULT_PROGRESS_COLOR);
        thumbColor = types.getColor(R.styleable.AudioPlayerSeekBarView_seekBarThumbColor, DEFAULT_THUMB_COLOR);
        waveColor = types.getColor(R.styleable.AudioPlayerSeekBarView_seekBarWaveColor, DEFAULT_AUDIO_WAVE_COLOR);

        thumbWidth = types.getDimensionPixelSize(R.styleable.AudioPlayerSeekBarView_seekBarThumbWidth, getPixelsForDp(DEFAULT_THUMB_WIDTH_DP));
        waveWidth = types.getDimensionPixelSize(R.styleable.AudioPlayerSeekBarView_seekBarWaveWidth, getPixelsForDp(DEFAULT_AUDIO_WAVE_WIDTH_DP));
        types.recycle();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);
        thumbPaint = new Paint();
        thumbPaint.setColor(thumbColor);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(thumbWidth);
        wavePaint = new Paint();
        wavePaint.setColor(waveColor);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(waveWidth);

        // During construction the view usually has no height yet, so this call returns early and
        // the path is first built from onLayout.
        updateWavePath();
    }

    /**
     * AudioPlayerSeekBar calls this with the widest label width plus a gap. It rebuilds the bars
     * at once and then redraws.
     */
    public void setWaveOffset(int offset) {
        waveOffset = offset;
        updateWavePath();
        invalidate();
    }

    private int getWaveOffset() {
        return waveOffset;
    }

    private void updateWavePath() {
        // With zero height the bars would have no size, so the path is left as it is until a later
        // layout gives the view a height.
        if (getHeight() == 0) {
            return;
        }
        if (!isGenerated) {
            generateWave();
        }
        wavePath.reset();
        // Bars start after the left padding, the offset and the left end radius. The same amount
        // is taken off the right side, so availableWidth is the width between the two.
        int currentX = getPaddingLeft() + waveOffset + getHeight() / 2;
        int availableWidth = getWidth() - currentX * 2;
        // lineCount is how many waveWidth slots fit on the whole track, and waveCount is how many
        // fit in the narrower offset region. indexOffset is half the difference, which centers the
        // sampling; for example, 121 and 101 slots give an offset of 10.
        int lineCount = (getWidth() - getPaddingLeft() - getPaddingRight() - getHeight()) / waveWidth + 1;
        int waveCount = availableWidth / waveWidth + 1;
        int indexOffset = (lineCount - waveCount) / 2;
        int maxElementHeight = getHeight();

        // Slots alternate between a bar and a gap, so only even slots draw a line, and each bar
        // reads the sample for index / 2.
        for (int index = 0; index < waveCount; index++) {
            // draw one line and empty line between them
            if (index % 2 == 0) {
                int step = waveCount / 2;
                // A bar is at most three quarters of the view height. For example, a sample of 500
                // on a 40 px view gives 40 * 0.75 * 0.5 = 15 px.
                int lineHeight = (int) (maxElementHeight * 0.75f * ((float) getValueForIndex(index / 2, step, indexOffset) / (float) WAVE_LENGTH));
                // Bars are never shorter than their stroke width, so even a tiny sample still
                // shows as a dot.
                if (lineHeight < waveWidth) {
                    lineHeight = waveWidth;
                }
                // Each bar is centered vertically: its top sits half of the leftover height below
                // the top of the view.
                wavePath.moveTo(currentX, (maxElementHeight - lineHeight) / 2);
                wavePath.lineTo(currentX, maxElementHeight - (maxElementHeight - lineHeight) / 2);
            }
            currentX += waveWidth;
        }
    }

    /**
     * Maps a bar index to a sample. The array is divided into availableElementsCount + 2 *
     * indexOffset equal buckets, and indexOffset buckets are skipped at the start. If the bucket
     * count equals the array length, one sample is read directly. A bucket of at most one sample
     * returns its start sample, and larger buckets are averaged around their start.
     */
    private int getValueForIndex(int index, int availableElementsCount, int indexOffset) {
        if (wave == null || wave.length == 0) {
            return 0;
        }
        if (wave.length == (availableElementsCount + indexOffset * 2)) {
            return wave[indexOffset + index];
        }

        if (index > wave.length) {
            return wave[wave.length - 1];
        }
        int totalIndexInWave = index + indexOffset;
        // Example: 50 bars with an offset of 10 make 70 buckets, so length is 1000 / 70 = 14. Bar
        // 0 falls in bucket 10, so startIndex is (int)(10 * 14.28) = 142, and the loop averages
        // samples 135 through 148.
        int length = wave.length / (availableElementsCount + indexOffset * 2);
        int startIndex = (int) (totalIndexInWave * ((float) wave.length / (availableElementsCount + indexOffset * 2)));
        if (length <= 1) {
            return wave[startIndex];
        }

        int value = 0;
        int count = 0;
        int halfLength = length / 2;
        // The window runs from half a bucket before startIndex to just before half a bucket after
        // it, clipped to the array end. Negative positions are skipped rather than counted, so the
        // average uses only real samples.
        for (int i = startIndex - halfLength; i < wave.length && i < (startIndex + halfLength); i++) {
            if (i < 0) {
                continue;
            }
            value += wave[i];
            count++;
        }
        return count > 0 ? value / count : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int availableHeight = getHeight();
        final int availableWidth = getWidth();
        // The track length excludes both paddings and the two end radii, which together equal the
        // height. For example, width 300 with no padding and height 20 gives 280. Progress 50 of
        // 100 then gives progressWidth 140 and thumbX 150.
        final int seekBarWidth = availableWidth - paddingLeft - paddingRight - availableHeight;
        final int seekRadiusLeft = availableHeight / 2;
        final int seekRadiusRight = seekRadiusLeft;
        final int progressWidth = (int) (seekBarWidth * ((float) getProgress() / (float) getMax()));
        final int thumbX = progressWidth + paddingLeft + seekRadiusLeft;

        // start round
        canvas.drawCircle(paddingLeft + seekRadiusLeft, seekRadiusLeft, seekRadiusLeft, isEnabled() ? progressPaint : backgroundPaint);
        // end round
        canvas.drawCircle(availableWidth - paddingRight - seekRadiusRight, seekRadiusRight, seekRadiusRight, backgroundPaint);
        // progress line
        canvas.drawRect(paddingLeft + seekRadiusLeft, 0, thumbX, availableHeight, progressPaint);
        // background line
        canvas.drawRect(thumbX, 0, availableWidth - paddingRight - seekRadiusRight, availableHeight, backgroundPaint);

        // The bars are drawn over the filled track and under the thumb line, and the thumb line
        // appears only while the view is enabled.
        canvas.drawPath(wavePath, wavePaint);
        if (isEnabled()) {
            canvas.drawLine(thumbX, 0, thumbX, availableHeight, thumbPaint);
        }
    }

    private void generateWave() {
        Random rand = new Random();
        for (int i = 0; i < wave.length; i++) {
            // Each sample lies in the range 0 to WAVE_LENGTH - 1.
            wave[i] = rand.nextInt(WAVE_LENGTH);
        }
        isGenerated = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size may have changed, so the bar path is rebuilt from the new width and height
        // before redrawing.
        updateWavePath();
        invalidate();
    }

    private int getPixelsForDp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
