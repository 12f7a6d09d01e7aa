/*
 * Turns a list of Item objects into list rows and sends row interactions back to the items and to
 * optional callback interfaces. getView switches on the item type (section, description,
 * separator, entry), inflates a fresh layout for each row, and fills it from the item's fields.
 * Entry rows are then specialised by kind (seek bar, switch, check, radio, submenu), and the
 * enabled or disabled look is applied last. Taps reach the inner listener classes, which call
 * onToggle, onCheckToggle, onRadioToggle or onImageClicked; these update the item, notify the
 * registered callback, and call notifyDataSetChanged so every row is rebuilt from the new state.
 * Groups registered through addEntryGroup and addEntryCheckGroup are looked up by group id while
 * switch and check rows are bound, so they must be added before those rows are drawn.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.CustomSwitch;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the main "controller" for the list. It is responsible to create
 * the view and maintenance of the Entry and Section
 */
public class EntryAdapter extends ArrayAdapter<Item> {

    // This is the list of generic items. They can be of the following types:
    // EntryItem
    // SectionItem
    // SeparatorItem
    // DescriptionItem

    public static final String TAG = "EntryAdpater";
    /**
     * Backing list, the same reference handed to the ArrayAdapter constructor; getView and
     * isEnabled index it directly and bound-check each position against its size.
     */
    protected ArrayList<Item> items;
    /**
     * Switch groups keyed by their own getGroup() value; a second group with the same id replaces
     * the first. The initial capacity of 3 is only a sizing hint.
     */
    protected Map<Integer, EntryGroup> groups = new HashMap<Integer, EntryGroup>(3);
    /**
     * Check groups, keyed and replaced the same way as groups, consulted only when check rows are
     * bound.
     */
    protected Map<Integer, EntryCheckGroup> checkGroups = new HashMap<Integer, EntryCheckGroup>(3);
    /**
     * Context used to inflate layouts, resolve colours and dimensions, and convert dp to pixels.
     */
    protected Context context;
    /**
     * Inflater obtained once in the constructor and used for every row and widget layout.
     */
    protected LayoutInflater vi;
    /**
     * Default title size in pixels, read once from a dimension resource and applied with
     * COMPLEX_UNIT_PX so it is not scaled a second time.
     */
    private int fontSizeTitle;
    /**
     * Default size in pixels for the right-hand text of an entry row, used when the item sets no
     * custom size.
     */
    private int fontSizeRightText;
    /**
     * Every callback field below is optional and stays null until its setter is called; each call
     * site checks for null before using it.
     */
    protected ISwitchClicked switchClickListener;
    protected OnSettingEditClickListener mEditClickListener;
    protected ISeekBarChangedListener seekBarChangedListener;
    protected ICheckClickedListener checkClickListener;
    protected IRadioClickedListener radioClickListener;
    /**
     * Besides receiving image taps, this callback decides at bind time whether row icons become
     * clickable at all.
     */
    protected OnSettingsItemImageClicked imClicked;

    public EntryAdapter(Context context, ArrayList<Item> items) {
        // Resource id 0 goes to the superclass because getView is overridden and builds every row
        // itself.
        super(context, 0, items);
        this.context = context;
        this.items = items;

        // Both font sizes are pixel values from dimension resources, fixed for the adapter's
        // lifetime.
        this.fontSizeTitle = context.getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium);
        this.fontSizeRightText = context.getResources().getDimensionPixelSize(R.dimen.settings_text_size_lesser);
        this.vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnEditClickListener(OnSettingEditClickListener listener) {
        this.mEditClickListener = listener;
    }

    public void setOnSwitchClickedListener(ISwitchClicked switchClickedListener) {
        this.switchClickListener = switchClickedListener;
    }

    public void setOnCheckClickedListener(ICheckClickedListener checkClickedListener) {
        this.checkClickListener = checkClickedListener;
    }

    public void setOnRadioClickedListener(IRadioClickedListener radioClickedListener) {
        this.radioClickListener = radioClickedListener;
    }

    public void setOnSeekBarChangedListener(ISeekBarChangedListener seekBarOnChanged) {
        this.seekBarChangedListener = seekBarOnChanged;
    }

    /**
     * Forwards an image tap to the registered callback; OnImageClicked calls it after starting the
     * click animation.
     */
    public void onImageClicked(EntryItem item) {
        if (imClicked != null) {
            imClicked.imageClicked(item);
        }
    }

    public void setOnSettingsItemImageClicked(OnSettingsItemImageClicked image) {
        this.imClicked = image;
    }

    /**
     * The item's state changes before the callback runs, so the callback reads the new value. The
     * redraw then re-applies group logic and description visibility for that state.
     */
    public void onToggle(EntryItemSwitch eis, boolean newState) {
        eis.setSwitchOn(newState);
        if (switchClickListener != null) {
            switchClickListener.onSwitchClick(eis);
        }
        notifyDataSetChanged();
    }

