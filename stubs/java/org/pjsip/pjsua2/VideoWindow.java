/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a window showing a call's
 * video, bound to the handle of a view's surface. Nothing is drawn.
 */
package org.pjsip.pjsua2;

public class VideoWindow {

    private final int id;
    private VideoWindowHandle window;

    public VideoWindow(int windowId) {
        id = windowId;
    }

    public void setWindow(VideoWindowHandle window) {
        this.window = window;
    }

    public synchronized void delete() {
        window = null;
    }
}
