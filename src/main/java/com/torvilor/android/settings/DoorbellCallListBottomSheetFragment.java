/*
 * A bottom sheet that lists quick-reply audio files by title. Tapping a row hands that
 * AudioFileInfo to the listener and closes the sheet, and the cancel view closes it without a
 * choice. The list travels in the arguments Bundle, while the listener is only a field, so
 * setListener must be called before a row can be tapped.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

public class DoorbellCallListBottomSheetFragment extends ExpandedBottomSheetDialogFragment {

    private static final String TAG = DoorbellCallListBottomSheetFragment.class.getName();
    private static final String ARG_QUICK_REPLIES = "quickReplies";
    private List<AudioFileInfo> quickReplies;
    private AudioFileClickListener listener;

    /**
     * Takes an ArrayList because putSerializable needs a Serializable value.
     */
    public static DoorbellCallListBottomSheetFragment newInstance(ArrayList<AudioFileInfo> quickReplies) {
        DoorbellCallListBottomSheetFragment fragment = new DoorbellCallListBottomSheetFragment();
        Bundle arg = new Bundle();
        arg.putSerializable(ARG_QUICK_REPLIES, quickReplies);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the view is not attached to the container here and is
        // returned for the dialog to show.
        View v = inflater.inflate(R.layout.doorbell_call_list_dialog, null);
        
        ArloTextView tvMessage = v.findViewById(R.id.doorbell_call_bottomsheet_messages_textview);
        tvMessage.setTypeface(AppTypeface.BOLD);
        
        v.findViewById(R.id.doorbell_call_bottomsheet_cancel_textview).setOnClickListener(view -> DoorbellCallListBottomSheetFragment.this.dismiss());

        // Unchecked cast; getArguments is null unless the fragment was made through newInstance,
        // and then this line throws.
        quickReplies = (List<AudioFileInfo>) getArguments().getSerializable(ARG_QUICK_REPLIES);

        // The adapter shows titles in the same order as quickReplies, so a row position is also
        // the index of its reply.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                        Stream.of(quickReplies).map(AudioFileInfo::getTitle).toList());

        ListView quickReplyList = v.findViewById(R.id.doorbell_call_bottomsheet_listview);
        quickReplyList.setAdapter(adapter);
        // A divider height of 0 hides the lines between rows.
        quickReplyList.setDividerHeight(0);

        quickReplyList.setOnItemClickListener((parent, view, position, id) -> {
            // Only accepts positions inside the list; with three replies, positions 0 to 2 pass.
            if (position >= 0 && position < quickReplies.size()) {
                AudioFileInfo selectedReply = quickReplies.get(position);
                Log.d(TAG, "on QuickReply selected: send quick reply to play " + selectedReply.getId());
                // The listener is not checked for null, so a tap before setListener throws.
                listener.onItemClicked(selectedReply);
                dismiss();
            }
        });

        return v;
    }

    public void setListener(AudioFileClickListener listener) {
        this.listener = listener;
    }
}
