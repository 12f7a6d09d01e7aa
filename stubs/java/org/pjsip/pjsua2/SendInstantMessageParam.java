/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): an instant message to send within a call.
 */
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
    private String content;
    private String contentType = "text/plain";

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        content = value;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        contentType = value;
    }
}
