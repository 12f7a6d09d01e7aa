/*
 * Combines an image ViewPager with dot tabs and a Lottie animation placed over a chosen point of
 * the pager. setup inflates the layout and links the tabs to the pager. setAnimation loads and
 * plays an animation and installs a layout listener that calls positionAnimation whenever the
 * animation view's bounds change. positionAnimation turns the fractional point from
 * setAnimationPosition into percentages for two guidelines and anchors the animation's top-left
 * corner to them, so its centre lands on that point. The position must be set before a layout
 * change happens, because positioning silently does nothing while it is null.
 */
package com.torvilor.android.pager;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.torvilor.android.R;
import com.torvilor.android.setupnew.widgets.ImageWithAnimationConstraintLayout;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.widget.PixelUtil;

public class PagerWithAnimationConstraintLayout extends FrameLayout {


    public static final String TAG = ImageWithAnimationConstraintLayout.class.getSimpleName();
    private LottieAnimationView lottieAnimationView;
    /**
     * Moved by positionAnimation; the animation's left and top edges are constrained to them.
     */
    private Guideline vGuideline, hGuideline;
    private SetupAnimationPosition animationPosition;
    private ViewPager mImageViewPager;
    /**
     * Kept so setAnimation can remove the previous listener before adding a new one, leaving at
     * most one attached.
     */
    private OnLayoutChangeListener animationLayoutListener;

    private RelativeLayout rlPager;

    public PagerWithAnimationConstraintLayout(@NonNull Context context) {
        super(context);
        setup();
    }

    public PagerWithAnimationConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PagerWithAnimationConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.pager_with_animation_constraint_layout, this, true);
        lottieAnimationView = findViewById(R.id.image_with_animation_layout_animation);
        rlPager = findViewById(R.id.rlPager);
        mImageViewPager = findViewById(R.id.pager);

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // Passing true lets the dots refresh when the adapter changes.
        tabLayout.setupWithViewPager(mImageViewPager, true);

        vGuideline = findViewById(R.id.image_with_animation_layout_guideline_vertical);
        hGuideline = findViewById(R.id.image_with_animation_layout_guideline_horizontal);
    }

    public void setAnimation(@RawRes int resId) {

        // A resource id of 0 means no animation, so the view is hidden instead.
        if (resId != 0) {
            lottieAnimationView.setAnimation(resId);
            lottieAnimationView.removeOnLayoutChangeListener(animationLayoutListener);
            animationLayoutListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Skips layouts where the bounds did not move, so the requestLayout issued by
                    // positioning does not keep re-triggering it.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        positionAnimation();
                    }
                }
            };
            lottieAnimationView.addOnLayoutChangeListener(animationLayoutListener);
            lottieAnimationView.playAnimation();
        } else {
            lottieAnimationView.setVisibility(GONE);
        }

    }

    public void positionAnimation() {
        // Posted so it runs after the current layout pass, when the views report their measured
        // sizes.
        post(() -> {

            if (lottieAnimationView.getVisibility() != View.VISIBLE || animationPosition == null) {
                return;
            }
            // A size of zero means the animation has not been laid out yet, and the centring maths
            // below would place it wrongly.
            if (lottieAnimationView.getWidth() <= 0 || lottieAnimationView.getHeight() <= 0) {
                return;
            }
            float imageMiddleX = mImageViewPager.getWidth() * animationPosition.getX() + mImageViewPager.getLeft();
            // Target point in this view's coordinates: the fraction of the pager size plus the
            // pager's offset, lifted 7 dp.
            float imageMiddleY = mImageViewPager.getHeight() * animationPosition.getY() + mImageViewPager.getTop() - PixelUtil.dpToPx(getContext(), 7);

            ConstraintLayout.LayoutParams vLayoutParams = (ConstraintLayout.LayoutParams) vGuideline.getLayoutParams();
            // Shifts left by half the animation width and divides by this view's width. A pager
            // 1000 px wide at left 40 with x 0.5 gives 540, and a 200 px animation then starts at
            // 440; in a 1080 px parent that is about 0.407.
            vLayoutParams.guidePercent = (imageMiddleX - lottieAnimationView.getWidth() / 2f) / getWidth();
            vGuideline.setLayoutParams(vLayoutParams);


            ConstraintLayout.LayoutParams hLayoutParams = (ConstraintLayout.LayoutParams) hGuideline.getLayoutParams();
            // Same for the vertical axis, using the animation's half height and this view's
            // height.
            hLayoutParams.guidePercent = (imageMiddleY - lottieAnimationView.getHeight() / 2f) / getHeight();
            hGuideline.setLayoutParams(hLayoutParams);


            ConstraintLayout.LayoutParams animationLayoutParams = (ConstraintLayout.LayoutParams) lottieAnimationView.getLayoutParams();
            animationLayoutParams.leftToRight = vGuideline.getId();
            animationLayoutParams.topToBottom = hGuideline.getId();
            lottieAnimationView.setLayoutParams(animationLayoutParams);

            // Raising the pager's elevation by 2 dp makes it draw above the animation when the
            // animation should sit behind the image.
            if (!animationPosition.isOnTopOfImage()) {
                ViewCompat.setTranslationZ(mImageViewPager, PixelUtil.dpToPx(getContext(), 2));
            }

            // Applies the new guideline percentages and constraints.
            requestLayout();
        });

    }

    public void setAnimationPosition(SetupAnimationPosition animationPosition) {
        this.animationPosition = animationPosition;
    }

    public void setImageViewPagerAdapter(PagerAdapter pagerAdapter){
        mImageViewPager.setAdapter(pagerAdapter);
    }

    public void setPagerLayoutVisible(boolean visible) {
        rlPager.setVisibility(visible ? VISIBLE : GONE);
    }

    public ViewPager getImageViewPager(){
        return mImageViewPager;
    }

    public void setImageViewPager(ViewPager viewPager){
        // Only swaps the reference used by the adapter setter and positioning; the tabs stay
        // linked to the pager found in setup.
        mImageViewPager = viewPager;
    }

    public void setAnimaionVisible(boolean visible){
        lottieAnimationView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAnimationSpeed(float speed){
        lottieAnimationView.setSpeed(speed);
    }

    public float getAnimationSpeed(){
        return lottieAnimationView.getSpeed();
    }

    public void setAnimationSize(int width, int height){
        // The cast relies on the animation view sitting in a ConstraintLayout, as
        // positionAnimation also does.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lottieAnimationView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        lottieAnimationView.setLayoutParams(lp);
    }
}
