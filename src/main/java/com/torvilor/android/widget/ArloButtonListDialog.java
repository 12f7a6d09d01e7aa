/*
 * Shows a list of strings as a column of ArloButtons in a frameless, transparent framework
 * DialogFragment and reports which position was tapped. getInstance stores the strings, title and
 * optional line limit in the arguments. onCreateView reads them, sets the title and hands the
 * strings to a private ArrayAdapter that renders each entry. A tap calls the item listener with
 * its position and then dismisses, and onDismiss forwards to any dismiss listener the caller set.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;

import java.util.ArrayList;
import java.util.List;

public class ArloButtonListDialog extends DialogFragment {
    /**
     * Argument keys are prefixed with the class's simple name to keep them apart from other keys
     * in the same Bundle.
     */
    public static final String STRINGS = ArloButtonListDialog.class.getSimpleName() + ".STRINGS";
    public static final String TITLE = ArloButtonListDialog.class.getSimpleName() + ".TITLE";
    public static final String MAX_LINES = ArloButtonListDialog.class.getSimpleName() + ".MAX_LINES";

    private DialogInterface.OnDismissListener mDismissListener;
    private ArloButtonListDialog.OnItemClickListener mItemClickListener;
    /**
     * Null unless MAX_LINES was supplied. onCreateView sets it before building the adapter, which
     * reads it for every row.
     */
    private Integer maxLines;

    public static ArloButtonListDialog getInstance(@NonNull ArrayList<String> data, @NonNull String titleString) {

        Bundle args = new Bundle(2);
        args.putStringArrayList(STRINGS, data);
        args.putString(TITLE, titleString);

        ArloButtonListDialog dialog = new ArloButtonListDialog();
        dialog.setArguments(args);

        return dialog;
    }


    /**
     * Same as the two-argument form plus a per-row line limit; text longer than maxLines is cut
     * with an ellipsis at the end.
     */
    public static ArloButtonListDialog getInstance(@NonNull ArrayList<String> data, @NonNull String titleString, int maxLines) {

        Bundle args = new Bundle(2);
        args.putStringArrayList(STRINGS, data);
        args.putString(TITLE, titleString);

        args.putString(TITLE, titleString);
        args.putInt(MAX_LINES,maxLines);

        ArloButtonListDialog dialog = new ArloButtonListDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus a transparent theme lets the layout's own shapes form the whole dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME,R.style.Theme_Dialog_Transparent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the window background so nothing is painted around the layout.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_call_friend_list, container);

        // Both the strings and the title are required; without them the dialog dismisses itself
        // and the inflated view is returned unfilled.
        if (getArguments() != null && getArguments().containsKey(STRINGS) && getArguments().containsKey(TITLE)) {

            if (getArguments().containsKey(MAX_LINES)){
                maxLines = getArguments().getInt(MAX_LINES);
            }

            TextView titleTextView = (TextView) view.findViewById(R.id.arlo_button_list_title_textview);
            titleTextView.setText(getArguments().getString(TITLE));
            ArrayList<String> data = getArguments().getStringArrayList(STRINGS);
            ListView listView = (ListView) view.findViewById(R.id.arlo_button_list_dialog_listview);
            // getActivity() supplies the context the adapter uses to inflate each row.
            ListAdapter listAdapter = new CallFriendListAdapter(getActivity(), data);
            listView.setAdapter(listAdapter);
        } else {
            dismiss();
        }

        return view;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    public void setOnItemClickListener(ArloButtonListDialog.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    private class CallFriendListAdapter extends ArrayAdapter<String> {
        CallFriendListAdapter(@NonNull Context context, @NonNull List<String> objects) {
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are reused as the list scrolls, so everything below is reapplied on each call,
            // including the click listener, which must capture the current position.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.arlo_button_dialog_list_item, null);
            }

            // The row layout's root must be an ArloButton or this cast fails.
            ArloButton textView = (ArloButton) convertView;
            textView.setText(getItem(position));

            // Because maxLines is fixed for the whole dialog, a reused row cannot carry a limit
            // that differs from the current one.
            if (maxLines != null){
                textView.setMaxLines(maxLines);

                textView.setEllipsize(TextUtils.TruncateAt.END);
            }

            textView.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                }

                // The dialog closes on every tap, with or without an item listener.
                dismiss();
            });

            return convertView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
