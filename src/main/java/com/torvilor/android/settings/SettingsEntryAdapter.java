/*
 * Builds list row views for settings items, with one layout per item type: section headers,
 * descriptions, separators and entry items. For entry items, getView picks the default layout, a
 * custom layout resource or a view the item supplies. It then fills in the title, subtitle, text,
 * icons, widget frame, background, edit pencil and arrow, and sets up at most one control: a seek
 * bar, switch, toggle or check mark. User input from those controls goes back through listeners
 * and group objects held by EntryAdapter. convertView is returned only for a null item or an
 * unhandled type; every other case returns a newly inflated view or the item's own view.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appsee.Appsee;
import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.CustomSwitch;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

/**
 * This is SettingsEntryAdapter that creates views of passed Items.
 */
public class SettingsEntryAdapter extends EntryAdapter {

    /**
     * This is constructor of SettingsEntryAdapter.
     *
     * @param context is current context.
     * @param items is items list.
     */
    public SettingsEntryAdapter(Context context, ArrayList<Item> items) {
        super(context, items);
        // The stack trace tells the debug log who created the adapter: frame 0 is this constructor
        // and frame 1 is its caller.
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.getStackTrace();
        String calleeMethod = elements[0].getMethodName();
        String callerMethodName = elements[1].getMethodName();
        String callerClassName = elements[1].getClassName();

        Log.d("EntryAdpater", "SettingsEntryAdapter CallerClassName=" + callerClassName + " , Caller method name: " + callerMethodName);
        Log.d("EntryAdpater", "SettingsEntryAdapter Callee method name: " + calleeMethod);
    }

    @Override
    @SuppressWarnings({"squid:S3776", "squid:S1871", "squid:S1199", "squid:MethodCyclomaticComplexity", "squid:S134"})
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final Item i = items.get(position);

        if (i != null) {
            switch (i.getType()) {
                case section: {
                    SectionItem si = (SectionItem) i;
                    v = vi.inflate(R.layout.list_item_section, null);

                    // Section headers drop click and long-click handling, so they don't act like
                    // selectable rows.
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);

                    final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
                    sectionView.setText(si.getTitle());
                    if (si.isCentered()) {
                        sectionView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    } else {
                        sectionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }

                    // A null background color keeps the background defined by the inflated layout.
                    if (si.getBackgroundColor() != null) {
                        v.setBackgroundColor(si.getBackgroundColor());
                    }

                    break;
                }

                // Handled the same way as a section header, using the description layout.
                case description: {
                    DescriptionItem descriptionItem = (DescriptionItem) i;
                    v = vi.inflate(R.layout.list_item_description, null);
                    final TextView descriptionView = (TextView) v.findViewById(R.id.list_item_description_text);
                    descriptionView.setText(descriptionItem.getTitle());
                    if (descriptionItem.isCentered()) {
                        descriptionView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    } else {
                        descriptionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }

                    if (descriptionItem.getBackgroundColor() != null) {
                        v.setBackgroundColor(descriptionItem.getBackgroundColor());
                    }

                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);

                    break;
                }

                // Separators only inflate their layout and carry no item data.
                case separator:
                    v = vi.inflate(R.layout.list_item_separator, null);
                    break;

                case entryItem:
                    final EntryItem ei = (EntryItem) i;

