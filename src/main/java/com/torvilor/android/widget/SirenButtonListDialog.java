/*
 * Shows the sirens from the device registry as a transparent, frameless list of buttons, one per
 * siren, and reports which one the user tapped. onCreateView takes the siren list once and closes
 * at once if it is empty; otherwise an inner adapter builds each button and colours it by whether
 * that siren is on. Between onStart and onStop the dialog listens to the shared data model, and
 * siren-change events redraw the buttons. A tap calls the item listener and then dismisses, and
 * onDismiss passes the close on to the dismiss listener.
 */
package com.torvilor.android.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;

import java.util.EventObject;
import java.util.List;

public class SirenButtonListDialog extends DialogFragment implements DataModelEventClassListener {

    private ListView mListView;
    private SirenListAdapter mAdapter;
    private DialogInterface.OnDismissListener mDismissListener;
    private OnItemClickListener mItemClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be chosen before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_Transparent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The window background is cleared once the view exists, so only the list's own drawables
        // show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_call_friend_list, container);
        List<SirenInfo> sirens = DeviceUtils.getInstance().getSirensForArloSmart().toList();
        // An empty list closes the dialog but still returns the view. mListView stays null, and
        // handleDataModelChange checks for that.
        if(sirens.isEmpty()) {
            dismiss();
        } else {

            TextView textView = view.findViewById(R.id.arlo_button_list_title_textview);
            textView.setText(getString(R.string.dialog_siren_title_activate_siren));

            mListView = view.findViewById(R.id.arlo_button_list_dialog_listview);
            mAdapter = new SirenListAdapter(getActivity(), sirens);
            mListView.setAdapter(mAdapter);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Model events reach the dialog only while it is started; onStop removes the listener
        // again.
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VuezoneModel.removeDataModelListener(this);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void handleDataModelChange(EventObject e) {
        DataModelEventClass dataModelEventClass = (DataModelEventClass) e;

        if(dataModelEventClass.getEventType() == DataModelEventClass.ChangeType.SIREN_CHANGE && mListView != null) {
            // Posting runs the refresh on the UI thread, whatever thread delivered the event. The
            // adapter re-reads each siren's state from the same list objects, so no new list is
            // fetched.
            mListView.post(() -> mAdapter.notifyDataSetChanged());
        }
    }

    class SirenListAdapter extends ArrayAdapter<SirenInfo> {


        SirenListAdapter(@NonNull Context context, @NonNull List<SirenInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if(convertView == null) {
                // Recycled views get their text, background and click listener reset below for
                // each non-null item.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.arlo_button_dialog_list_item, null);
            }
            final SirenInfo sirenInfo = getItem(position);
            if(sirenInfo != null) {
                ArloButton button = (ArloButton) convertView;
                button.setText(sirenInfo.getDeviceName());
                // Orange marks a siren that is on, black one that is off.
                int buttonBackground = sirenInfo.isOn() ? R.drawable.selector_button_orange_rounded : R.drawable.selector_button_black_rounded;
                button.setBackgroundResource(buttonBackground);
                // The lambda captures this row's siren, so a recycled button reports the item it
                // currently shows, then closes the dialog.
                button.setOnClickListener(v -> {
                    if(mItemClickListener != null) {
                        mItemClickListener.onItemClick(sirenInfo);
                    }
                    dismiss();
                });
            }
            return convertView;
        }
    }

    public interface OnItemClickListener {

        void onItemClick(SirenInfo sirenInfo);
    }
}
