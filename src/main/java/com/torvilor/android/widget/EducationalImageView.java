/*
 * Draws two fixed text labels, read from string resources, over the image. Each label is placed at
 * a fraction of the view's current width and height, so the labels scale with the view's size.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;

/**
 * Custom image view that draws the educational timeline overlay labels.
 */
public class EducationalImageView extends ImageView {

    // label positions relative to the view's width and height
    private float x_audio = 0.27F;
    /**
     * Fractions of the view size; for example, a 400 by 300 view places the audio label at x 108,
     * y 69.
     */
    private float y_audio = 0.23F;
    private float x_motion = 0.54F;
    private float y_motion = 0.23F;

    // text paint
    Paint paintText;
    // audio text
    String textAudio;
    // motion text
    String textMotion;

    public EducationalImageView(Context context) {
        super(context);
        init();
    }

    public EducationalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EducationalImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        Resources res = getResources();
        // Built once in init and reused in every onDraw, using white bold text at the size given
        // by a dimension resource.
        paintText = new Paint();
        paintText.setColor(res.getColor(android.R.color.white));
        paintText.setTypeface(AppTypeface.BOLD);
        paintText.setTextSize(res.getDimension(R.dimen.timeline_educational_text_size));

        textAudio = res.getString(R.string.camera_info_timeline_label_uc_audio);
        textMotion = res.getString(R.string.camera_info_timeline_label_uc_motion);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the labels are painted on top of it.
        super.onDraw(canvas);

        // The y value is the text baseline, so glyphs extend upward from that point.
        canvas.drawText(textAudio, getWidth() * x_audio, getHeight() * y_audio, paintText);
        canvas.drawText(textMotion, getWidth() * x_motion, getHeight() * y_motion, paintText);
    }
}