                    // A custom layout with resource 0 means the item supplies a ready view, which
                    // is returned as is and skips all the entry setup below.
                    if (ei.getCustomLayout()) {
                        if (ei.getCustomLayoutResource() == 0) {
                            v = ei.getView();
                            break;
                        } else {
                            // If the custom layout has neither title id, the break below leaves
                            // the switch, so the bare inflated view is returned without the rest
                            // of the setup.
                            v = vi.inflate(ei.getCustomLayoutResource(), null);
                            ei.setCustomView(v);
                            TextView titleTry = (TextView) v.findViewById(R.id.list_item_entry_title);
                            if (titleTry == null) {
                                // customize underline
                                titleTry = (TextView) v.findViewById(R.id.list_item_entry_title_underlined);
                                if (titleTry == null) {
                                    break;
                                }
                                titleTry.setPaintFlags(titleTry.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            }
                        }
                    } else {
                        v = vi.inflate(R.layout.list_item_entry, null);
                        View paddingHolder = v.findViewById(R.id.padding_holder);
                        if (ei.hasPadding()) {
                            paddingHolder.setVisibility(View.VISIBLE);
                        } else {
                            paddingHolder.setVisibility(View.GONE);
                        }
                    }
                    final LinearLayout widgetFrame = (LinearLayout) v.findViewById(R.id.list_item_widget_frame);

                    // The widget frame height is forced to wrap its content, whatever the layout
                    // declares.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) widgetFrame.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    widgetFrame.setLayoutParams(params);

                    // The title is looked up again because the default layout path also reaches
                    // this point; a layout using the underlined id gets the underline paint flag
                    // added.
                    TextView titleTry = (TextView) v.findViewById(R.id.list_item_entry_title);
                    if (titleTry == null) {
                        // customize underline
                        titleTry = (TextView) v.findViewById(R.id.list_item_entry_title_underlined);
                        titleTry.setPaintFlags(titleTry.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                    final TextView title = titleTry;
                    final TextView subtitle = (TextView) v.findViewById(R.id.list_item_entry_summary);

                    // The title size starts at the app-wide settings size in dp, and a non-zero
                    // custom size replaces it. The text field below reuses the result, so a custom
                    // title size of 18 also gives the text 18 unless the text has its own size.
                    int fontSizeTitle = AppSingleton.getInstance().getSettingsTitleTextSize();

                    if (title != null) {
                        // A spannable title takes precedence over a plain title; with neither, the
                        // layout's own text stays.
                        if (ei.getTitleSpannable() != null) {
                            title.setText(ei.getTitleSpannable());
                        } else if (ei.getTitle() != null) {
                            title.setText(ei.getTitle());
                        }

                        if (ei.getCustomTitleFontSize() != 0) {
                            fontSizeTitle = ei.getCustomTitleFontSize();
                        }

                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeTitle);
                        // Multiline titles are capped at 4 lines and all others at 1.
                        title.setMaxLines(ei.isTitleMultiline() ? 4 : 1);

                        // The title is marked or unmarked as sensitive for Appsee according to the
                        // item's flag.
                        if (ei.isTitleSensitive()) {
                            Appsee.markViewAsSensitive(title);
                        } else {
                            Appsee.unmarkViewAsSensitive(title);
                        }
                    }

                    if (subtitle != null) {

                        if (ei.getSubtitle() != null) {
                            // The text "/?utm_source=app_android" is removed wherever it occurs in
                            // the subtitle, and a null subtitle hides the view.
                            subtitle.setText(ei.getSubtitle().replace("/?utm_source=app_android", ""));
                        } else {
                            subtitle.setVisibility(View.GONE);
                        }

                        if (ei.isSubtitleSensitive()) {
                            Appsee.markViewAsSensitive(subtitle);
                        } else {
                            Appsee.unmarkViewAsSensitive(subtitle);
                        }
                    }

                    final TextView text = (TextView) v.findViewById(R.id.list_item_entry_text);
                    // setText runs before the null check, so a null text leaves the view empty
                    // while it is hidden.
                    text.setText(ei.getText());

                    if (ei.getText() != null) {
                        text.setVisibility(View.VISIBLE);

                        if (ei.getCustomTextFontSize() != 0) {
                            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ei.getCustomTextFontSize());
                        } else {
                            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeTitle);
                        }

                        // The text color id is resolved as a color resource against the adapter's
                        // context.
                        if (ei.getTextColorId() != null) {
                            text.setTextColor(ContextCompat.getColor(context, ei.getTextColorId()));
                        }
                    } else {
                        text.setVisibility(View.GONE);
                    }

                    // The text drawable is placed to the left of the title at its intrinsic size.
                    if (ei.getDrawableText() != null) {
                        title.setCompoundDrawablesWithIntrinsicBounds(ei.getDrawableText(), null, null, null);
                    }

