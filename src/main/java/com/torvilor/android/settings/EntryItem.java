/*
 * Data model for one row of a settings list, implementing Item: it holds the row's text, images,
 * colors, layout options and an attached object, which list code reads through getters and changes
 * through setters. getType reports entryItem, and the kind checks for switch, toggle, check, seek
 * bar, submenu, radio and camera all return false here, so a subclass marks its own kind by
 * overriding the one that fits. Group membership and the two switch texts are final and fixed by
 * the chosen constructor. Everything else is mutable and starts null, false, zero or at the
 * defaults shown on the fields.
 */
package com.torvilor.android.settings;

import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import com.torvilor.android.utils.ClickableTextUtils;

public class EntryItem implements Item {

    private String title;
	private String subtitle;
    /**
     * Final, so only constructors assign them: the two constructors that take textOn and textOff
     * set them, and every other constructor leaves both null.
     */
    public final String textOn, textOff;
    private String text;
	/**
	 * Package-private rather than private, so classes in this package can read or assign it
	 * without going through the accessor pair.
	 */
	Drawable drawableText;
	private Integer drawableId;
	private Drawable drawable;
	private Integer widgetId;
	private View view;
	/**
	 * Final, so a row keeps the group it was constructed with.
	 */
	public final Integer group, groupPosition; // set to null if doesnt in group

	private boolean isExpanded = false;
	private boolean isExpandable = false;


	private Integer textColorId;
	private Integer titleTextColorId;
	private Integer subtitleTextColorId;
	private Integer backgroundResourceId;
	private boolean isEditable = false;
	private boolean isEditDisabled = false;
	private Integer editIconResourceId;

	/**
	 * Optional extra image with its own click listener and color filter; all three stay null until
	 * their setters are called.
	 */
	private Integer supportImageDrawableId;
	private Integer supportImageColorFilter;
	private View.OnClickListener supportImageClickListener;

	private Integer backgroundColor;

	private Typeface titleTypeface;

	/**
	 * Public and also exposed through getItemObject and setItemObject, so the attached object can
	 * be assigned either way.
	 */
	public Object itemObject;

	/**
	 * Rows start enabled; every other boolean flag in this class starts false.
	 */
	private boolean isEnabled = true;
	
	private boolean hasPadding = false;

	private boolean isTitleMultiline = false;

	private boolean bCustomLayout = false;
	/**
	 * Stays 0 until setCustomLayoutResource is called, whatever bCustomLayout says.
	 */
	private int iCustomLayoutResource = 0;

	private boolean isArrowVisible = false;

	private boolean displayCustomViewAtBottom = false;

	private SpannableString spannableDescription;

	private Spannable titleSpannable, subtitleSpannable;

	private String textOnDisabled;

	/**
	 * Public and also reachable through getCustomView and setCustomView, so direct assignment
	 * bypasses the setter.
	 */
	public View vCustomView = null;

	private String id;

	/**
	 * Both sizes, like textMaxWidth below, stay 0 until a caller sets them.
	 */
	private int customTitleFontSize = 0;
	private int customTextFontSize = 0;

	private int textMaxWidth = 0;

	private Drawable sideDrawable;
	private Integer sideDrawableId;


	private ColorFilter colorFilterForDeselectedState;

	private boolean isTitleSensitive = false;
	private boolean isSubtitleSensitive = false;

	/**
	 * Starts as an empty string rather than null, unlike id.
	 */
	private String uniqueId = "";

	/**
	 * A plain int, so unlike the Integer resource ids it cannot be null; it holds -1 until
	 * setAlertDrawableId is called.
	 */
	private int alertDrawableId = -1;

	private boolean showProgressBar = false;

	/**
	 * Empty string until set, as with uniqueId.
	 */
	private String itemType = "";

	private String description;

