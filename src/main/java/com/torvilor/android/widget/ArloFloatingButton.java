/*
 * Builds a horizontal row with a text label on the left and a round image button on the right, and
 * reports taps on the image to one registered listener. Each constructor runs setup first, so both
 * children and their layout params exist before parseAttributes writes into them. The SIZE enum
 * holds the image size in dp and converts it to pixels for a given context. The two animate
 * methods move both children together: the image scales and the label fades over the same
 * duration. The label's end callback then sets both to their final values and notifies the caller.
 */
package com.torvilor.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilor.android.R;

public class ArloFloatingButton extends LinearLayout implements View.OnClickListener
{
    private ImageView mImageViewButton;

    private ArloTextView mTextView;

    private OnArloFloatingButtonClickListener mClickListener;

    /**
     * Starts at normal so setup can size the image before any attributes are read; a size
     * attribute may replace it afterwards.
     */
    private SIZE mSize = SIZE.normal;

    @Override
    public void onClick(View view)
    {
        // Only taps on the image reach the listener; the label is made clickable but gets no click
        // listener here, so its taps never come to this method.
        if(view.equals(mImageViewButton))
            if(mClickListener != null)
                mClickListener.onArloFloatingButtonClick(this);
    }

    /**
     * Image sizes in dp: normal is 60 by 60 and mini is 50 by 50, converted to pixels through
     * PixelUtil for the context passed in.
     */
    public enum SIZE {
        normal(60, 60),
        mini(50, 50);

        private int imageWidth;
        private int imageHeight;

        public int getImageWidth(Context ctx) {return PixelUtil.dpToPx(ctx, imageWidth);}
        public int getImageHeight(Context ctx) {return PixelUtil.dpToPx(ctx, imageHeight);}

        SIZE(int imageWidth, int imageHeight)
        {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }

   public interface OnArloFloatingButtonClickListener
    {
        /**
         * Receives the whole floating button, not the inner image, because onClick passes this.
         */
        void onArloFloatingButtonClick(View view);
    }

   /**
    * Called by animateAppear or animateDisappear once the label's animation has ended.
    */
   public interface OnAnimationEndListener
   {
       void onAnimationEnd();
   }

    /**
     * Code-only constructor: with no attributes, the button keeps normal size and gets no image,
     * background or label text from XML.
     */
    public ArloFloatingButton(Context context) {
        super(context);
        setup();
    }

    public ArloFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
        parseAttributes(context, attrs);
    }

    public ArloFloatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
        parseAttributes(context, attrs);
    }

    public void setOnArloFloatingButtonClickListener(OnArloFloatingButtonClickListener onArloFloatingButtonClickListener)
    {
        mClickListener = onArloFloatingButtonClickListener;
    }

    private void setup()
    {
        setOrientation(HORIZONTAL);

        mTextView = new ArloTextView(this.getContext());
        mTextView.setClickable(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The 20 right margin separates the label from the image and is applied as raw pixels, not
        // dp.
        layoutParams.setMargins(0, 0, 20, 0);
        addView(mTextView, layoutParams);

        mImageViewButton = new ImageView(this.getContext());
        mImageViewButton.setClickable(true);
        // Sized from mSize while it is still normal; a size attribute later resizes these same
        // params in place.
        layoutParams = new LinearLayout.LayoutParams(mSize.getImageWidth(this.getContext()), mSize.getImageHeight(this.getContext()));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(mImageViewButton, layoutParams);


        // The layout itself listens for image clicks and forwards them through onClick.
        mImageViewButton.setOnClickListener(this);
    }

    private void parseAttributes(Context cxt, AttributeSet attrs)
    {
        // No default style attribute or style resource is given, so only values from attrs or the
        // theme are read.
        TypedArray typedArray = cxt.obtainStyledAttributes(attrs, R.styleable.ArloFloatingButtonAttrs,
                0, 0);
        
        // Attribute indices within R.styleable.ArloFloatingButtonAttrs
        for (int i = 0; i < typedArray.getIndexCount(); i++)
        {
            int attr = typedArray.getIndex(i);
            
            // Each case is an attribute's position in the styleable array.
            switch (attr)
            {
                case R.styleable.ArloFloatingButtonAttrs_floatingButtonBackground:
                {
                    int resId = typedArray.getResourceId( attr, 0);
                    mImageViewButton.setBackgroundResource(resId);
                    break;
                }
                case R.styleable.ArloFloatingButtonAttrs_floatingButtonPadding:
                {
                    int padding = typedArray.getDimensionPixelSize(attr, 0);
                    mImageViewButton.setPadding(padding, padding, padding, padding);
                    break;
                }
                case R.styleable.ArloFloatingButtonAttrs_floatingButtonImage:
                {
                    int resId = typedArray.getResourceId( attr, 0);
                    mImageViewButton.setImageResource(resId);
                    break;
                }
                case R.styleable.ArloFloatingButtonAttrs_floatingButtonSize:
                {
                    // The integer is used as an index into SIZE.values(), so 0 selects normal and
                    // 1 selects mini; normal's ordinal is the fallback passed to getInteger.
                    int size = typedArray.getInteger(attr, SIZE.normal.ordinal());
                    mSize = SIZE.values()[size];
                    // Changes the params attached in setup directly, while the view is still being
                    // constructed.
                    LayoutParams params = (LayoutParams) mImageViewButton.getLayoutParams();
                    params.width = mSize.getImageWidth(this.getContext());
                    params.height = mSize.getImageHeight(this.getContext());
                    break;
                }
                case R.styleable.ArloFloatingButtonAttrs_floatingButtonText:
                {
                    String text = typedArray.getString(attr);
                    mTextView.setText(text);
                    break;
                }
                case R.styleable.ArloFloatingButtonAttrs_floatingButtonTextColor:
                {
                    // White is the fallback passed to getColor.
                    int color = typedArray.getColor(attr, ContextCompat.getColor(this.getContext(),android.R.color.white));
                    mTextView.setTextColor(color);
                    break;
                }
                default:break;
            }
        }

        // Returns the TypedArray for reuse, so it must not be read after this call.
        typedArray.recycle();
    }

    /**
     * Method animates the button appearing.
     */
    public void animateAppear(long duration, final OnAnimationEndListener listener)
    {
        // Resets the label to transparent and the image to zero scale, so the animation always
        // grows from nothing even if the button was already shown.
        mTextView.setAlpha(0);
        mImageViewButton.setScaleX(0);
        mImageViewButton.setScaleY(0);



        // Only the label's animation gets an end listener; both animations use the same duration,
        // so its end stands for both.
        mImageViewButton.animate().scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).setDuration(duration);
        mTextView.animate().alpha(1).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Writes the end values directly so they hold even if the animation stopped before
                // reaching them.
                mImageViewButton.setScaleX(1);
                mImageViewButton.setScaleY(1);
                mTextView.setAlpha(1);
                if(listener != null)
                    listener.onAnimationEnd();
            }
        });
    }

    /**
     * Method animates the button disappearing.
     */
    public void animateDisappear(long duration, final OnAnimationEndListener listener)
    {
        // Starts from the views' current scale and alpha, unlike animateAppear, which resets them
        // first.
        mImageViewButton.animate().scaleX(0).scaleY(0).setInterpolator(new DecelerateInterpolator()).setDuration(duration);
        mTextView.animate().alpha(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mImageViewButton.setScaleX(0);
                mImageViewButton.setScaleY(0);
                mTextView.setAlpha(0);
                if(listener != null)
                    listener.onAnimationEnd();
            }
        });
    }
}
