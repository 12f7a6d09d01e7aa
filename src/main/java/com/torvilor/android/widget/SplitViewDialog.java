/*
 * Lets the user choose several cameras from a supplied id list, with one camera preselected, and
 * reports the choice when Done is tapped. newInstance packs the ids into arguments, onCreate
 * unpacks them into mDeviceIds and seeds mSelectedDeviceIds, and onCreateView builds a checkable
 * list backed by mItems. Each checkbox change or row tap updates the selected set and then calls
 * refresh, which rebuilds every row from that set and enables Done only for a valid count. Done
 * hands a list copy of the selection to SplitViewDialogCallback and closes the dialog.
 */
package com.torvilor.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.utils.AppModeManager;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SplitViewDialog extends DialogFragment implements ICheckClickedListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = SplitViewDialog.class.getSimpleName();

    /**
     * The same list instance is given to EntryAdapter, so refresh rebuilds rows in place and
     * onItemClick can index it by adapter position.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private EntryAdapter mAdapter;
    private ListView mListView;
    private SplitViewDialogCallback mCallback;
    private View mButtonDone;
    private static final String CAMERA_IDS = "com.torvilor.android.CAMERA_IDS";
    private ArrayList<String> mDeviceIds;
    /**
     * A set, so re-adding an id has no effect; its order is not the order of mDeviceIds.
     */
    private HashSet<String> mSelectedDeviceIds = new HashSet<>();


    public static SplitViewDialog newInstance(ArrayList<String> camIds, String camId) {
        Bundle args = new Bundle();
        args.putStringArrayList(CAMERA_IDS, camIds);
        args.putString("com.torvilor.android.CAMERA_ID", camId);
        SplitViewDialog fragment = new SplitViewDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceIds = getArguments().getStringArrayList(CAMERA_IDS);
            String camId = getArguments().getString("com.torvilor.android.CAMERA_ID");
            mSelectedDeviceIds.add(camId);
        }
        // Without a camera list there is nothing to show, so the dialog closes and onCreateView
        // returns no view.
        if (mDeviceIds == null) {
            dismiss();
        }
    }

    public void setCallback(SplitViewDialogCallback callback) {
        mCallback = callback;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (mDeviceIds == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.split_view_dialog, null, false);

        final ArloTextView textViewTitle = (ArloTextView) view.findViewById(R.id.split_view_dialog_text_title);
        textViewTitle.setTypeface(OpenSans.SEMIBOLD);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
        ArloTextView textViewSubtitle = (ArloTextView) view.findViewById(R.id.split_view_dialog_text_subtitle);
        // The subtitle wording depends on whether the app is running in cloud mode.
        if (!AppModeManager.getInstance().isClientOnCloud()) {
            textViewSubtitle.setText(getString(R.string.lola_travel_split_view_subtitle));
        } else {
            textViewSubtitle.setText(getString(R.string.lola_online_split_view_subtitle));
        }
        textViewSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());

        mButtonDone = view.findViewById(R.id.split_view_dialog_button_done);
        mButtonDone.setOnClickListener(this);

        mListView = (ListView) view.findViewById(R.id.split_view_dialog_listview);
        mAdapter = new EntryAdapter(getActivity(), mItems);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnCheckClickedListener(this);
        mListView.setOnItemClickListener(this);

        // Must come after mAdapter and mButtonDone are assigned, since refresh uses both.
        refresh();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }
        return dialog;
    }

    private void refresh() {

        mItems.clear();

        // Rows are recreated in mDeviceIds order each time, taking their checked state from
        // mSelectedDeviceIds instead of from the old rows.
        for (String deviceId : mDeviceIds) {
            CameraInfo cam = DeviceUtils.getInstance().getCamera(deviceId);
            EntryItemCheck deviceEntry = new EntryItemCheck(cam.getDeviceName(), null);
            boolean selected = mSelectedDeviceIds.contains(deviceId);
            deviceEntry.setSelected(selected);
            deviceEntry.setItemObject(deviceId);
            deviceEntry.setClickable(true);
            mItems.add(deviceEntry);
        }

        mAdapter.notifyDataSetChanged();

        // Done needs at least two and at most the split view maximum; for example, if the maximum
        // were 4, one selected camera disables it, two to four enable it, and five disables it
        // again.
        boolean valid = mSelectedDeviceIds.size() > 1;
        valid = valid && mSelectedDeviceIds.size() <= VuezoneModel.getMaxCamerasSplitView();
        mButtonDone.setEnabled(valid);
    }


    @Override
    public void onCheckClick(EntryItemCheck myCheck) {
        // By this point the row has already been toggled, so its new state decides whether the id
        // is added or removed.
        String deviceId = (String) myCheck.getItemObject();
        boolean selected = myCheck.isSelected();
        if (selected) {
            mSelectedDeviceIds.add(deviceId);
        } else {
            mSelectedDeviceIds.remove(deviceId);
        }
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Item item = mItems.get(position);

        if (item instanceof EntryItemCheck) {
            EntryItemCheck checkItem = (EntryItemCheck) item;
            boolean selected = checkItem.isSelected();
            // The row tap toggles the item first and then reuses onCheckClick, so row taps and
            // checkbox taps update the selection the same way.
            checkItem.setSelected(!selected);
            onCheckClick(checkItem);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.split_view_dialog_button_done:
                if (mCallback != null) {
                    // The set is copied into a new list, so the callback's list follows the set's
                    // iteration order, not the order shown.
                    List<String> selectedDeviceIds = new ArrayList<>(mSelectedDeviceIds);
                    mCallback.onSplitViewDialogCamerasSelected(selectedDeviceIds);
                }
                // The dialog closes on Done even when no callback is set.
                dismiss();
                break;
        }
    }
}
