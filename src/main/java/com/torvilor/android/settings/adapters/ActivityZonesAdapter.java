/*
 * Binds a list of EntryItem rows, each wrapping an ActivityZone, as cards with a thumbnail and an
 * editable name. Selection is stored in the items themselves: the selected item carries the green
 * rounded-corner background id and all others carry -1, so every tap rewrites every item and
 * rebinds the whole list. A selected row shows a pencil that turns the name into an editor, and
 * Enter or the IME done action saves the name on the zone. The optional ActivityZoneEditListener
 * is told of selections, renames and deletions, while onItemMove and onItemDismiss reorder or
 * remove entries in the shared items list.
 */
package com.torvilor.android.settings.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.ActivityZoneEditListener;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for the activity zones list.
 */
public class ActivityZonesAdapter extends RecyclerView.Adapter<ActivityZonesAdapter.ZoneViewHolder> implements View.OnClickListener,
                                                                                                               TouchItemHelperAdapter {

    /**
     * Optional; each call site checks it for null, so the adapter works without it.
     */
    protected ActivityZoneEditListener            mActivityZoneEditListener;
    public static final String                    TAG = ActivityZonesAdapter.class.getName();
    /**
     * Public and supplied by the caller, so the adapter and its owner share and mutate the same
     * list. Every element must be an EntryItem whose item object is an ActivityZone, or the casts
     * in binding fail.
     */
    public  ArrayList<Item>                       items;
    public  Context                               mContext;
    public  RecyclerView                          mRecyclerView;


    public ActivityZonesAdapter(Context context, ArrayList<Item> items) {
        this.mContext = context;
        this.items = items;
    }

    public void setRecyclerView(RecyclerView recyclerView){
        this.mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ZoneViewHolder holder, final int position) {
        // Looks up the camera by the entry's unique id. When it is null, no thumbnail is drawn and
        // the thumbnail gets no listeners.
        CameraInfo cam = DeviceUtils.getInstance().getCameraByUniqueId(((EntryItem)(items.get(position))).getUniqueId());
        final EntryItem ei = (EntryItem) items.get(position);
        final CardView zoneCardView = holder.zoneCardView;
        final ActivityZone activityZone = (ActivityZone) ei.getItemObject();
        final View finalView = holder.finalView;
        final SelectAreaImageView ivActivityZoneThumbnail = holder.ivActivityZoneThumbnail;

        // Holders are recycled, so the image, zone overlay, edit mode and listeners of a previous
        // row are cleared before this row's state is applied.
        ivActivityZoneThumbnail.setImageDrawable(null);
        ivActivityZoneThumbnail.clearActivityZones();
        ivActivityZoneThumbnail.setIsEditMode(false);
        ivActivityZoneThumbnail.setOnTouchListener(null);
        ivActivityZoneThumbnail.setOnClickListener(null);

        if (cam != null){
            final BitmapDrawable rawImage = cam.getLastImageDrawable();
            if (rawImage != null) {
                ivActivityZoneThumbnail.setImageDrawable(rawImage);
                ivActivityZoneThumbnail.clearActivityZones();
                ivActivityZoneThumbnail.addActivityZone((ActivityZone) ei.getItemObject(), true);
                ivActivityZoneThumbnail.setZoom(cam.getPropertiesData().getZoom().toRect(), false, true);

                ivActivityZoneThumbnail.requestLayout();
                // The thumbnail becomes editable only for a saved zone (non-null id) in the
                // selected row, and only while a listener is set.
                if (activityZone.getId() != null && mActivityZoneEditListener != null
                        && ei.getBackgroundResourceId() != null && ei.getBackgroundResourceId().intValue() == R.drawable.background_round_corners_green) {
                    ivActivityZoneThumbnail.setIsEditMode(true);
                }
                else {
                    ivActivityZoneThumbnail.setIsEditMode(false);
                }

                ivActivityZoneThumbnail.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Selects the row on ACTION_DOWN. Returning false lets the view keep
                        // handling the gesture, so the click listener below also runs when the tap
                        // completes.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // The loop variable ei shadows the bound entry only inside the loop.
                            // The loop clears every row, and then the outer ei is re-marked as
                            // selected.
                            for (Item item:  items) {
                                EntryItem ei = (EntryItem)item;
                                ei.setBackgroundResourceId(-1);
                            }

                            ei.setBackgroundResourceId(R.drawable.background_round_corners_green);
                            // A full notify is needed because the previously selected row, at an
                            // unknown position, must also lose its background.
                            ActivityZonesAdapter.this.notifyDataSetChanged();

                            if (mActivityZoneEditListener!=null)
                                mActivityZoneEditListener.onActivityZoneSelected(activityZone.getId());
                        }

                        return false;
                    }
                });

                // Repeats the selection steps of the touch handler. It runs for the tap itself and
                // for calls forwarded through callOnClick from the name field and the pencil.
                ivActivityZoneThumbnail.setOnClickListener(view -> {

                    for (Item item:  items) {
                        ((EntryItem)item).setBackgroundResourceId(-1);
                    }
                    ei.setBackgroundResourceId(R.drawable.background_round_corners_green);

                    notifyDataSetChanged();

                    if (mActivityZoneEditListener!=null)
                        mActivityZoneEditListener.onActivityZoneSelected(activityZone.getId());
                });
            }
        }

        final EditTextVerified etZoneName = holder.etZoneName;
        // While not being edited, the name field is not focusable, so its taps select the row
        // through the thumbnail. If the thumbnail has no click listener because there was no
        // camera image, the tap does nothing.
        etZoneName.setOnClickListener(v -> ivActivityZoneThumbnail.callOnClick());

        etZoneName.setText(activityZone.getName());
        etZoneName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etZoneName.setSingleLine(true);
        etZoneName.setTypeface(AppTypeface.BOLD);
        etZoneName.setBackgroundResource(0);
        etZoneName.setBackgroundEnabled(false);
        // Only the pencil handler makes the field editable.
        etZoneName.setFocusable(false);

        final ImageView ivEditPencil = holder.editPencil;
        etZoneName.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hardware Enter ends editing with the same steps as the editor action listener
                // below, so both keyboard paths commit alike.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // The zone object is updated in place before the listener hears of it,
                            // so a later rebind shows the new name.
                            activityZone.setName(etZoneName.getText().toString());
                            if (mActivityZoneEditListener!=null)
                                mActivityZoneEditListener.onActivityZoneEdit(etZoneName.getText().toString(), activityZone.getId());

                            InputMethodManager imm = (InputMethodManager) AppSingleton.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etZoneName.getWindowToken(), 0);
                            // Clearing the underline flag removes the underline added when
                            // editing started.
                            etZoneName.setPaintFlags(etZoneName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                            etZoneName.setSelected(false);
                            etZoneName.setCursorVisible(false);
                            // Turning focus off returns the field to its read-only, tap-to-select
                            // state, and the pencil comes back.
                            etZoneName.setFocusableInTouchMode(false);
                            etZoneName.setFocusable(false);
                            ivEditPencil.setVisibility(View.VISIBLE);
                            return true;
                        default:
                            break;
                    }
                return false;
            }
        });

        etZoneName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for many soft-keyboard actions, so it is checked before its key
                // code is read; IME_ACTION_DONE covers that case.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    activityZone.setName(etZoneName.getText().toString());
                    if (mActivityZoneEditListener!=null)
                        mActivityZoneEditListener.onActivityZoneEdit(etZoneName.getText().toString(), activityZone.getId());

                    InputMethodManager imm = (InputMethodManager) AppSingleton.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etZoneName.getWindowToken(), 0);
                    etZoneName.setPaintFlags(etZoneName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    etZoneName.setSelected(false);
                    etZoneName.setCursorVisible(false);
                    etZoneName.setFocusableInTouchMode(false);
                    etZoneName.setFocusable(false);
                    ivEditPencil.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });

        // Tapping anywhere on the card selects the row, even when the thumbnail has no image.
        zoneCardView.setOnClickListener(view -> {
            for (Item item:  items) {
                ((EntryItem)item).setBackgroundResourceId(-1);
            }
            ei.setBackgroundResourceId(R.drawable.background_round_corners_green);
            notifyDataSetChanged();

            if (mActivityZoneEditListener!=null)
                mActivityZoneEditListener.onActivityZoneSelected(activityZone.getId());
        });

        // A null id and -1 both mean unselected; any other value is used as the background
        // drawable.
        if (ei.getBackgroundResourceId() != null && ei.getBackgroundResourceId() != -1) {
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                finalView.setBackgroundDrawable(ContextCompat.getDrawable(mContext, ei.getBackgroundResourceId()));
            } else {
                finalView.setBackground(ContextCompat.getDrawable(mContext, ei.getBackgroundResourceId()));
            }
            ivEditPencil.setBackgroundResource(R.drawable.ic_pencil);
            ivEditPencil.setEnabled(true);
            ivEditPencil.setTag(R.drawable.ic_pencil);
            ivEditPencil.setVisibility(View.VISIBLE);

            ivEditPencil.setOnClickListener(view -> {
                // The tag records the state the pencil was last bound in. A recycled holder keeps
                // this listener after being rebound as unselected, and in that case the tap only
                // selects the row.
                if (ivEditPencil.getTag().equals(R.drawable.ic_pencil_pressed)) {
                    ivActivityZoneThumbnail.callOnClick();
                    return;
                }

                // Focus must be re-enabled before requestFocus, because the field is bound as
                // non-focusable.
                etZoneName.setFocusableInTouchMode(true);
                etZoneName.setFocusable(true);
                etZoneName.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) AppSingleton.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(etZoneName, 0);
                etZoneName.setCursorVisible(true);
                // Puts the cursor at the end of the current name.
                etZoneName.setSelection(etZoneName.getText().length());

                // The underline marks edit mode and is cleared when editing ends; the pencil stays
                // hidden until then.
                etZoneName.setPaintFlags(etZoneName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                ivEditPencil.setVisibility(View.GONE);
            });

            // 5dp padding on the view that holds the green background leaves that background
            // visible around the content as a border.
            finalView.setPadding(PixelUtil.dpToPx(mContext, 5), PixelUtil.dpToPx(mContext, 5),
                                 PixelUtil.dpToPx(mContext, 5), PixelUtil.dpToPx(mContext, 5));
        }
        else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                finalView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            } else {
                finalView.setBackground(new ColorDrawable(Color.WHITE));
            }

            ivEditPencil.setBackgroundResource(R.drawable.ic_pencil_pressed);
            ivEditPencil.setEnabled(false);
            ivEditPencil.setTag(R.drawable.ic_pencil_pressed);
            ivEditPencil.setVisibility(View.GONE);

            // Unselected rows drop the padding, so the content fills the white background.
            finalView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false so that RecyclerView adds the view itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_entry_activity_zone, viewGroup, false);
        return new ZoneViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    class ZoneViewHolder extends RecyclerView.ViewHolder {

        /**
         * Edit pencil image view
         */
        ImageView      editPencil;
        /**
         * Image view for thumbnail
         */
        SelectAreaImageView ivActivityZoneThumbnail;
        /**
         * Card view container
         */
        CardView            zoneCardView;
        /**
         * Container view
         */
        View                finalView;
        /**
         * Edit text view for zone name
         */
        EditTextVerified    etZoneName;
        /**
         * Delete text view
         */
        TextView tvDelete;

        /**
         * viewForeground is the same rlMain view as finalView; viewBackground is the separate
         * view_background layout.
         */
        public RelativeLayout viewBackground, viewForeground;

        public ZoneViewHolder(View v) {
            super(v);
            zoneCardView = (CardView) v.findViewById(R.id.zoneCardView);
            finalView = v.findViewById(R.id.rlMain);
            ivActivityZoneThumbnail = (SelectAreaImageView) v.findViewById(R.id.ivZoneThumbnail);
            editPencil = (ImageView) v.findViewById(R.id.ivEditPencil);
            etZoneName = (EditTextVerified) v.findViewById(R.id.etZoneName);
            tvDelete = (TextView) v.findViewById(R.id.tvDelete);
            viewBackground = (RelativeLayout) v.findViewById(R.id.view_background);
            viewForeground = (RelativeLayout) v.findViewById(R.id.rlMain);
        }
    }

    public ActivityZoneEditListener getActivityZoneEditListener() {
        return mActivityZoneEditListener;
    }

    public void setActivityZoneEditListener(ActivityZoneEditListener mActivityZoneEditListener) {
        this.mActivityZoneEditListener = mActivityZoneEditListener;
    }

    /**
     * The listener receives the zone id and position before the entry is removed from the list.
     */
    @Override
    public void onItemDismiss(int position) {
        ActivityZone activityZone = (ActivityZone) ((EntryItem) items.get(position)).getItemObject();
        if (mActivityZoneEditListener!=null)
            mActivityZoneEditListener.onActivityZoneDelete(activityZone.getId(), position);

        // Removal and its notification happen only for a position inside the list.
        if (position >= 0 && position < items.size()){
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Moves an entry by adjacent swaps so the items in between shift one place. Moving 1 to 3
     * swaps (1,2) and then (2,3), which turns A B C D into A C D B. The move is always reported as
     * accepted.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
