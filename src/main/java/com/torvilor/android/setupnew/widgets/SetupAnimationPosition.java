/*
 * Holds a fixed x/y position for a setup animation plus a flag for whether it sits on top of the
 * image. The flag is true unless the three-argument constructor sets it, and there are no setters.
 */
package com.torvilor.android.setupnew.widgets;

import java.io.Serializable;

public class SetupAnimationPosition implements Serializable {

    private float x;
    private float y;
    private boolean isOnTopOfImage = true;

    public SetupAnimationPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public SetupAnimationPosition(float x, float y, boolean isOnTopOfImage) {
        this(x, y);
        this.isOnTopOfImage = isOnTopOfImage;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isOnTopOfImage() {
        return isOnTopOfImage;
    }
}
