/*
 * Builds a swipe-to-confirm control in code: a rounded track with centered hint text, a circle
 * marking the rest position, a colored fill and a draggable knob image, all stacked inside this
 * RelativeLayout. The view listens to its own touches. A drag that begins on the knob moves it
 * with the finger, stretches the fill from the knob's rest center to its current center, and
 * reports each move to the SlideButtonListener. On release the listener is called again if the
 * knob reached the right end; otherwise moveButtonBack animates knob and fill home. The listener
 * is called without a null check, so set it before the user can drag.
 */
package com.torvilor.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;

public class AlarmSwipeButton extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Length in milliseconds of the animation that returns the knob to its rest position.
	 */
	private static final int MOVE_BUTTON_BACK_DURATION = 200;
	private ImageView swipeButtonImageView;
	/**
	 * Fill drawn behind the knob. Its left edge stays at half the knob width, the knob's center at
	 * rest, and its right edge follows the knob's center.
	 */
	private View followingRect;
    private SlideButtonListener listener;
    /**
     * X of the ACTION_DOWN in this view's coordinates; MOVE events only drag the knob when this
     * fell inside the knob's rest area.
     */
    private float startEventX;

    public AlarmSwipeButton(Context context) {
        super(context);
        init(context,null,-1,-1);
    }

    public AlarmSwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,-1,-1);
    }

    public AlarmSwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs,defStyleAttr,-1);
    }

    public AlarmSwipeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs,defStyleAttr,defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        // The AlarmSwipeButton styleable's swipeButtonImage supplies the knob image. The style
        // arguments are passed as 0, so only attributes set directly in the layout are read.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AlarmSwipeButton,
                0, 0);

        // Track spanning the full width at the knob's height, centered vertically; the hint text
        // is placed inside it.
        RelativeLayout backgroundRect = new RelativeLayout(context);
        RelativeLayout.LayoutParams backgroundRectLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) getResources().getDimension(R.dimen.alarm_swipe_button_height));
        backgroundRectLp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        backgroundRect.setBackground(ContextCompat.getDrawable(context, R.drawable.siren_swipebutton_rounded));
        addView(backgroundRect,backgroundRectLp);

        ArloTextView swipeTextView = new ArloTextView(context);
        RelativeLayout.LayoutParams swipeTextViewLp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        swipeTextViewLp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        swipeTextView.setText(context.getString(R.string.activity_swipe_to_activate));
        swipeTextView.setTextColor(ContextCompat.getColor(context, R.color.arlo_gray));
        backgroundRect.addView(swipeTextView,swipeTextViewLp);

        swipeButtonImageView = new ImageView(context);
        swipeButtonImageView.setImageDrawable(typedArray.getDrawable(R.styleable.AlarmSwipeButton_swipeButtonImage));
        // Recycled right after the only attribute read, so the TypedArray must not be used past
        // this point.
        typedArray.recycle();
        // Params for the rest-position circle: knob-sized, at the left edge and vertically
        // centered, so the circle sits exactly where the knob starts.
        RelativeLayout.LayoutParams swipeButtonLp
                = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.alarm_swipe_button_width),(int) getResources().getDimension(R.dimen.alarm_swipe_button_height));
        swipeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        swipeButtonLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);


        Drawable lowerCircle = ContextCompat.getDrawable(context, R.drawable.siren_swipe_lower_circle_drawable);
        ImageView lowerCircleImageView = new ImageView(context);
        lowerCircleImageView.setImageDrawable(lowerCircle);

        addView(lowerCircleImageView,swipeButtonLp);

        // Zero width in its params, so the fill is invisible until a drag sets its right edge
        // directly.
        RelativeLayout.LayoutParams followingRectLp = new RelativeLayout.LayoutParams(0,(int) getResources().getDimension(R.dimen.alarm_swipe_button_height));
        followingRect = new View(context);
        followingRect.setBackgroundColor(ContextCompat.getColor(context, R.color.siren_slidebutton));
        followingRectLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        followingRectLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        followingRect.setLeft((int) getResources().getDimension(R.dimen.alarm_swipe_button_width)/2);
        addView(followingRect,followingRectLp);

        RelativeLayout.LayoutParams swipeButtonImageViewLp
                = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.alarm_swipe_button_width),(int) getResources().getDimension(R.dimen.alarm_swipe_button_height));

        swipeButtonImageViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        swipeButtonImageViewLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        // Added last so it draws above the track, circle and fill, since children are drawn in the
        // order they were added.
        addView(swipeButtonImageView,swipeButtonImageViewLp);
        // Returning true for ACTION_DOWN in onTouch is what makes the later MOVE and UP events
        // arrive here.
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN){
            startEventX = event.getX();
            return true;
        }else if(event.getAction()==MotionEvent.ACTION_MOVE){
            // Dragging only starts if the finger went down within one knob width of the left edge,
            // where the knob rests; a touch further along the track moves nothing.
            if (startEventX< swipeButtonImageView.getWidth()) {
                // The knob is centered under the finger, so it follows only while both halves fit.
                // Example: knob 100 px and view 600 px; a finger at 300 gives knob x 200 and a
                // fill from 50 to 300, while a finger at 40 moves nothing.
                if (event.getX() > (swipeButtonImageView.getWidth() / 2)) {
                    if (event.getX() + (swipeButtonImageView.getWidth() / 2) < this.getWidth()) {
                        // The listener receives every accepted MOVE event as well as the
                        // completing UP, so it has to check the action itself.
                        listener.handleSlide(event);

                        swipeButtonImageView.setX(event.getX() - (swipeButtonImageView.getWidth() / 2));
                        this.followingRect.setRight((int) event.getX());
                        this.followingRect.setLeft((int) getResources().getDimension(R.dimen.alarm_swipe_button_width)/2);

                    }
                }
                // Finger past the right limit: the knob snaps flush with the right edge and the
                // fill ends at its center. With the sizes above, a finger at 580 puts the knob at
                // 500 and the fill's right edge at 550.
                if (event.getX() + (swipeButtonImageView.getWidth() / 2) > this.getWidth()) {
                    if (swipeButtonImageView.getX() + (swipeButtonImageView.getWidth() / 2) < this.getWidth()) {

                        swipeButtonImageView.setX(this.getWidth() - swipeButtonImageView.getWidth());
                        this.followingRect.setRight((int) swipeButtonImageView.getX() + (swipeButtonImageView.getWidth() / 2));
                        this.followingRect.setLeft((int) getResources().getDimension(R.dimen.alarm_swipe_button_width)/2);

                    }
                }
            }

            return true;
        }else if(event.getAction()==MotionEvent.ACTION_UP){

            // Completion needs the knob's right edge past 99% of the width. For a 600 px view that
            // is 594: the snapped knob (edge 600) meets it, and a finger-centered knob meets it
            // only with the finger past 544.
            if(swipeButtonImageView.getX()+swipeButtonImageView.getWidth()>this.getWidth()*0.99) {
                listener.handleSlide(event);
            }else{
                moveButtonBack();
            }
            return true;
        }

        // Any other action, ACTION_CANCEL included, is not consumed and leaves the knob where it
        // is.
        return false;
    }

    private void moveButtonBack(){
        // Animates the knob's x from where it was released down to 0 over
        // MOVE_BUTTON_BACK_DURATION milliseconds with ease-in-out timing.
        final ValueAnimator increaseMessageRectAnimator = ValueAnimator.ofFloat(swipeButtonImageView.getX(),0f);
        increaseMessageRectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        increaseMessageRectAnimator.addUpdateListener(valueAnimator -> {
            float value = (float) increaseMessageRectAnimator.getAnimatedValue();
            swipeButtonImageView.setX(value);
            // Keeps the fill ending at the knob's center on each frame, so at value 0 its right
            // edge equals its left edge and the fill vanishes.
            followingRect.setRight((int)value+swipeButtonImageView.getWidth()/2);
            followingRect.setLeft((int) getResources().getDimension(R.dimen.alarm_swipe_button_width)/2);
        });

        increaseMessageRectAnimator.setDuration(MOVE_BUTTON_BACK_DURATION);
        increaseMessageRectAnimator.start();
    }

    /**
     * Jumps knob and fill straight to the rest state with no animation: the fill's left and right
     * edges both sit at half the knob width, giving it zero width.
     */
    public void resetProgress(){
        swipeButtonImageView.setX(0);
        followingRect.setLeft((int) getResources().getDimension(R.dimen.alarm_swipe_button_width)/2);
        followingRect.setRight((int) getResources().getDimension(R.dimen.alarm_swipe_button_width)/2);
    }

    public void setSlideButtonListener(SlideButtonListener listener){
        this.listener = listener;
    }
}
