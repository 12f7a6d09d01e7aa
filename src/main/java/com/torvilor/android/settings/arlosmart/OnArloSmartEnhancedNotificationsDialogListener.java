/*
 * Callbacks for the audio, motion, learn-more and close actions, each passed the enhanced
 * notifications dialog fragment that raised it.
 */
package com.torvilor.android.settings.arlosmart;

public interface OnArloSmartEnhancedNotificationsDialogListener {
    void onAudioClick(ArloSmartEnhancedNotificationsDialogFragment fragment);
    void onMotionClick(ArloSmartEnhancedNotificationsDialogFragment fragment);
    void onLearnMoreClick(ArloSmartEnhancedNotificationsDialogFragment fragment);
    void onCloseClick(ArloSmartEnhancedNotificationsDialogFragment fragment);
}