	/**
	 * Takes groupPosition before group, and both are Integers that may be null for an ungrouped
	 * row; switch texts and body text start null.
	 */
	public EntryItem(Integer groupPosition, Integer group, String title, String subtitle)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.textOn = null;
		this.textOff = null;
		this.group = group;
		this.text = null;
		this.groupPosition = groupPosition;
	}
    /**
     * The Integer argument, named group, is stored as groupPosition while the group field stays
     * null, and the textOn argument becomes the subtitle; switch texts and body text stay null.
     */
    public EntryItem(Integer group, String title, String textOn)
    {
        this.title = title;
        this.subtitle = textOn;
        this.textOn = null;
        this.textOff = null;
        this.group = null;
        this.text = null;
        this.groupPosition = group;
    }
	/**
	 * Ungrouped row whose second argument, named textOn, is stored as the subtitle while the final
	 * textOn field stays null. EntryItemCamera, EntryItemCheck, EntryItemRadio and
	 * EntryItemSeekBar each chain to this constructor.
	 */
	public EntryItem(String title, String textOn) {
		this.title = title;
		this.subtitle = textOn;
		this.textOn = null;
		this.textOff = null;
		this.group = null;
		this.groupPosition = null;
		this.text = null;
	}
	/**
	 * Same as the two-string form, plus the body text later returned by getText.
	 */
	public EntryItem(String title, String textOn, String text) {
		this.title = title;
		this.subtitle = textOn;
		this.textOn = null;
		this.textOff = null;
		this.group = null;
		this.groupPosition = null;
		this.text = text;
	}
	/**
	 * The int arguments are boxed into the final Integer fields, so rows built here always have a
	 * group and position; EntryItemCheck reaches this constructor with null switch texts.
	 */
	public EntryItem(String title, String subtitle, String textOn, String textOff, int group, int groupPosition)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.textOn = textOn;
		this.textOff = textOff;
		this.group = group;
		this.groupPosition = groupPosition;
		this.text = null;
	}
	/**
	 * Sets both switch texts but no group, so group and groupPosition are null.
	 */
	public EntryItem(String title, String subtitle, String textOn, String textOff)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.textOn = textOn;
		this.textOff = textOff;
		this.group = null;
		this.groupPosition = null;
		this.text = null;
	}
    public Integer getSupportImageDrawableId() {
        return supportImageDrawableId;
    }

    public void setSupportImageDrawableId(Integer supportImageDrawableId) {
        this.supportImageDrawableId = supportImageDrawableId;
    }

    public View.OnClickListener getSupportImageClickListener() {
        return supportImageClickListener;
    }

    public void setSupportImageClickListener(View.OnClickListener supportImageClickListener) {
        this.supportImageClickListener = supportImageClickListener;
    }

    public Integer getSupportImageColorFilter() {
        return supportImageColorFilter;
    }

    public void setSupportImageColorFilter(Integer supportImageColorFilter) {
        this.supportImageColorFilter = supportImageColorFilter;
    }

    /**
     * No subclass shown overrides this, so camera, check, radio and seek bar rows also report
     * entryItem and are told apart by the boolean kind checks.
     */
    @Override
	public ITEM_TYPE getType() {
		return ITEM_TYPE.entryItem;
	}
	
	
	public boolean isEditable() {
		return isEditable;
	}
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	
	public boolean isEditDisabled() {
		return isEditDisabled;
	}
	public void setEditDisabled(boolean isEditDisabled) {
		this.isEditDisabled = isEditDisabled;
	}


	public Integer getEditIconResourceId() {
		return editIconResourceId;
	}
	public void setEditIconResourceId(Integer editIconResourceId) {
		this.editIconResourceId = editIconResourceId;
	}


	/**
	 * Returns the same final field as getTextOn; it is null unless one of the four-string
	 * constructors set it.
	 */
	public String getSwitchTextOn()
	{
		return textOn;
	}
	public String getSwitchTextOff()
	{
		return textOff;
	}

	@Override
	public Integer getGroup() {
		return group;
	}
	@Override
	public Integer getGroupPosition() {
		return groupPosition;
	}


	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}


	public boolean isArrowVisible() {
		return isArrowVisible;
	}
	public void setArrowVisible(boolean isArrowVisible) {
		this.isArrowVisible = isArrowVisible;
	}


	public Drawable getDrawableText() {
		return drawableText;
	}
	public void setDrawableText(Drawable drawableText) {
		this.drawableText = drawableText;
	}
	public Integer getDrawableId() {
		return drawableId;
	}
	public void setDrawableId(Integer drawableId) {
		this.drawableId = drawableId;
	}
	public Drawable getDrawable() {
		return drawable;
	}
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	public Integer getWidgetId() {
		return widgetId;
	}
	public void setWidgetId(Integer widgetId) {
		this.widgetId = widgetId;
	}
	public View getView() {
		return view;
	}
	public void setView(View view) {
		this.view = view;
	}


	public boolean isExpanded() {
		return isExpanded;
	}
	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}


	public Integer getTextColorId() {
		return textColorId;
	}
	public void setTextColorId(Integer textColorId) {
		this.textColorId = textColorId;
	}


	public Integer getTitleTextColorId() {
		return titleTextColorId;
	}
	public void setTitleTextColorId(Integer titleTextColorId) {
		this.titleTextColorId = titleTextColorId;
	}


	public Integer getSubtitleTextColorId() {
		return subtitleTextColorId;
	}
	public void setSubtitleTextColorId(Integer subtitleTextColorId) {
		this.subtitleTextColorId = subtitleTextColorId;
	}


	public Integer getBackgroundResourceId() {
		return backgroundResourceId;
	}
	public void setBackgroundResourceId(Integer backgroundResourceId) {
		this.backgroundResourceId = backgroundResourceId;
	}


	public Integer getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}


	@Override
	public Object getItemObject() {
		return itemObject;
	}
	public void setItemObject(Object itemObject) {
		this.itemObject = itemObject;
	}


	public boolean getCustomLayout() {
		return bCustomLayout;
	}
	public void setCustomLayout(boolean bCustomLayout) {
		this.bCustomLayout = bCustomLayout;
	}
	public int getCustomLayoutResource() {
		return iCustomLayoutResource;
	}
	public void setCustomLayoutResource(int iCustomLayoutResource) {
		this.iCustomLayoutResource = iCustomLayoutResource;
	}


	/**
	 * Puts only the background resource, background color and title text color back to null. The
	 * general and subtitle text colors, typeface, side drawables and any subclass selected-state
	 * colors keep their values.
	 */
	@Override
	public void resetStyle()
	{
		backgroundResourceId = null;
		backgroundColor = null;
		titleTextColorId = null;
	}
	/**
	 * Each kind check returns false here; subclasses override the one that describes them, for
	 * example EntryItemCheck returns true from isCheck.
	 */
	@Override
	public boolean isSwitch() {
		return false;
	}
	@Override
	public boolean isToggle() {
		return false;
	}
	@Override
	public boolean isCheck() {
		return false;
	}
	@Override
	public boolean isSeekBar() {
		return false;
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
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}
		
	/**
	 * Kept apart from the title string: setting a Spannable does not change getTitle, and the two
	 * are stored and returned independently.
	 */
	public Spannable getTitleSpannable()
	{
		return titleSpannable;
	}
	public void setTitleSpannable(Spannable spannable)
	{
		titleSpannable = spannable;
	}

	public Spannable getSubtitleSpannable()
	{
		return subtitleSpannable;
	}
	public void setSubtitleSpannable(Spannable spannable)
	{
		subtitleSpannable = spannable;
	}
	public boolean isExpandable() {
		return isExpandable;
	}
	public void setExpandable(boolean isExpandable) {
		this.isExpandable = isExpandable;
	}
	public String getTextOnDisabled() {
		return textOnDisabled;
	}
	public void setTextOnDisabled(String textOnDisabled) {
		this.textOnDisabled = textOnDisabled;
	}
	public View getCustomView() {
		return vCustomView;
	}
	public void setCustomView(View vCustomView) {
		this.vCustomView = vCustomView;
	}
	/**
	 * EntryItemCheck and EntryItemRadio override getId and setId with their own field, so for
	 * those rows this private field stays null.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public boolean hasPadding() {
		return hasPadding;
	}

	public void setPaddingEnabled(boolean hasPadding) {
		this.hasPadding = hasPadding;
	}
	public boolean isTitleMultiline() {
		return isTitleMultiline;
	}
	public void setTitleMultiline(boolean isTitleMultiline) {
		this.isTitleMultiline = isTitleMultiline;
	}
	public int getCustomTitleFontSize() {
		return customTitleFontSize;
	}
	public void setCustomTitleFontSize(int customTitleFontSize) {
		this.customTitleFontSize = customTitleFontSize;
	}
	public int getCustomTextFontSize() {
		return customTextFontSize;
	}
	public void setCustomTextFontSize(int customTextFontSize) {
		this.customTextFontSize = customTextFontSize;
	}
	public int getTextMaxWidth() {
		return textMaxWidth;
	}
	public void setTextMaxWidth(int textMaxWidth) {
		this.textMaxWidth = textMaxWidth;
	}
	public Integer getSideDrawableId() {
		return sideDrawableId;
	}

	public void setSideDrawableId(Integer sideDrawableId) {
		this.sideDrawableId = sideDrawableId;
	}

	public Drawable getSideDrawable() {
		return sideDrawable;
	}

	public void setSideDrawable(Drawable sideDrawable) {
		this.sideDrawable = sideDrawable;
	}
	public boolean isDisplayCustomViewAtBottom() {
		return displayCustomViewAtBottom;
	}

	public void setDisplayCustomViewAtBottom(boolean displayCustomViewAtBottom) {
		this.displayCustomViewAtBottom = displayCustomViewAtBottom;
	}

	public Typeface getTitleTypeface() {
		return titleTypeface;
	}
	public void setTitleTypeface(Typeface typeface)
	{
		titleTypeface = typeface;
	}
	
	public ColorFilter getColorFilterForDeselectedState() {
		return colorFilterForDeselectedState;
	}
	public void setColorFilterForDeselectedState(
			ColorFilter colorFilterForDeselectedState) {
		this.colorFilterForDeselectedState = colorFilterForDeselectedState;
	}

	public boolean isTitleSensitive() {
		return isTitleSensitive;
	}

	public void setTitleSensitive(boolean isTitleSensitive) {
		this.isTitleSensitive = isTitleSensitive;
	}

	public boolean isSubtitleSensitive() {
		return isSubtitleSensitive;
	}

	public void setSubtitleSensitive(boolean isSubtitleSensitive) {
		this.isSubtitleSensitive = isSubtitleSensitive;
	}
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getTextOn() {
		return textOn;
	}

	public int getAlertDrawableId() {
		return alertDrawableId;
	}

	public void setAlertDrawableId(int alertDrawableId) {
		this.alertDrawableId = alertDrawableId;
	}

	public boolean isShowProgressBar() {
		return showProgressBar;
	}

	public void setShowProgressBar(boolean showProgressBar) {
		this.showProgressBar = showProgressBar;
	}

	@Override
	public boolean isCameraItem(){
		return false;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Null until setClickableDescription is called; it is separate from the plain description
	 * string, which that setter leaves unchanged.
	 */
	public SpannableString getClickableDescription(){
		return spannableDescription;
	}

	/**
	 * Passes text and title to ClickableTextUtils.createLink along with a ClickableSpan whose
	 * onClick ignores the clicked view and calls descriptionClickAction. The action is captured in
	 * the span and is first dereferenced only when onClick runs. Each call replaces the previously
	 * stored description.
	 */
	public void setClickableDescription(String text, String title, DescriptionClickAction descriptionClickAction){
		spannableDescription = ClickableTextUtils.createLink(text, title, new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				descriptionClickAction.onClick();
			}
		});
	}

	/**
	 * A callback with no arguments, so the handler receives nothing about the view that was
	 * clicked.
	 */
	public interface DescriptionClickAction{
		void onClick();
	}
}
