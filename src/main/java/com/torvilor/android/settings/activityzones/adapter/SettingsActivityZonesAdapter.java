/*
 * Binds activity zones to rows. Each row draws a shared last image with the zone on top, plus the
 * zone's editable name; the selected row also shows edit/save and zone-type buttons. The adapter
 * holds the selected position and whether that row is being edited, and onBindViewHolder turns
 * these into flags for the holder's update. A tap on another row is only reported to
 * OnZoneSelectedListener. Moving the highlight needs setSelectedItem followed by a notify. The
 * holder toggles edit mode itself and writes the typed name into the zone on save.
 */
package com.torvilor.android.settings.activityzones.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ActivityZoneImageView;

import java.util.List;

public class SettingsActivityZonesAdapter extends RecyclerView.Adapter<SettingsActivityZonesAdapter.ActivityZoneViewHolder> {
    private List<ActivityZone> mItems;
    private OnZoneSelectedListener mOnZoneSelectedListener;
    /**
     * -1 means no row is selected, so no position matches in onBindViewHolder.
     */
    private int currentSelectedPosition = -1;
    /**
     * Refers only to the row at currentSelectedPosition; that holder's edit/save button writes it
     * directly.
     */
    private boolean isSelectedItemInEditMode = false;
    private Drawable lastImage;

    public SettingsActivityZonesAdapter(OnZoneSelectedListener listener) {
        mOnZoneSelectedListener = listener;
    }

    public void setItems(List<ActivityZone> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void setLastImage(Drawable lastImage){
        this.lastImage = lastImage;
        notifyDataSetChanged();
    }

    public ActivityZone getItem(int position) {
        // Returns null for an unset list or an index outside it, such as -1 or size.
        return mItems != null && position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @NonNull
    @Override
    public ActivityZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_zone, parent, false);
        return new ActivityZoneViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull ActivityZoneViewHolder holder, int position) {
        boolean isSelected = position == currentSelectedPosition;
        // Edit mode is passed only for the selected row, so no other row can enter editing.
        holder.update(mItems.get(position), this.lastImage, isSelected, isSelected && isSelectedItemInEditMode);
    }

    public void setSelectedItem(int position) {
        // Moving the selection drops edit mode; selecting the same position again keeps it.
        // Nothing is redrawn here.
        if (currentSelectedPosition != position) {
            isSelectedItemInEditMode = false;
        }
        currentSelectedPosition = position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound before setItems.
        return mItems != null ? mItems.size() : 0;
    }

    private void onItemClicked(int position) {
        // Taps on the already selected row are ignored; the selection itself is not changed here.
        if (position != currentSelectedPosition && mOnZoneSelectedListener != null) {
            mOnZoneSelectedListener.onZoneSelected(position);
        }
    }

    public interface OnZoneSelectedListener {
        void onZoneSelected(int position);
    }

    class ActivityZoneViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private ActivityZone activityZone;
        /**
         * Edit mode as of the last update; it is compared with the new mode to detect entering or
         * leaving editing.
         */
        private boolean savedIsEditMode = false;

        //<editor-fold desc="Bindings">
        private ActivityZoneImageView activityZoneImage;
        private EditText activityZoneName;
        private ImageView imageViewEditSave;
        private ImageView imageViewZoneType;
        //</editor-fold>

        private ActivityZoneViewHolder(View root) {
            super(root);
            this.root = root;

            //<editor-fold desc="Bindings - initialization">
            activityZoneImage = this.root.findViewById(R.id.item_activity_zone_image);
            activityZoneName = this.root.findViewById(R.id.item_activity_zone_name);
            imageViewEditSave = this.root.findViewById(R.id.item_activity_zone_edit_image);
            imageViewZoneType = this.root.findViewById(R.id.item_activity_zone_type_image);
            //</editor-fold>

            activityZoneImage.setInEditMode(false);

            this.root.setOnClickListener(onClickListener);
            imageViewZoneType.setOnClickListener(onClickListener);
            imageViewEditSave.setOnClickListener(onClickListener);

            activityZoneName.setOnClickListener(onClickListener);
            // The name is not focusable until edit mode, so a tap on it acts as a click rather
            // than opening the keyboard.
            activityZoneName.setFocusable(false);
        }

        private View.OnClickListener onClickListener = (View v) -> {
            if(v == this.root) {
                getAdapter().onItemClicked(getAdapterPosition());
            } else if(v == this.imageViewEditSave) {
                // The typed text is written into the zone only when leaving edit mode; entering it
                // leaves the model unchanged.
                if(savedIsEditMode) {
                    this.activityZone.setName(this.activityZoneName.getText().toString());
                }
                getAdapter().isSelectedItemInEditMode = !savedIsEditMode;
                // Rebinds only this holder with the toggled mode, without notifying the adapter.
                // For example, tapping edit sets the flag to true, and update focuses the name and
                // shows the keyboard.
                this.update(activityZone, getAdapter().lastImage,true, !savedIsEditMode);
            } else if(v == activityZoneName) {
                if(!savedIsEditMode) {
                    // Outside edit mode a tap on the name counts as a tap on the row.
                    this.root.performClick();
                }
            } else if(v == this.imageViewZoneType) {
                // Flips between the two zone types, inclusion to exclusion and back; only the
                // model is changed here.
                activityZone.setZonetype(activityZone.getZonetype() == ActivityZone.ActivityZoneType.inclusion ? ActivityZone.ActivityZoneType.exclusion : ActivityZone.ActivityZoneType.inclusion);
            }
        };

        public void update(ActivityZone activityZone, Drawable lastImage, boolean isSelected, boolean isEditMode) {
            // A rebind of the zone being edited keeps the typed name.
            boolean keepTypedName = isEditMode && savedIsEditMode && activityZone == this.activityZone;
            // Set only after keepTypedName has compared against the previous zone. Example: while
            // a name is being typed, setLastImage notifies the adapter. The same zone then rebinds
            // with edit mode on, so the field is left as typed.
            this.activityZone = activityZone;

            activityZoneImage.setImageDrawable(lastImage);
            activityZoneImage.setActivityZone(activityZone);

            if (!keepTypedName) {
                activityZoneName.setText(activityZone.getName());
            }
            // Outside edit mode, only the underline flag is cleared.
            activityZoneName.setPaintFlags(isEditMode ? activityZoneName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : activityZoneName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            activityZoneName.setFocusableInTouchMode(isEditMode);
            activityZoneName.setFocusable(isEditMode);
            activityZoneName.setCursorVisible(isEditMode);

            // Outside edit mode the keyboard is hidden. Only the step into edit mode, when
            // savedIsEditMode is still false, focuses the field and shows the keyboard, so a
            // rebind during editing does not reopen it.
            if(!isEditMode) {
                InputMethodManager inputMethodManager = (InputMethodManager)AppSingleton.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activityZoneName.getWindowToken(), 0);
                activityZoneName.setSelected(false);
            } else if(!savedIsEditMode) {
                activityZoneName.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) AppSingleton.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(activityZoneName, 0);
            }

            this.root.setBackgroundResource(isSelected ?
                    R.drawable.item_activity_zone_selected_background :
                    R.drawable.item_activity_zone_background);

            imageViewEditSave.setImageResource(isEditMode ? R.drawable.ic_settings_tick : R.drawable.ic_edit);
            imageViewEditSave.setVisibility(isSelected  ? View.VISIBLE : View.GONE);
            imageViewZoneType.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            // Stored last because the checks above need the previous mode.
            savedIsEditMode = isEditMode;
        }

        private SettingsActivityZonesAdapter getAdapter() {
            return SettingsActivityZonesAdapter.this;
        }
    }
}
