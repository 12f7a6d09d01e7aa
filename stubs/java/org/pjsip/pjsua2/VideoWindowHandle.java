/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the handle of the view a
 * video window shows in.
 */
package org.pjsip.pjsua2;

public class VideoWindowHandle {

    private final WindowHandle handle = new WindowHandle();

    public WindowHandle getHandle() {
        return handle;
    }

    public synchronized void delete() {
        handle.setWindow(null);
    }
}
