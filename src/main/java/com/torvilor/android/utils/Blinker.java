/*
 * Makes a set of views blink by animating their alpha from 1 down to 0 and back forever with a
 * ValueAnimator. The blinker registers itself as the animator's update listener and pushes each
 * animated value to every view. stop() cancels the animator and leaves all views fully opaque, and
 * start() calls stop() first so only one animator runs at a time.
 */
package com.torvilor.android.utils;

import android.animation.ValueAnimator;
import android.view.View;

import com.annimon.stream.Stream;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Blinker implements ValueAnimator.AnimatorUpdateListener{

    private static final float MAX_ALPHA = 1f;
    private static final float MIN_ALPHA = 0f;
    private static final long DEFAULT_TICK_TIME_MS = 1000L;

    /**
     * A set, so adding the same view twice makes no difference.
     */
    private Set<View> mViews = new HashSet<>();
    private float mAlpha = MAX_ALPHA;
    private ValueAnimator mAnimator;
    /**
     * Duration of one fade; with REVERSE repeats a full off-and-on blink lasts twice this, e.g.
     * 2000 ms at the 1000 ms default.
     */
    private long mTickTime = DEFAULT_TICK_TIME_MS;

    public Blinker(View... views){
        addViews(Arrays.asList(views));
    }

    public void addView(View view){
        mViews.add(view);
    }

    public void addViews(Collection<View> views){
        mViews.addAll(views);
    }

    private void publishAlpha(float newAlpha){
        Stream.of(mViews).forEach(view -> view.setAlpha(newAlpha));
    }

    public boolean isStarted(){
        return mAnimator != null;
    }

    public void start(){
        stop();
        mAlpha = MAX_ALPHA;
        mAnimator = ValueAnimator.ofFloat(mAlpha, MIN_ALPHA);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setDuration(mTickTime);
        mAnimator.addUpdateListener(this);
        mAnimator.start();
    }

    public void stop(){
        // Only a running blinker resets alpha, so calling stop() on a stopped one leaves the
        // views' alpha untouched.
        if (mAnimator != null){
            mAnimator.cancel();
            mAnimator = null;
            mAlpha = MAX_ALPHA;
            publishAlpha(mAlpha);
        }
    }

    public void setTickTime(long tickTime){
        // A new tick time takes effect by restarting the animator, which only happens if it is
        // running and the value actually changed.
        if (mTickTime != tickTime){
            mTickTime = tickTime;
            if (isStarted()){
                stop();
                start();
            }
        }
    }

    public long getTickTime(){
        return mTickTime;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        mAlpha = (float) animation.getAnimatedValue();

        publishAlpha(mAlpha);
    }

}
