/*
 * Runs the first half of the snackbar sequence for SettingsCallAFriendFragment: the strip becomes
 * visible as the slide-up starts, and once it ends the slideDown animation starts after the given
 * delay in milliseconds.
 */
package com.torvilor.android.settings;

import android.view.View;
import android.view.animation.Animation;

class SnackbarSlideUpListener implements Animation.AnimationListener {
    final SettingsCallAFriendFragment fragment;
    final Animation slideDown;
    final long duration;

    SnackbarSlideUpListener(SettingsCallAFriendFragment settingsCallAFriendFragment, Animation slideDownAnimation, long durationMilliseconds) {
        fragment = settingsCallAFriendFragment;
        slideDown = slideDownAnimation;
        duration = durationMilliseconds;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        fragment.snackbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The delay is posted on the view itself, so it is 900 ms for a SHORT message.
        fragment.snackbar.postDelayed(() -> fragment.snackbar.startAnimation(slideDown), duration);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing
    }
}
