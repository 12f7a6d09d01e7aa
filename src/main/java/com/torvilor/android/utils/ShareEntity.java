package com.torvilor.android.utils;

/**
 * What a recordings share request returns: the link to copy, or the e-mail's subject and body.
 */
public class ShareEntity {

    private String copyLink;
    private String contentType;
    private String subject;
    private String content;

    public String getCopyLink() {
        return copyLink;
    }

    public void setCopyLink(String copyLink) {
        this.copyLink = copyLink;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
