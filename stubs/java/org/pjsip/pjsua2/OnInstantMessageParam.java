/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a received instant
 * message. None arrives here, as there is no SIP transport.
 */
package org.pjsip.pjsua2;

public class OnInstantMessageParam {

    private final String fromUri;
    private final String toUri;
    private final String contactUri;
    private final String contentType;
    private final String msgBody;

    OnInstantMessageParam(String fromUri, String toUri, String contactUri, String contentType, String msgBody) {
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.contactUri = contactUri;
        this.contentType = contentType;
        this.msgBody = msgBody;
    }

    public String getFromUri() {
        return fromUri;
    }

    public String getToUri() {
        return toUri;
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMsgBody() {
        return msgBody;
    }
}
