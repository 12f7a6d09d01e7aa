/*
 * Holds the SIP account and call parameters built by SipStreamingUtils: id, callee URI, domain,
 * port, conference id and password. Only the id can be changed after construction.
 */
package com.torvilor.android.stream.sip;

public class SipStreamingInfo {

    private String id;
    private String calleeUri;
    private String domain;
    private int port;
    private String conferenceId;
    private String password;
    private boolean isFailed = false;
    private boolean isRegistered = false;

    public SipStreamingInfo() {

    }

    /**
     * SipStreamingUtils passes the stored token as the password here, not a field from the server
     * JSON.
     */
    public SipStreamingInfo(String id, String calleeUri, String domain, int port, String conferenceId, String password) {
        this.id = id;
        this.calleeUri = calleeUri;
        this.domain = domain;
        this.port = port;
        this.conferenceId = conferenceId;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCalleeUri() {
        return calleeUri;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getPassword() {
        return password;
    }

}
