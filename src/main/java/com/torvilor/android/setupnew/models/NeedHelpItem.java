package com.torvilor.android.setupnew.models;

/**
 * One entry of the setup help list: a title and the text shown under it.
 */
public class NeedHelpItem {

    private String title;
    private String description;

    public NeedHelpItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
