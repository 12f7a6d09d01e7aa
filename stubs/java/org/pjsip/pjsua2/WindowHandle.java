/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): holds the Android surface a
 * video window would draw on.
 */
package org.pjsip.pjsua2;

import android.view.Surface;

public class WindowHandle {

    private Surface window;

    public void setWindow(Surface surface) {
        window = surface;
    }
}
