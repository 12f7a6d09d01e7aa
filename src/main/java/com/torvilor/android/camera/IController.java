/*
 * Declares stream start and stop calls and an error callback for implementers.
 */
package com.torvilor.android.camera;

public interface IController {
    void playStream();
    void stopStream();
    void onErrorReceived(String intentFilter);
}