                    final ImageView imageView = (ImageView) v.findViewById(R.id.list_item_entry_icon);
                    // A drawable resource id takes precedence over a Drawable object, and either
                    // one makes the icon visible and clickable through OnImageClicked. With
                    // neither, the icon is cleared and only non-expandable items hide it.
                    if (ei.getDrawableId() != null) {
                        imageView.setImageResource(ei.getDrawableId());
                        imageView.setOnClickListener(new OnImageClicked(ei));
                        imageView.setVisibility(View.VISIBLE);
                    } else if (ei.getDrawable() != null) {
                        imageView.setImageDrawable(ei.getDrawable());
                        imageView.setOnClickListener(new OnImageClicked(ei));
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setImageDrawable(null);
                        //leave space even if no icon
                        if (!ei.isExpandable()) {
                            imageView.setVisibility(View.GONE);
                        }
                    }

                    final ImageView sideImageView = (ImageView) v.findViewById(R.id.list_item_entry_side_icon);

                    // The side icon is optional in custom layouts, hence the null check; as with
                    // the main icon, a resource id wins over a Drawable.
                    if (sideImageView != null) {
                        if (ei.getSideDrawableId() != null) {
                            sideImageView.setImageResource(ei.getSideDrawableId());
                            sideImageView.setVisibility(View.VISIBLE);
                        } else if (ei.getSideDrawable() != null) {
                            sideImageView.setImageDrawable(ei.getSideDrawable());
                            sideImageView.setVisibility(View.VISIBLE);
                        } else {
                            sideImageView.setImageDrawable(null);
                            sideImageView.setVisibility(View.GONE);
                        }
                    }

                    // With a parent, the item's widget view is first detached from its current
                    // parent, because an Android view can have only one parent and addView would
                    // otherwise throw. Without a parent, a 1-pixel-wide placeholder as tall as the
                    // widget's last measured height takes the widget's place.
                    if (ei.getView() != null) {
                        View widgetView = ei.getView();
                        if (parent != null) {
                            ViewGroup p = (ViewGroup) widgetView.getParent();
                            if (p != null) {
                                p.removeView(widgetView);
                            }
                            widgetFrame.addView(ei.getView());
                        } else {
                            View placeholder = new View(context);
                            placeholder.setLayoutParams(new LinearLayout.LayoutParams(1, widgetView.getMeasuredHeight()));
                            widgetFrame.removeAllViews();
                            widgetFrame.addView(placeholder);
                        }
                    } else {
                        widgetFrame.removeAllViews();
                    }

                    // A widget layout id is inflated and added after any widget view, so both can
                    // appear together.
                    if (ei.getWidgetId() != null) {
                        widgetFrame.addView(vi.inflate(ei.getWidgetId(), null));
                    }

                    // The frame counts as empty only when the item has neither a widget view nor a
                    // widget layout id.
                    if (ei.getView() == null && ei.getWidgetId() == null) {
                        //hide widget holder
                        widgetFrame.setVisibility(View.GONE);
                    } else {
                        widgetFrame.setVisibility(View.VISIBLE);
                    }

                    // When set, the background color is applied after the background resource and
                    // replaces it; with neither set, the default selector is used.
                    if (ei.getBackgroundResourceId() != null) {
                        v.setBackgroundResource(ei.getBackgroundResourceId());
                    } else {
                        v.setBackgroundResource(R.drawable.selector_white_green_background);
                    }

                    if (ei.getBackgroundColor() != null) {
                        v.setBackgroundColor(ei.getBackgroundColor());
                    }

