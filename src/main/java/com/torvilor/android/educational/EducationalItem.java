package com.torvilor.android.educational;

/**
 * One page of an educational pager: an image with its message and, for the second layout, a
 * description.
 */
public class EducationalItem implements java.io.Serializable {

    private int imageId;
    private String message;
    private String description;

    public EducationalItem(int imageId, String message) {
        this.imageId = imageId;
        this.message = message;
    }

    public int getImageId() {
        return imageId;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }
}
