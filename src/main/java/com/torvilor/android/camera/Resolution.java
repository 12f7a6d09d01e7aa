package com.torvilor.android.camera;

/**
 * One video resolution a camera offers: the capability type name (for example "1080p") and
 * its size in pixels. The natural order is by height, then width, so lists of resolutions
 * sort from the lowest to the highest.
 */
public class Resolution implements Comparable<Resolution> {

    private String name;
    private int width;
    private int height;

    public Resolution() {
    }

    public Resolution(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int compareTo(Resolution another) {
        if (height != another.height) {
            return height < another.height ? -1 : 1;
        }
        return width < another.width ? -1 : (width == another.width ? 0 : 1);
    }

    /**
     * Capabilities keep separate instances per type and per height, so two resolutions are
     * the same when name and size match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Resolution)) {
            return false;
        }
        Resolution other = (Resolution) o;
        return width == other.width && height == other.height
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (name == null ? 0 : name.hashCode()) + width) + height;
    }
}
