/*
 * Callback that receives each new SoundRecorderController.STATE from the recorder controller.
 */
package com.torvilor.android.soundplayer;

public interface OnRecorderControllerStateChangedListener {
    void onRecorderControllerStateChanged(SoundRecorderController.STATE state);
}