                    // The pencil appears only if the layout contains it, otherwise an error is
                    // logged. A disabled edit tints the pencil gray and attaches no click
                    // listener.
                    if (ei.isEditable()) {
                        final View editButton = v.findViewById(R.id.mode_item_pencil_layout);
                        if (editButton != null) {
                            editButton.setVisibility(View.VISIBLE);
                            final ImageView editImage = (ImageView) editButton.findViewById(R.id.editPencil);

                            if (ei.getEditIconResourceId() != null) {
                                editImage.setImageResource(ei.getEditIconResourceId());
                            }
                            if (ei.isEditDisabled()) {
                                if (editImage != null) {
                                    editImage.setColorFilter(ContextCompat.getColor(context,R.color.arlo_gray));
                                }
                            } else {
                                editButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The listener is read at click time, so one set after the
                                        // row was built is still used.
                                        if (mEditClickListener != null) {
                                            mEditClickListener.onSettingEditClicked(ei);
                                        }
                                    }
                                });
                            }
                        } else {
                            Log.e("EntryAdpater", "Can't enable editing for item: " + ei.getTitle() + "! Item layout doesn't contain pencil layout.");
                        }
                    }
                    final ImageView imageArrow = (ImageView) v.findViewById(R.id.list_item_image_next);
                    if (imageArrow != null) {
                        if (ei.isArrowVisible()) {
                            imageArrow.setVisibility(View.VISIBLE);
                        } else {
                            imageArrow.setVisibility(View.GONE);
                        }
                    }

                    // The seek bar container starts hidden and is shown again only for seek bar
                    // items.
                    final View seekBarContainer = v.findViewById(R.id.list_item_entry_seekbar_container);
                    if (seekBarContainer != null) {
                        seekBarContainer.setVisibility(View.GONE);
                    }

                    // At most one control branch runs, checked in this order: seek bar, switch,
                    // toggle, check.
                    if (ei.isSeekBar()) {
                        final EntryItemSeekBar itemSeekBar = (EntryItemSeekBar) ei;
                        seekBarContainer.setVisibility(View.VISIBLE);

                        final SeekBar seekBar = (SeekBar) v.findViewById(R.id.list_item_entry_seekbar);
                        // The bar's range comes from getMaximumForSeekBar. The label shows the
                        // item's value formatted by stringifyValue, not the raw progress.
                        seekBar.setMax(itemSeekBar.getMaximumForSeekBar());

                        seekBar.setProgress(itemSeekBar.getValueForSeekbar());
                        final TextView textView = (TextView) v.findViewById(R.id.list_item_entry_seekbar_value);
                        String valueText = itemSeekBar.stringifyValue(itemSeekBar.getValue());
                        textView.setText(valueText);

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Each progress change goes through the item's onValueChanged, and
                                // the returned value updates the label live;
                                // seekBarChangedListener is told only when the touch ends.
                                int newValue = itemSeekBar.onValueChanged(progress);
                                String valueText = itemSeekBar.stringifyValue(newValue);

                                textView.setText(valueText);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // no need to implement
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                if (seekBarChangedListener != null) {
                                    seekBarChangedListener.onSeekBarChanged(itemSeekBar);
                                }
                            }
                        });
                    } else if (ei.isSwitch()) {
                        Log.d("EntryAdpater", "is switch clickable - " + ((EntryItemSwitch) ei).isClickable);

                        // The change listener is attached after setChecked, so it cannot see the
                        // initial state being set; it is attached only when switchClickListener
                        // exists.
                        CustomSwitch mySwitch = (CustomSwitch) v.findViewById(R.id.list_item_switch);
                        mySwitch.setVisibility(View.VISIBLE);
                        mySwitch.setChecked(((EntryItemSwitch) ei).isOn);
                        if (switchClickListener != null) {
                            mySwitch.setOnCheckedChangeListener(new MyChangeListener((EntryItemSwitch) ei));
                        }

                        mySwitch.setGroup(ei.getGroup());
                        mySwitch.setGroupPosition(ei.getGroupPosition());
                        EntryItemSwitch itemSwitch = (EntryItemSwitch) ei;
                        boolean isOn = itemSwitch.isOn;

                        // Every entry group whose group value matches the switch's group is
                        // activated with the switch, the item and its on state.
                        for (Integer g : groups.keySet()) {
                            EntryGroup group = groups.get(g);

                            if (group.getGroup() != null && group.getGroup() == mySwitch.getGroup()) {
                                group.activate(mySwitch, itemSwitch, isOn);
                            }
                        }

                        // A non-clickable switch row loses row click and long-click handling,
                        // while the switch keeps its own listener.
                        if (!((EntryItemSwitch) ei).isClickable) {
                            v.setOnClickListener(null);
                            v.setOnLongClickListener(null);
                            v.setLongClickable(false);
                        }

                    } else if (ei.isToggle()) {
                        // toggle items need no extra setup here
                    } else if (ei.isCheck()) {
                        final EntryItemCheck itemCheck = (EntryItemCheck) ei;

                        ImageView checkMark = (ImageView) v.findViewById(R.id.list_item_checkmark);
                        checkMark.setVisibility(View.VISIBLE);

                        // Both dimensions of the check mark are set from PixelUtil.dpToPx(context,
                        // 55).
                        checkMark.getLayoutParams().height = PixelUtil.dpToPx(context, 55);
                        checkMark.getLayoutParams().width = PixelUtil.dpToPx(context, 55);

                        boolean isSelected = itemCheck.isSelected;

                        // The color filter is cleared first, so only circle icons on enabled items
                        // end up tinted.
                        checkMark.setColorFilter(0);

                        // When selected, circle items show a filled circle, tinted green if
                        // enabled, and other items show the checked or disabled border. When
                        // unselected, circle items show a hollow circle, tinted inactive gray if
                        // enabled, and other items show the unchecked border if
                        // isDisplayGrayedEnabled, or else a transparent tick.
                        if (isSelected) {
                            if (itemCheck.isCircleIcon()) {
                                checkMark.setImageResource(R.drawable.schedule_circle);
                                if (ei.isEnabled()) {
                                    checkMark.setColorFilter(ContextCompat.getColor(context, R.color.arlo_green));
                                }
                            }
                            else
                                checkMark.setImageResource(ei.isEnabled() ? R.drawable.ic_check_border_checked : R.drawable.ic_check_border_disabled);

                        } else {
                            if (itemCheck.isCircleIcon()) {
                                checkMark.setImageResource(R.drawable.schedule_hollow_circle);
                                if (ei.isEnabled()) {
                                    checkMark.setColorFilter(ContextCompat.getColor(context, R.color.arlo_gray_inactive));
                                }
                            }
                            else
                                checkMark.setImageResource((itemCheck.isDisplayGrayedEnabled) ? R.drawable.ic_check_border_unchecked : R.drawable.ic_settings_tick_transparent);
                        }

                        // The background now follows selection and replaces the one chosen
                        // earlier; resource 0 removes the background when no matching resource is
                        // set.
                        Integer backgroundResourceIdSelected = itemCheck.getBackgroundResourceIdSelected();
                        Integer backgroundResourceId = itemCheck.getBackgroundResourceId();

                        if (isSelected && backgroundResourceIdSelected != null) {
                            v.setBackgroundResource(backgroundResourceIdSelected);
                        } else if (!isSelected && backgroundResourceId != null) {
                            v.setBackgroundResource(backgroundResourceId);
                        } else {
                            v.setBackgroundResource(0);
                        }

                        // isActivated keeps the result of the last matching check group. If it
                        // stays false, the check mark gets its own click listener through
                        // OnCheckClicked.
                        boolean isActivated = false;
                        for (EntryCheckGroup checkGroup : checkGroups.values()) {
                            if (checkGroup.getGroup() != null && checkGroup.getGroup() == itemCheck.getGroup()) {

                                isActivated = checkGroup.activate(checkMark, itemCheck, isSelected);
                            }
                        }

                        if (!isActivated) {
                            checkMark.setClickable(true);
                            checkMark.setOnClickListener(new OnCheckClicked(itemCheck));
                        }

                        // Non-clickable check rows lose row click handling, though the check mark
                        // itself may still be clickable.
                        if (!itemCheck.isClickable) {
                            v.setOnClickListener(null);
                            v.setOnLongClickListener(null);
                            v.setLongClickable(false);
                        }

                    } else {
                        // Items without a control hide the check mark if the layout has one.
                        if (v.findViewById(R.id.list_item_checkmark) != null) {
                            v.findViewById(R.id.list_item_checkmark).setVisibility(View.GONE);
                        }
                    }

                    Integer textColorId = ei.getTitleTextColorId();
                    // The subtitle falls back to the title color when it has none of its own, so
                    // an item with only a title color id tints both views the same.
                    Integer subtitleTextColorId = ei.getSubtitleTextColorId() != null ? ei.getSubtitleTextColorId() : ei.getTitleTextColorId();

                    if (textColorId != null && title != null) {
                        title.setTextColor(ContextCompat.getColor(context, textColorId));
                    }

                    if (subtitleTextColorId != null && subtitle != null) {
                        subtitle.setTextColor(ContextCompat.getColor(context, subtitleTextColorId));
                    }

                    break;

                default:
                    break;
            }
        }

        return v;
    }
}
