/*
 * Turns a list of popup menu items into rows built from one shared layout, choosing each row's
 * look from the item's runtime class. Check items get a switch. Text items get a title, an
 * optional subtitle, an arrow and icons. Title items become shaded section headers that are
 * disabled, and any other or null item becomes a blank View. getView hides every optional widget
 * first and then shows only what the item needs. Switch toggles are written back into the item and
 * reported to the listener set through setOnCheckChangeListener.
 */
package tv.danmaku.ijk.media.widget.popupmenu;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.utils.CustomSwitch;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<PopupMenuItem> {

    /**
     * Stored through setMenuType and returned by getMenuType; the row building in getView never
     * reads it.
     */
    public enum PopupMenuType {
        defaultMenu,
        cafMenu,
        sirenMenu
    }

    /**
     * Null until a listener is set; the switch callback checks it for null before each call.
     */
    private OnPopupMenuCheckChangeListener mCheckChangeListener;
    private PopupMenuType menuType = PopupMenuType.defaultMenu;

    public PopupMenuAdapter(@NonNull Context context, @NonNull List<PopupMenuItem> objects) {
        // Resource id 0 is passed because getView always inflates its own layout and never falls
        // back to ArrayAdapter's default row creation.
        super(context, 0, objects);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.options_menu_list_item, null);
        }


        final PopupMenuItem item = getItem(position);
        ArloTextView titleTextView = convertView.findViewById(R.id.options_menu_title);
        ArloTextView subtitleTextView = convertView.findViewById(R.id.options_menu_subtitle);
        CustomSwitch switchView = convertView.findViewById(R.id.options_menu_switch);
        ImageView nextImageView = convertView.findViewById(R.id.options_menu_image_next);
        ImageView leftImageView = convertView.findViewById(R.id.options_menu_image_left);

        // Recycled rows keep the previous item's widget state, so everything optional is hidden
        // here. For example, a row that showed a switch and is reused for a title item would
        // otherwise still show that switch.
        switchView.setVisibility(View.GONE);
        nextImageView.setVisibility(View.GONE);
        leftImageView.setVisibility(View.GONE);
        subtitleTextView.setVisibility(View.GONE);
        convertView.findViewById(R.id.options_menu_image_information).setVisibility(View.GONE);

        if (item instanceof PopupMenuItemCheck) {
            final PopupMenuItemCheck itemCheck = (PopupMenuItemCheck) item;
            titleTextView.setText(itemCheck.getTitle());
            titleTextView.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
            switchView.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked, so the programmatic update does not
            // fire the previous item's callback and write this value into the wrong item.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(itemCheck.isChecked());
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    itemCheck.setChecked(isChecked);
                    if (mCheckChangeListener != null) {
                        mCheckChangeListener.onPopupMenuCheckChanged(itemCheck);
                    }
                }
            });
            convertView.setBackgroundColor(Color.TRANSPARENT);
            convertView.setEnabled(true);
        } else if (item instanceof PopupMenuItemText) {
            final PopupMenuItemText itemText = (PopupMenuItemText) item;

            // An id of -1 means the item has no information icon; in that case the icon stays
            // hidden from the reset above.
            if (itemText.getImageInformationId() != -1) {
                ImageView imageInformation = convertView.findViewById(R.id.options_menu_image_information);
                imageInformation.setImageResource(itemText.getImageInformationId());
                imageInformation.setOnClickListener(view -> {
                    if (itemText.getInformationImageClick() != null) {
                        itemText.getInformationImageClick().onClick();
                    }
                });
                imageInformation.setVisibility(View.VISIBLE);
            }

            titleTextView.setText(itemText.getTitle());

            //handle disabled state
            if (itemText.isEnabled() && itemText.isSetup()) {
                titleTextView.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
            } else {
                titleTextView.setTextColor(getContext().getResources().getColor(R.color.arlo_gray));
            }

            // Items that are not set up show their subtitle, and their title is drawn gray because
            // the color check above needs both enabled and set up.
            if (itemText.isSetup()) {
                subtitleTextView.setVisibility(View.GONE);
            } else {
                subtitleTextView.setText(itemText.getSubtitle());
                subtitleTextView.setVisibility(View.VISIBLE);
            }

            if (itemText.isArrowVisible()) {
                nextImageView.setVisibility(View.VISIBLE);
            }
            // Icon choice: an item that is enabled and set up shows its normal icon; otherwise it
            // shows its disabled icon if one exists. For example, an enabled item that is not set
            // up and has a disabled id of -1 gets no left icon.
            if (itemText.getImageLeftId() != -1) {
                if (itemText.isEnabled() && itemText.isSetup()) {
                    leftImageView.setImageResource(itemText.getImageLeftId());
                    leftImageView.setVisibility(View.VISIBLE);
                } else if (itemText.getImageLeftDisabledId() != -1) {
                    leftImageView.setImageResource(itemText.getImageLeftDisabledId());
                    leftImageView.setVisibility(View.VISIBLE);
                } else {
                    leftImageView.setVisibility(View.GONE);
                }
            }
            convertView.setBackgroundColor(Color.TRANSPARENT);
            // The row's enabled flag follows the item, while clickability in the list comes from
            // isEnabled(position) below.
            convertView.setEnabled(itemText.isEnabled());
        } else if (item instanceof PopupMenuItemTitle) {
            final PopupMenuItemTitle itemTitle = (PopupMenuItemTitle) item;
            titleTextView.setText(itemTitle.getTitle());
            titleTextView.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
            // Section headers get their own background and are never enabled.
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.arlo_light_gray_section));
            convertView.setEnabled(false);
        } else {
            // Returns a new empty View rather than convertView, so nothing from a recycled row is
            // shown for an unrecognised item.
            return new View(getContext());
        }


        return convertView;
    }

    public void setOnCheckChangeListener(OnPopupMenuCheckChangeListener listener) {
        this.mCheckChangeListener = listener;
    }

    public PopupMenuType getMenuType() {
        return menuType;
    }

    public void setMenuType(PopupMenuType menuType) {
        this.menuType = menuType;
    }

    @Override
    public boolean isEnabled(int position) {
        PopupMenuItem item = getItem(position);
        // Uses only the item's own flag, so a check row set enabled in getView is still not
        // clickable if its item reports false.
        return item != null && item.isEnabled();
    }
}