    /**
     * A disabled check item ignores the tap completely: no state change, no callback, no redraw.
     */
    public void onCheckToggle(EntryItemCheck eic, boolean newState) {
        if (eic.isEnabled()) {
            eic.setSelected(newState);
            if (checkClickListener != null) {
                checkClickListener.onCheckClick(eic);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike the check path there is no enabled test here, and only eir is changed. When called
     * from OnRadioClicked, newState is the inverse of the current state, so tapping a selected
     * radio deselects it.
     */
    public void onRadioToggle(EntryItemRadio eir, boolean newState) {
        eir.setSelected(newState);
        if (radioClickListener != null) {
            radioClickListener.onRadioClick(eir);
        }
        notifyDataSetChanged();
    }

    /**
     * Main method to create the view from the item list
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // unknown item types and out-of-range positions fall back to the recycled view
        View v = convertView;

        // A null list, or a position at or past the end, leaves v as convertView and returns it
        // unchanged.
        if (items != null && position < items.size()) {
            Item i = items.get(position);

            // A null entry returns the recycled view as is, which can itself be null.
            if (i == null) {
                return convertView;
            }

            // Is it a section item?
            if (i.getType() == ITEM_TYPE.section) {
                // Layout priority for a section: the item's own layout resource when nonzero,
                // otherwise the minimized or regular section layout. A new view is inflated each
                // time instead of reusing convertView.
                SectionItem section = (SectionItem) i;

                int layoutId = section.getLayoutResource();
                if (layoutId != 0) {
                    v = vi.inflate(layoutId, null);
                } else {
                    if (section.isUseMinimized()) {
                        v = vi.inflate(R.layout.list_item_section_minimized, null);
                    } else {
                        v = vi.inflate(R.layout.list_item_section, null);
                    }
                }

                // A section's own layout may lack this text id, which is why the title is
                // null-checked.
                TextView title = (TextView) v.findViewById(R.id.list_item_section_text);

                if (title != null) {
                    title.setText(section.getTitle());
                    if (section.isCentered()) {
                        title.setGravity(Gravity.CENTER);
                    } else {
                        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }

                    Typeface typeface = section.getTypeface();
                    if (typeface != null) {
                        title.setTypeface(typeface);
                    }
                }

                // The background is changed only when the item sets a colour; otherwise the
                // inflated layout's background stays.
                if (section.getBackgroundColor() != null) {
                    v.setBackgroundColor(section.getBackgroundColor());
                }

                // Clears click and long-click handling so a section header does not react to taps.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                return v; // return here because it is section item
            }

            // Is it a description item?
            if (i.getType() == ITEM_TYPE.description) {
                // Description rows always inflate the same layout; the item's flags only adjust
                // gravity, height, text and the optional icon.
                DescriptionItem desc = (DescriptionItem) i;

                v = vi.inflate(R.layout.list_item_description, null);

                // Bottom alignment applies only when the inflated root is a LinearLayout; other
                // roots ignore the flag.
                if ((v instanceof LinearLayout) && desc.isBottomAligned()) {
                    ((LinearLayout) v).setGravity(Gravity.BOTTOM);
                }
                if (desc.isUseMinimized()) {
                    // A minimum height of 0 lets a minimized description shrink to the height of
                    // its text.
                    v.setMinimumHeight(0);
                }
                TextView title = (TextView) v.findViewById(R.id.list_item_description_text);
                // Spannable text needs LinkMovementMethod for its clickable spans to respond. Only
                // plain text also strips the row's click handlers.
                if (desc.isSpannableTitle()) {
                    title.setText(desc.getSpannableTitle());
                    title.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    title.setText(desc.getTitle());
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);
                }

                // Centered text uses full centring; otherwise the text sits at the start edge,
                // vertically centred.
                if (desc.isCentered()) {
                    title.setGravity(Gravity.CENTER);
                } else {
                    title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }

                // The text colour and background are overridden only when the item supplies them.
                if (desc.getTitleColor() != null) {
                    title.setTextColor(desc.getTitleColor());
                }

                if (desc.getBackgroundColor() != null) {
                    v.setBackgroundColor(desc.getBackgroundColor());
                }

                // The support icon becomes visible only when a drawable id is set; otherwise the
                // layout's own visibility for it is kept.
                if (desc.getSupportImageDrawableId() != null) {
                    ImageView supportIcon = (ImageView) v.findViewById(R.id.list_item_support_icon);
                    supportIcon.setVisibility(View.VISIBLE);
                    supportIcon.setImageResource(desc.getSupportImageDrawableId());

                    if (desc.getSupportImageColorFilter() != null) {
                        supportIcon.setColorFilter(desc.getSupportImageColorFilter());
                    }
                }

            }

            // Is it a separator item?
            else if (i.getType() == ITEM_TYPE.separator) {
                // An item of separator type that is not a SeparatorItem still gets the plain
                // separator layout, without height or colour changes.
                v = vi.inflate(R.layout.list_item_separator, null);
                if (i instanceof SeparatorItem) {
                    SeparatorItem sep = (SeparatorItem) i;
                    View view = v.findViewById(R.id.separatorView);
                    // A height of 0 keeps the layout's own line height. Any other value is treated
                    // as dp and converted to pixels with PixelUtil.dpToPx.
                    if (sep.getHeightSeparator() != 0) {
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PixelUtil.
                                dpToPx(context, sep.getHeightSeparator())));
                    }
                    // A colour of 0 leaves the background alone, so a fully transparent colour
                    // cannot be applied this way.
                    if (sep.getSectionColor() != 0) {
                        v.setBackgroundColor(sep.getSectionColor());
                    }
                }
            }

            // ok, should be an entry item!
            else if (i.getType() == ITEM_TYPE.entryItem) {
                // Entry views come from one of four routes: a custom view, the item's own view, a
                // custom layout resource, or the default entry layout.
                final EntryItem finalEI = (EntryItem) i;

                // custom view included in the widget frame
                if (finalEI.getCustomView() != null) {
                    // When the custom view includes the standard entry layout, that inner view is
                    // filled like a normal row, and the outer custom view is returned at the end.
                    // A custom view without it is returned untouched.
                    v = finalEI.getCustomView().findViewById(R.id.included_list_item_entry);
                    if (null == v) {
                        return finalEI.getCustomView();
                    }

                } else { // normal entry item
                    // A custom-layout item with resource 0 supplies its whole row through getView,
                    // which is returned without any binding.
                    if (finalEI.getCustomLayout()) {
                        int customLayoutResource = finalEI.getCustomLayoutResource();
                        if (customLayoutResource == 0) {
                            return finalEI.getView();
                        }
                        v = vi.inflate(customLayoutResource, null);
                    } else {
                        // Without the custom-layout flag, a nonzero resource still overrides the
                        // default layout. Only the default layout has the padding holder toggled.
                        int customLayoutResource = finalEI.getCustomLayoutResource();
                        if (customLayoutResource != 0) {
                            v = vi.inflate(customLayoutResource, null);
                        } else {
                            v = vi.inflate(R.layout.list_item_entry, null);
                            final View paddingHolder = v.findViewById(R.id.padding_holder);
                            if (finalEI.hasPadding()) {
                                paddingHolder.setVisibility(View.VISIBLE);
                            } else {
                                paddingHolder.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // put the view in the widget frame
                LinearLayout widgetFrame;
                // The widget slot is either a frame below the text or a frame beside it. It starts
                // hidden and is shown only if a view or widget layout is put in it.
                if (finalEI.isDisplayCustomViewAtBottom()) {
                    widgetFrame = (LinearLayout) v.findViewById(R.id.list_item_widget_frame_bottom);
                } else {
                    widgetFrame = (LinearLayout) v.findViewById(R.id.list_item_widget_frame);
                }
                if (widgetFrame != null) {
                    widgetFrame.setVisibility(View.GONE);

                    // The side frame's height is forced to WRAP_CONTENT so it sizes to whatever
                    // widget is added.
                    if (!finalEI.isDisplayCustomViewAtBottom()) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) widgetFrame.getLayoutParams();
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        widgetFrame.setLayoutParams(params);
                    }
                }

                TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                final TextView subtitle = (TextView) v.findViewById(R.id.list_item_entry_summary);
                final ArloTextView description = (ArloTextView) v.findViewById(R.id.list_item_entry_description);

                // Layouts without the plain title id can provide an underlined one. The underline
                // flag is OR-ed onto the existing paint flags so they are kept.
                if (title == null) {
                    TextView title_underlined = (TextView) v.findViewById(R.id.list_item_entry_title_underlined);
                    if (title_underlined != null) {
                        title = title_underlined;
                        title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                }

                if (title != null) {
                    // Spannable text wins over the plain string. If both are null, the text from
                    // the layout stays.
                    if (finalEI.getTitleSpannable() != null) {
                        title.setText(finalEI.getTitleSpannable());
                    } else if (finalEI.getTitle() != null) {
                        title.setText(finalEI.getTitle());
                    }
                    // A nonzero custom size replaces the default; both are in pixels.
                    int titleFontSize = fontSizeTitle;
                    if (finalEI.getCustomTitleFontSize() != 0) {
                        titleFontSize = finalEI.getCustomTitleFontSize();
                    }
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);

                    // A multiline title may wrap to at most 4 lines; otherwise it is cut to one.
                    title.setMaxLines(finalEI.isTitleMultiline() ? 4 : 1);

                    if(finalEI.getTitleTypeface() != null){
                        title.setTypeface(finalEI.getTitleTypeface());
                    }

                    // The sensitivity mark is set one way or the other on every bind, because
                    // custom views are rebound as the same objects and must not keep an old mark.
                    if(finalEI.isTitleSensitive()){
                        AppseeUtils.markViewAsSensitive(title);
                    }else{
                        AppseeUtils.unmarkViewAsSensitive(title);
                    }
                }

                if (subtitle != null) {
                    // Priority is spannable subtitle, then plain string, then hidden. The plain
                    // string has the literal "/?utm_source=app_android" removed, so
                    // "Help/?utm_source=app_android" shows as "Help".
                    String summary = finalEI.getSubtitle();
                    if (finalEI.getSubtitleSpannable() != null) {
                        subtitle.setText(finalEI.getSubtitleSpannable());
                        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getResources().getDimensionPixelSize(R.dimen.settings_text_size_small));
                    } else if (summary != null) {
                        summary = summary.replace("/?utm_source=app_android", "");
                        subtitle.setText(summary);
                        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getResources().getDimensionPixelSize(R.dimen.settings_text_size_small));
                    } else {
                        subtitle.setVisibility(View.GONE);
                    }

                    if(finalEI.isSubtitleSensitive()){
                        AppseeUtils.markViewAsSensitive(subtitle);
                    }else{
                        AppseeUtils.unmarkViewAsSensitive(subtitle);
                    }
                }

                if (description != null) {
                    // A plain description wins over a clickable one. Only the clickable one gets
                    // LinkMovementMethod so its spans respond to taps.
                    if (finalEI.getDescription() != null) {
                        description.setVisibility(View.VISIBLE);
                        description.setText(finalEI.getDescription());
                    } else if (finalEI.getClickableDescription() != null) {
                        description.setVisibility(View.VISIBLE);
                        description.setText(finalEI.getClickableDescription());
                        description.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        description.setVisibility(View.GONE);
                    }
                }

                TextView text = (TextView) v.findViewById(R.id.list_item_entry_text);
                if (text != null) {
                    // The text is set before the null test, so a null value clears any layout text
                    // and the view is then hidden.
                    text.setText(finalEI.getText());

                    if (finalEI.getText() != null) {
                        text.setVisibility(View.VISIBLE);

                        // Size priority is the item's custom pixel size, then fontSizeRightText.
                        // The colour is a resource id resolved through ContextCompat.
                        if (finalEI.getCustomTextFontSize() != 0) {
                            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalEI.getCustomTextFontSize());
                        } else {
                            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeRightText);
                        }

                        if (finalEI.getTextColorId() != null) {
                            text.setTextColor(ContextCompat.getColor(context, finalEI.getTextColorId()));
                        }
                        // A maximum width of 0 means no limit; any other value is dp converted to
                        // pixels.
                        if( finalEI.getTextMaxWidth() != 0){
                            text.setMaxWidth(PixelUtil.dpToPx(context, finalEI.getTextMaxWidth()));
                        }

                    } else {
                        text.setVisibility(View.GONE);
                    }
                    // This drawable goes on the title's left edge, not on the right-hand text,
                    // although it is checked inside the text block.
                    if (finalEI.getDrawableText() != null) {
                        title.setCompoundDrawablesWithIntrinsicBounds(finalEI.getDrawableText(), null, null, null);
                    }
                }


                // The support icon's click listener comes straight from the item, and a null
                // listener leaves the icon without a click handler.
                Integer drawableId = finalEI.getSupportImageDrawableId();

                // display support icon
                if (drawableId != null) {
                    ImageView supportIcon = (ImageView) v.findViewById(R.id.list_item_entry_support_icon);
                    supportIcon.setVisibility(View.VISIBLE);
                    supportIcon.setImageResource(drawableId);
                    supportIcon.setOnClickListener(finalEI.getSupportImageClickListener());

                    if (finalEI.getSupportImageColorFilter() != null) {
                        supportIcon.setColorFilter(finalEI.getSupportImageColorFilter());
                    }
                }
                // display the real image
                ImageView im = (ImageView) v.findViewById(R.id.list_item_entry_icon);
                // An icon resource id wins over a Drawable. With neither, the image is cleared and
                // hidden.
                if (im != null) {
                    if (finalEI.getDrawableId() != null) {
                        im.setImageResource(finalEI.getDrawableId());
                        im.setVisibility(View.VISIBLE);
                    } else if (finalEI.getDrawable() != null){
                        im.setImageDrawable(finalEI.getDrawable());
                        im.setVisibility(View.VISIBLE);
                    } else {
                        im.setImageDrawable(null);
                        im.setVisibility(View.GONE);
                    }

                    // Whether the icon is clickable depends on imClicked at bind time, so a
                    // callback registered later takes effect only after the next redraw.
                    if (imClicked != null) {
                        im.setOnClickListener(new OnImageClicked(finalEI));
                        im.setClickable(true);
                    } else {
                        im.setOnClickListener(null);
                        im.setClickable(false);
                    }
                }

                // The side icon follows the same priority: resource id, then Drawable, then
                // cleared and hidden.
                ImageView sideImage = (ImageView) v.findViewById(R.id.list_item_entry_side_icon);
                if (sideImage != null) {
                    if (finalEI.getSideDrawableId() != null) {
                        sideImage.setImageResource(finalEI.getSideDrawableId());
                        sideImage.setVisibility(View.VISIBLE);
                    } else if (finalEI.getSideDrawable() !=null) {
                        sideImage.setImageDrawable(finalEI.getSideDrawable());
                        sideImage.setVisibility(View.VISIBLE);
                    } else {
                        sideImage.setImageDrawable(null);
                        sideImage.setVisibility(View.GONE);
                    }
                }


                ImageView cautionIcon = (ImageView) v.findViewById(R.id.ivCautionIcon);
                if (cautionIcon != null) {
                    // An alert id of -1 means no caution icon; any other value is used as a
                    // drawable resource.
                    if (-1 != finalEI.getAlertDrawableId()) {
                        cautionIcon.setImageResource(finalEI.getAlertDrawableId());
                        cautionIcon.setVisibility(View.VISIBLE);
                    } else {
                        cautionIcon.setVisibility(View.GONE);
                    }
                }

                // The progress bar's visibility follows the item flag here; switch rows apply the
                // flag again so that it also hides the switch.
                ProgressBar progressbar = (ProgressBar) v.findViewById(R.id.entry_item_progress_bar);
                if (progressbar != null) {
                    if (finalEI.isShowProgressBar()) {
                        progressbar.setVisibility(View.VISIBLE);
                    } else {
                        progressbar.setVisibility(View.GONE);
                    }
                }


                // the view is inserted in the widget frame
                if ((finalEI.getView() != null) && (widgetFrame != null)) {
                    // A view can have only one parent, so the widget is detached from its previous
                    // row before it is added to this frame.
                    View view = finalEI.getView();
                    widgetFrame.setVisibility(View.VISIBLE);
                    if (parent != null) {
                        ViewGroup owner = (ViewGroup) view.getParent();
                        if (owner != null) {
                            owner.removeView(view);
                        }
                        widgetFrame.addView(finalEI.getView());
                    } else {
                        //add empty view to reserve size
                        View fakeView = new View(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, view.getMeasuredHeight());
                        fakeView.setLayoutParams(params);
                        widgetFrame.removeAllViews();
                        widgetFrame.addView(fakeView);
                    }
                } else if (widgetFrame != null) {
                    // When there is no widget view, the frame is emptied so no earlier content
                    // stays.
                    widgetFrame.removeAllViews();
                }

                // An item can also name a widget layout, which is inflated fresh and appended to
                // the frame.
                if (finalEI.getWidgetId() != null) {
                    widgetFrame.setVisibility(View.VISIBLE);
                    widgetFrame.addView(vi.inflate(finalEI.getWidgetId(), null));
                }

                // A background resource is always set first; a background colour, if present, then
                // replaces it.
                if (finalEI.getBackgroundResourceId() != null) {
                    v.setBackgroundResource(finalEI.getBackgroundResourceId());
                } else {
                    v.setBackgroundResource(R.drawable.selector_white_green_background);
                }
                if (finalEI.getBackgroundColor() != null) {
                    v.setBackgroundColor(finalEI.getBackgroundColor());
                }

                // pencil icon
                if (finalEI.isEditable()) {
                    // The pencil is shown only if the layout contains it. A disabled edit gets a
                    // gray tint and no click handler.
                    View pencilLayout = v.findViewById(R.id.mode_item_pencil_layout);
                    if (pencilLayout != null) {
                        pencilLayout.setVisibility(View.VISIBLE);
                        ImageView editButton = (ImageView) pencilLayout.findViewById(R.id.editPencil);
                        if (finalEI.getEditIconResourceId() != null) {
                            editButton.setImageResource(finalEI.getEditIconResourceId());
                        }
                        if (finalEI.isEditDisabled()) {
                            if (editButton != null) {
                                editButton.setColorFilter(ContextCompat.getColor(context, R.color.arlo_gray));
                            }
                        } else {
                            // The listener reads mEditClickListener at tap time, so a callback
                            // registered after binding still receives the event.
                            pencilLayout.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v){

                                    if(mEditClickListener != null) {
                                        mEditClickListener.onSettingEditClicked(finalEI);
                                    }
                                }
                            });
                        }
                    }
                }

                // Arrow image
                ImageView arrowImage = (ImageView) v.findViewById(R.id.list_item_image_next);
                // The arrow's visibility follows the item flag only when the layout contains the
                // arrow.
                if (arrowImage != null) {
                    if (finalEI.isArrowVisible()) {
                        arrowImage.setVisibility(View.VISIBLE);
                    } else {
                        arrowImage.setVisibility(View.GONE);
                    }
                }

                // SeekBar

                View seekbarContainer = v.findViewById(R.id.list_item_entry_seekbar_container);

                // The seek bar area is hidden first, so only seek bar items show it.
                if (seekbarContainer != null) {
                    seekbarContainer.setVisibility(View.GONE);
                }

                if (finalEI.isSeekBar()) {
                    // The cast relies on isSeekBar() being true only for EntryItemSeekBar
                    // instances.
                    final EntryItemSeekBar itemSeekBar = (EntryItemSeekBar) finalEI;

                    // Fill the seekbar items
                    if (seekbarContainer != null) {
                        seekbarContainer.setVisibility(View.VISIBLE);
                    }

                    SeekBar seekbar = (SeekBar) v.findViewById(R.id.list_item_entry_seekbar);
                    // The bar works in the item's own seek bar units, while the labels show
                    // stringified real values for the current value, minimum and maximum.
                    seekbar.setMax(itemSeekBar.getMaximumForSeekBar());
                    seekbar.setProgress(itemSeekBar.getValueForSeekbar());

                    final TextView seekbarValue = (TextView) v.findViewById(R.id.list_item_entry_seekbar_value);
                    seekbarValue.setText(itemSeekBar.stringifyValue(itemSeekBar.getValue()));

                    final TextView seekbarLeft = (TextView) v.findViewById(R.id.list_item_entry_seekbar_left_value);
                    if (seekbarLeft != null) {
                        seekbarLeft.setText(itemSeekBar.stringifyValue(itemSeekBar.getMinimum()));
                    }

                    final TextView seekbarRight = (TextView) v.findViewById(R.id.list_item_entry_seekbar_right_value);
                    if (seekbarRight != null) {
                        seekbarRight.setText(itemSeekBar.stringifyValue(itemSeekBar.getMaximum()));
                    }

                    // The listener is attached after setProgress, so setting the starting position
                    // does not run onProgressChanged. The callback fires once per drag, when the
                    // finger lifts, while the label updates on every step.
                    seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (seekBarChangedListener != null) {
                                seekBarChangedListener.onSeekBarChanged(itemSeekBar);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The item maps the bar position to a value, and that value is
                            // formatted for the label.
                            int value = itemSeekBar.onValueChanged(progress);
                            String valueAsString = itemSeekBar.stringifyValue(value);
                            seekbarValue.setText(valueAsString);
                        }
                    });
                }

                // Switch
                else if (finalEI.isSwitch()) {
                    // The checked state is set before any change listener exists, so binding does
                    // not trigger onToggle. Without a registered switch callback, taps do not
                    // reach onToggle and the item's state stays unchanged.
                    CustomSwitch onOff = (CustomSwitch) v.findViewById(R.id.list_item_switch);
                    onOff.setVisibility(View.VISIBLE);

                    EntryItemSwitch eis = (EntryItemSwitch) finalEI;
                    onOff.setChecked(eis.isOn);
                    onOff.setEnabled(finalEI.isEnabled());
                    if (switchClickListener != null) {
                        onOff.setOnCheckedChangeListener(new MyChangeListener(eis));
                    }
                    // a switch can be a part of a group
                    onOff.setGroup(finalEI.getGroup());
                    onOff.setGroupPosition(finalEI.getGroupPosition());
                    boolean isChecked = eis.isOn;
                    for (Integer key : groups.keySet()) {
                        EntryGroup group = groups.get(key);
                        if ((group.getGroup() != null) && (group.getGroup() == onOff.getGroup())) {
                            group.activate(onOff, eis, isChecked);
                        }
                    }

                    // A non-clickable switch row loses its row-level click handling, but the
                    // switch itself can still be toggled.
                    if (!eis.isClickable) {
                        v.setOnClickListener(null);
                        v.setOnLongClickListener(null);
                        v.setLongClickable(false);
                    }

                    // A spannable switch title replaces the title text set earlier.
                    if (eis.getSpannableTitle() != null) {
                        title.setText(eis.getSpannableTitle());
                    }

                    // With hide-on-toggle set, the description shows only while the switch is on
                    // and some description text exists. For example, an item that is off with a
                    // description keeps it hidden.
                    if ((description != null) && (eis.isHideDescriptionOnToggle())) {
                        if (isChecked && ((finalEI.getDescription() != null) || (finalEI.getClickableDescription() != null))) {
                            description.setVisibility(View.VISIBLE);
                        } else {
                            description.setVisibility(View.GONE);
                        }
                    }

                    // While loading, the progress bar takes the switch's place, and the switch
                    // returns once loading ends.
                    if (progressbar != null) {
                        if (finalEI.isShowProgressBar()) {
                            progressbar.setVisibility(View.VISIBLE);
                            onOff.setVisibility(View.GONE);
                        } else {
                            progressbar.setVisibility(View.GONE);
                            onOff.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // toggle items

                else if (finalEI.isToggle()) {
                    // nothing more to do here
                }

                // check items
                else if (finalEI.isCheck()) {
                    // Check rows draw a fixed 55 dp mark whose image and tint depend on the
                    // selected, enabled and grayed flags.
                    final EntryItemCheck eic = (EntryItemCheck) finalEI;

                    ImageView checkmark = (ImageView) v.findViewById(R.id.list_item_checkmark);
                    int visibility = View.VISIBLE;
                    // The tick is hidden only when the item is unselected and asks for hiding;
                    // otherwise it stays visible.
                    if (!eic.isSelected() && eic.isHideTickIfNotSelected()) {
                        visibility = View.GONE;
                    }
                    checkmark.setVisibility(visibility);
                    checkmark.getLayoutParams().height = PixelUtil.dpToPx(context, 55);
                    checkmark.getLayoutParams().width = PixelUtil.dpToPx(context, 55);
                    boolean isChecked = eic.isSelected;
                    // Tint 0 is transparent, so no tint from an earlier bind carries into the
                    // branches below.
                    checkmark.setColorFilter(0);
                    // Selected: the circle and tick styles are green when enabled and gray when
                    // disabled; the bordered style picks its checked or disabled drawable.
                    if (isChecked) {
                        if (eic.isCircleIcon()) {
                            checkmark.setImageResource(R.drawable.schedule_circle);
                            if (finalEI.isEnabled()) {
                                checkmark.setColorFilter(ContextCompat.getColor(context, R.color.arlo_green));
                            } else {
                                checkmark.setColorFilter(ContextCompat.getColor(context, R.color.arlo_gray_inactive));
                            }
                        } else if (eic.isTickIcon()) {
                            checkmark.setImageResource(R.drawable.ic_settings_tick);
                            if (finalEI.isEnabled()) {
                                checkmark.setColorFilter(ContextCompat.getColor(context, R.color.arlo_green));
                            } else {
                                checkmark.setColorFilter(ContextCompat.getColor(context,
                                        R.color.arlo_gray_inactive));
                            }
                        } else {
                            int resId = (finalEI.isEnabled()) ? R.drawable.ic_check_border_checked
                                    : R.drawable.ic_check_border_disabled;
                            checkmark.setImageResource(resId);
                        }

                    } else {
                        if (eic.isCircleIcon()) {
                            checkmark.setImageResource(R.drawable.schedule_hollow_circle);
                            checkmark.setColorFilter(ContextCompat.getColor(context, R.color.arlo_gray_inactive));
                        } else if (eic.isTickIcon()) {
                            if (eic.isDisplayGrayedEnabled) {
                                checkmark.setColorFilter(ContextCompat.getColor(context,
                                        R.color.arlo_gray_inactive));
                            } else {
                                checkmark.setImageResource(R.drawable.ic_settings_tick_transparent);
                            }
                        } else {
                            int resId = eic.isDisplayGrayedEnabled ? R.drawable.ic_check_border_unchecked
                                    : R.drawable.ic_settings_tick_transparent;
                            checkmark.setImageResource(resId);
                        }
                    }
                    // Background priority: the selected resource while checked, the normal
                    // resource while unchecked, and otherwise the default selector.
                    Integer backgroundId = eic.getBackgroundResourceIdSelected();
                    Integer backgroundIdInverted = eic.getBackgroundResourceId();
                    if (isChecked && (backgroundId != null)) {
                        v.setBackgroundResource(backgroundId);
                    } else if (!isChecked && backgroundIdInverted != null) {
                        v.setBackgroundResource(backgroundIdInverted);
                    } else {
                        v.setBackgroundResource(R.drawable.selector_white_green_background);
                    }

                    // The last matching group's activate() result decides, and a true result means
                    // the group took over the checkmark's click handling.
                    boolean isCustomized = false;
                    for (EntryCheckGroup group : checkGroups.values()) {
                        if ((group.getGroup() != null) && (group.getGroup() == eic.getGroup())) {
                            isCustomized = group.activate(checkmark, eic, isChecked);
                        }
                    }

                    // Without a group override, tapping the mark toggles the item through
                    // OnCheckClicked.
                    if (!isCustomized) {
                        checkmark.setClickable(true);
                        checkmark.setOnClickListener(new OnCheckClicked(eic));
                    }

                    // A non-clickable check row keeps the mark tappable but clears the row's own
                    // handlers.
                    if (!eic.isClickable) {
                        v.setOnClickListener(null);
                        v.setOnLongClickListener(null);
                        v.setLongClickable(false);
                    }
                    // The icon is tinted only while deselected; a null filter removes the tint
                    // when the item is checked.
                    if (finalEI.getColorFilterForDeselectedState() != null && im != null) {
                        im.setColorFilter(isChecked ? null : finalEI.getColorFilterForDeselectedState());
                    }
                } else if (finalEI.isRadio()) {
                    // Radio rows always show the mark and swap between the selected and unselected
                    // drawables.
                    final EntryItemRadio eir = (EntryItemRadio) finalEI;

                    ImageView checkmark = (ImageView) v.findViewById(R.id.list_item_checkmark);
                    checkmark.setVisibility(View.VISIBLE);
                    boolean isChecked = eir.isSelected;
                    if (isChecked) {
                        checkmark.setImageResource(R.drawable.ic_radio_selected);
                    } else {
                        checkmark.setImageResource(R.drawable.ic_radio_unselected);
                    }
                    Integer backgroundId = eir.getBackgroundResourceIdSelected();
                    Integer backgroundIdInverted = eir.getBackgroundResourceId();
                    // Same background choice as check rows, except that the fallback is resource
                    // 0, which removes the background.
                    if (isChecked && (backgroundId != null)) {
                        v.setBackgroundResource(backgroundId);
                    } else if (!isChecked && backgroundIdInverted != null) {
                        v.setBackgroundResource(backgroundIdInverted);
                    } else {
                        v.setBackgroundResource(0);
                    }
                    // The mark is always tappable on radio rows and toggles the item through
                    // OnRadioClicked.
                    checkmark.setClickable(true);
                    checkmark.setOnClickListener(new OnRadioClicked(eir));

                    if (!eir.isClickable) {
                        v.setOnClickListener(null);
                        v.setOnLongClickListener(null);
                        v.setLongClickable(false);
                    }
                } else {
                    // Entry kinds without a mark hide it if the layout has one.
                    ImageView checkmark = (ImageView) v.findViewById(R.id.list_item_checkmark);
                    if (checkmark != null) {
                        checkmark.setVisibility(View.GONE);
                    }
                }

                // case of submenu items
                if (finalEI.isSubmenu()) {
                    // A selected submenu entry shows its title in bold, otherwise regular, and a
                    // spannable title replaces the text.
                    EntryItemSubmenu eis = (EntryItemSubmenu) finalEI;
                    if (eis.isSelected()) {
                        title.setTypeface(AppTypeface.BOLD);
                    } else {
                        title.setTypeface(AppTypeface.REGULAR);
                    }
                    if (eis.getSpannableTitle() != null) {
                        title.setText(eis.getSpannableTitle());
                    }
                }

                // enabled / disabled state
                if (finalEI.isEnabled()) {
                    // Enabled rows restore full opacity on the icons and widget frame, since the
                    // same views may have been dimmed before.
                    if (im != null) {
                        im.setAlpha(1.0f);
                    }
                    if (sideImage != null) {
                        sideImage.setAlpha(1.0f);
                    }
                    if (widgetFrame != null) {
                        widgetFrame.setAlpha(1.0f);
                    }
                    // The subtitle colour falls back to the title colour when the item gives none.
                    Integer textColorId = finalEI.getTitleTextColorId();
                    Integer textDescriptionColorId = finalEI.getSubtitleTextColorId();
                    if (textDescriptionColorId == null) {
                        textDescriptionColorId = finalEI.getTitleTextColorId();
                    }
                    // A selected check item with an on-selected colour uses it for both title and
                    // subtitle, resolved through AppSingleton's resources rather than
                    // ContextCompat.
                    if (finalEI.isCheck() && ((EntryItemCheck) finalEI).isSelected
                            && (((EntryItemCheck) finalEI).getTextColorIdOnSelected() != null)) {
                        textColorId = ((EntryItemCheck) finalEI).getTextColorIdOnSelected();
                        textDescriptionColorId = ((EntryItemCheck) finalEI).getTextColorIdOnSelected();
                        title.setTextColor(AppSingleton.getInstance().getResources().getColor(textColorId));
                        subtitle.setTextColor(AppSingleton.getInstance().getResources().getColor(textDescriptionColorId));
                    } else {
                        if (textColorId != null) {
                            title.setTextColor(ContextCompat.getColor(context, textColorId));
                        }
                        if (textDescriptionColorId != null) {
                            subtitle.setTextColor(ContextCompat.getColor(context, textDescriptionColorId));
                        }
                    }
                } else {
                    // Disabled rows dim the icons and widget frame to half opacity and give the
                    // title and subtitle the disabled colour.
                    if (im != null) {
                        im.setAlpha(0.5f);
                    }
                    if (sideImage != null) {
                        sideImage.setAlpha(0.5f);
                    }
                    if (widgetFrame != null) {
                        widgetFrame.setAlpha(0.5f);
                    }
                    int color = context.getResources().getColor(R.color.list_item_entry_disabled);
                    title.setTextColor(color);
                    subtitle.setTextColor(color);
                    // Text set for the disabled state replaces the right-hand text in green and
                    // hides the switch, the side widget frame and the checkmark.
                    if (finalEI.getTextOnDisabled() != null) {
                        text.setText(finalEI.getTextOnDisabled());
                        text.setVisibility(View.VISIBLE);
                        text.setTextColor(context.getResources().getColor(R.color.arlo_green));
                        View hiddenView = v.findViewById(R.id.list_item_switch);
                        hiddenView.setVisibility(View.GONE);
                        hiddenView = v.findViewById(R.id.list_item_widget_frame);
                        hiddenView.setVisibility(View.GONE);
                        hiddenView = v.findViewById(R.id.list_item_checkmark);
                        hiddenView.setVisibility(View.GONE);
                    } else {
                        text.setTextColor(color);
                    }
                }
                // Rows built inside a custom view return the outer custom view, not the inner
                // entry view that was filled.
                if (null != finalEI.getCustomView()) {
                    return finalEI.getCustomView();
                }
            }
        }

        return v;
    }

    /**
     * Positions past the end and null items are disabled. Otherwise the item decides whether its
     * row accepts clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        if (items != null && position < items.size()) {
            Item i = items.get(position);
            return i != null ? i.isEnabled() : false;
        } else {
            return false;
        }
    }

    /**
     * Returns the live backing list, so changes made through it show up after the next
     * notifyDataSetChanged.
     */
    ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Groups are looked up only during getView, so a group added after rows are drawn affects them
     * on the next redraw.
     */
    public void addEntryGroup(EntryGroup group) {
        groups.put(group.getGroup(), group);
    }

    public void addEntryCheckGroup(EntryCheckGroup group) {
        checkGroups.put(group.getGroup(), group);
    }

    public int getFontSizeTitle() {
        return fontSizeTitle;
    }


    /**
     * Internal class used to listen the clicks on the item image and notify the adapter
     */
    class OnImageClicked implements OnClickListener {
        /**
         * The item this handler forwards taps for, captured when the row was bound.
         */
        EntryItem item;

        public OnImageClicked(EntryItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The callback may have been removed after binding, so it is checked again at tap
            // time.
            if (imClicked == null) {
                return;
            }
            // Add a clicking animation
            Animation clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.textview_click);
            v.startAnimation(clickAnimation);
            onImageClicked(item);
        }
    }

    class OnCheckClicked implements OnClickListener {
        /**
         * The check item this handler toggles.
         */
        EntryItemCheck item;

        public OnCheckClicked(EntryItemCheck item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Requests the inverse state; onCheckToggle then drops the tap if the item is
            // disabled.
            onCheckToggle(item, !item.isSelected);
        }
    }

    class OnRadioClicked implements OnClickListener {
        /**
         * The radio item this handler toggles.
         */
        EntryItemRadio item;

        public OnRadioClicked(EntryItemRadio item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Requests the inverse state, so a selected radio becomes unselected.
            onRadioToggle(item, !item.isSelected);
        }
    }

    /**
     * Internal class used to listen the switch changes and notify the adapter
     */
    class MyChangeListener implements OnCheckedChangeListener {

        /**
         * The switch item whose state follows the switch; this listener is attached only when a
         * switch callback was registered at bind time.
         */
        EntryItemSwitch itemSwitch;

        public MyChangeListener(EntryItemSwitch itemSwitch) {
            this.itemSwitch = itemSwitch;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Passes the switch's new state to onToggle, which updates the item, calls the
            // callback and redraws the list.
            onToggle(itemSwitch, isChecked);
        }
    }
}
