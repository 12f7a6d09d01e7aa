/*
 * Holds one pager page: an image resource plus an optional title, description and help article
 * key.
 */
package com.torvilor.android.pager;

/**
 * Model of image item that has resource image id and text information
 */
public class ImageViewItem {

    private int resourceId;
    private String title;
    private String description;
    /**
     * A non-null key makes the adapter show a learn-more link for the page.
     */
    private String kbArticleKey;

    public ImageViewItem(int resourceId, String title, String description, String kbArticleKey) {
        this.resourceId = resourceId;
        this.title = title;
        this.description = description;
        this.kbArticleKey = kbArticleKey;
    }

    /**
     * Leaves the text fields null, so the adapter shows only the image.
     */
    public ImageViewItem(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getKbArticleKey() {
        return kbArticleKey;
    }
}
