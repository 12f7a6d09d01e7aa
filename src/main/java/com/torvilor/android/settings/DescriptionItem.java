/*
 * A settings-list row that only shows text. It reports the description item type and answers false
 * to each submenu, radio, check, switch, toggle, seek bar and camera query, with no group or group
 * position. Its display options (background and title colours, a support image and its colour
 * filter, centring, bottom alignment, minimized and alpha flags) are stored here for whatever
 * renders the row to read. setClickableTitle turns one phrase of the current title into a link,
 * after which isSpannableTitle reports true and getSpannableTitle returns the built text.
 */
package com.torvilor.android.settings;

import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.torvilor.android.utils.ClickableTextUtils;

public class DescriptionItem implements Item {

    /**
     * The boxed Integer fields stay null until their setters run, so their getters can return
     * null.
     */
    private Integer backgroundColor;
    private Integer titleColor;
    private Integer supportImageDrawableId;
    private Integer supportImageColorFilter;
    private SpannableString spannableTitle;
    /**
     * Both this colour and the underline flag are read each time the link span draws, not copied
     * when the link is built, so setting them after setClickableTitle still changes how the link
     * looks; the colour is 0 until set.
     */
    private int titleActionColor;
    /**
     * Set only by setClickableTitle and never cleared, so it stays true even after setTitle
     * replaces the plain title.
     */
    private boolean isSpannableTitle;
    private boolean isUnderlineText;

    /**
     * Public, and also reachable through getItemObject and setItemObject.
     */
    public Object itemObject;
    private String title;
    private boolean useAlphaAllowed = false;
    private boolean useMinimized = false;
    private boolean isEnabled = true;

    private boolean isCentered = false;
    private boolean isBottomAligned = false;

    public DescriptionItem(String title) {
        this.title = title;
    }

    @Override
    public ITEM_TYPE getType() {
        return ITEM_TYPE.description;
    }

    @Override
    public boolean isSubmenu() {
        return false;
    }

    @Override
    public boolean isRadio() {
        return false;
    }

    @Override
    public boolean isCheck() {
        return false;
    }

    @Override
    public boolean isSwitch() {
        return false;
    }

    @Override
    public boolean isToggle() {
        return false;
    }

    @Override
    public void resetStyle(){
        // do nothing
    }

    @Override
    public boolean isSeekBar() {
        return false;
    }

    @Override
    public boolean isCameraItem() {
        return false;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Does not rebuild spannableTitle, so a link built earlier keeps showing the old title text.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds the link from the title as it is now, so setTitle must come first; a null action only
     * fails later, with a NullPointerException when the link is clicked.
     */
    public void setClickableTitle(String phrase, final EntryItemClickAction action) {
        this.spannableTitle = ClickableTextUtils.createLink(getTitle(), phrase, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                action.performAction();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The super call applies the default link style first, and the next two lines then
                // replace its colour and underline with this item's settings.
                super.updateDrawState(ds);
                ds.setColor(titleActionColor);
                ds.setUnderlineText(isUnderlineText);
            }
        });
        isSpannableTitle = true;
    }

    public boolean isSpannableTitle() {
        return isSpannableTitle;
    }

    /**
     * The Integer is unboxed into an int field, so passing null throws a NullPointerException.
     */
    public void setTitleActionColor(Integer titleActionColor){
        this.titleActionColor = titleActionColor;
    }

    public void setUnderlineText(boolean isUnderline){
        this.isUnderlineText = isUnderline;
    }

    public SpannableString getSpannableTitle() {
        return spannableTitle;
    }

    public Integer getSupportImageDrawableId() {
        return supportImageDrawableId;
    }

    public void setSupportImageDrawableId(Integer supportImageDrawableId) {
        this.supportImageDrawableId = supportImageDrawableId;
    }

    public Integer getSupportImageColorFilter() {
        return supportImageColorFilter;
    }

    public void setSupportImageColorFilter(Integer supportImageColorFilter) {
        this.supportImageColorFilter = supportImageColorFilter;
    }

    @Override
    public Integer getGroup() {
        return null;
    }

    public Integer getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Integer titleColor) {
        this.titleColor = titleColor;
    }

    @Override
    public Integer getGroupPosition() {
        return null;
    }

    @Override
    public Object getItemObject() {
        return itemObject;
    }

    public void setItemObject(Object item) {
        itemObject = item;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isUseAlphaAllowed() {
        return useAlphaAllowed;
    }

    public void setUseAlphaAllowed(boolean useAlphaAllowed) {
        this.useAlphaAllowed = useAlphaAllowed;
    }

    public boolean isUseMinimized() {
        return useMinimized;
    }

    public void setUseMinimized(boolean useMinimized) {
        this.useMinimized = useMinimized;
    }

    public boolean isCentered() {
        return isCentered;
    }

    public void setCentered(boolean centered) {
        isCentered = centered;
    }

    public boolean isBottomAligned() {
        return isBottomAligned;
    }

    public void setBottomAligned(boolean bottomAligned) {
        isBottomAligned = bottomAligned;
    }

    /**
     * Callback that runs when the clickable part of the title is tapped.
     */
    public interface EntryItemClickAction {
        public void performAction();
    }

}
