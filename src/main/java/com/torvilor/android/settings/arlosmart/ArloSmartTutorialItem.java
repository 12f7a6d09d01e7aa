/*
 * Holds the title, subtitle, image and layout for one tutorial page plus its button labels. It is
 * Serializable so a list of items can travel in fragment arguments.
 */
package com.torvilor.android.settings.arlosmart;

import android.text.Spannable;

import java.io.Serializable;

public class ArloSmartTutorialItem implements Serializable {

    public String title, subtitle;
    public int imageResourceId, layoutId;
    public String primaryButton, secondaryButton;
    /**
     * Transient, so Java serialization leaves it out and a deserialized item returns null here.
     */
    private transient Spannable additionalInfo;

    public ArloSmartTutorialItem(String title, String subtitle, int imageResourceId, int layoutId, String primaryButton, String secondaryButton) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageResourceId = imageResourceId;
        this.layoutId = layoutId;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    public Spannable getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Spannable additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
