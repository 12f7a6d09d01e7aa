/*
 * A bottom sheet that shows one message string passed in through newInstance. It cannot be
 * dismissed by the user, so whoever shows it must close it.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;

public class DoorbellCallPlaybackBottomSheetFragment extends ExpandedBottomSheetDialogFragment {

    private static final String ARG_MESSAGE = "quickReplies";
    public static DoorbellCallPlaybackBottomSheetFragment newInstance(String message) {

        DoorbellCallPlaybackBottomSheetFragment fragment = new DoorbellCallPlaybackBottomSheetFragment();
        Bundle arg = new Bundle();
        arg.putString(ARG_MESSAGE, message);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.doorbell_call_playback_dialog, null);

        ArloTextView tvMessage = v.findViewById(R.id.doorbell_call_bottomsheet_message_title);
        // The text comes from the arguments Bundle, so the fragment has to be created with
        // newInstance.
        tvMessage.setText(getArguments().getString(ARG_MESSAGE));

        // Blocks dismissal by back press or by tapping outside the sheet.
        setCancelable(false);
        return v;
    }
}
