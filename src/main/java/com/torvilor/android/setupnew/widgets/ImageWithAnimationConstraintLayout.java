/*
 * Overlays a Lottie animation on a static image and places the animation at a fractional point of
 * that image. setImageResourceId and setAnimation show or hide the two views, and
 * setAnimationPosition must be set before positioning has any effect. positionAnimation, also run
 * when the animation view's bounds change, turns that point into percents on two guidelines and
 * pins the animation's left and top edges to them. The layout-param casts need the animation view
 * and guidelines to sit in a ConstraintLayout.
 */
package com.torvilor.android.setupnew.widgets;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.torvilor.android.R;
import com.torvilor.android.widget.PixelUtil;

public class ImageWithAnimationConstraintLayout extends FrameLayout {
    public static final String TAG = ImageWithAnimationConstraintLayout.class.getSimpleName();

    private LottieAnimationView lottieAnimationView;
    private ImageView imageView;
    /**
     * Null until setAnimationPosition is called, and positionAnimation does nothing while it is
     * null.
     */
    private SetupAnimationPosition animationPosition;
    private Guideline vGuideline;
    private Guideline hGuideline;

    public ImageWithAnimationConstraintLayout(@NonNull Context context) {
        super(context);
        setup();
    }

    public ImageWithAnimationConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ImageWithAnimationConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.image_with_animation_constraint_layout, this, true);

        imageView = findViewById(R.id.image_with_animation_layout_image);
        lottieAnimationView = findViewById(R.id.image_with_animation_layout_animation);
        vGuideline = findViewById(R.id.image_with_animation_layout_guideline_vertical);
        hGuideline = findViewById(R.id.image_with_animation_layout_guideline_horizontal);
    }

    /**
     * A null id hides the image, which also stops positionAnimation from doing anything.
     */
    public void setImageResourceId(Integer resourceId) {
        if (resourceId != null) {
            imageView.setImageResource(resourceId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * An id of 0 means no animation and hides the view.
     */
    public void setAnimation(@RawRes int animationResId) {
        if (animationResId != 0) {
            lottieAnimationView.setAnimation(animationResId);
            lottieAnimationView.setVisibility(View.VISIBLE);

            lottieAnimationView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only real bound changes re-run positioning; since positionAnimation ends
                    // with requestLayout, a layout pass that leaves the bounds unchanged starts no
                    // further round.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        positionAnimation();
                    }
                }
            });

            lottieAnimationView.playAnimation();
        } else {
            lottieAnimationView.setVisibility(GONE);
        }
    }

    public void positionAnimation() {
        post(() -> {
            if (imageView.getVisibility() == VISIBLE && lottieAnimationView.getVisibility() == VISIBLE && animationPosition != null) {

                int imageViewWidth = imageView.getWidth();
                int imageViewHeight = imageView.getHeight();

                // Zero sizes mean a view is not measured yet; the method gives up and relies on a
                // later call, such as one from the layout-change listener.
                if (imageViewWidth <= 0 || imageViewHeight <= 0) {
                    return;
                }

                if (lottieAnimationView.getWidth() <= 0 || lottieAnimationView.getHeight() <= 0) {
                    return;
                }

                // Example: a 200x100 image at left 20, top 10 with position (0.5, 0.5) gives x =
                // 100 + 20 = 120 and y = 50 + 10 = 60, then 53 after the 7 px shift at density 1;
                // a 40x40 animation in a 400x300 layout then yields guide percents 100/400 = 0.25
                // and 33/300 = 0.11.
                float x = imageViewWidth * animationPosition.getX();
                float y = imageViewHeight * animationPosition.getY();

                x += imageView.getLeft();
                y += imageView.getTop();

                y -= PixelUtil.dpToPx(getContext(), 7);//small upward offset

                {//vertical guideline
                    // Subtracting half the animation's width turns the target center into a left
                    // edge, and dividing by this layout's width gives the guideline's fraction.
                    float centeredX = x - lottieAnimationView.getWidth() / 2.0f;
                    float centeredPercent = centeredX / getWidth();

                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) vGuideline.getLayoutParams();
                    params.guidePercent = centeredPercent;
                    vGuideline.setLayoutParams(params);
                }

                {//horizontal guideline
                    float centeredY = y - lottieAnimationView.getHeight() / 2.0f;
                    float centeredPercent = centeredY / getHeight();

                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) hGuideline.getLayoutParams();
                    params.guidePercent = centeredPercent;
                    hGuideline.setLayoutParams(params);
                }

                //position animation by setting side constraints to guidelines
                {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lottieAnimationView.getLayoutParams();

                    params.leftToRight = vGuideline.getId();
                    params.topToBottom = hGuideline.getId();

                    lottieAnimationView.setLayoutParams(params);
                }

                // When isOnTopOfImage is false, the image is lifted 2 dp in Z so it draws above
                // the animation.
                if (!animationPosition.isOnTopOfImage()) {
                    ViewCompat.setTranslationZ(imageView, PixelUtil.dpToPx(getContext(), 2));
                }

                requestLayout();
            }
        });
    }

    public void setAnimationPosition(SetupAnimationPosition animationPosition) {
        this.animationPosition = animationPosition;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Only swaps the reference the other methods use; the given view is not added to this layout.
     */
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setAnimationSpeed(float speed) {
        lottieAnimationView.setSpeed(speed);
    }

    public float getAnimationSpeed() {
        return lottieAnimationView.getSpeed();
    }

    /**
     * Sizes are in pixels and take effect at the next layout.
     */
    public void setAnimationSize(int widthPx, int heightPx) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lottieAnimationView.getLayoutParams();
        lp.width = widthPx;
        lp.height = heightPx;
        lottieAnimationView.setLayoutParams(lp);
    }
}
