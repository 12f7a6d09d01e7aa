/*
 * Full-screen dialog fragment that shows an optional title and a body text, with a back image that
 * dismisses it. newInstance stores both strings in the arguments bundle and onCreate reads them
 * back, so instances must come from newInstance; otherwise getArguments returns null and onCreate
 * throws.
 */
package com.torvilor.android.setupnew.widgets;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;

public class PopupTextDialog extends DialogFragment {

    private static final String TITLE = PopupTextDialog.class.getSimpleName() + ".TITLE";
    private static final String TEXT = PopupTextDialog.class.getSimpleName() + ".TEXT";

    private ArloTextView mTitleTextView;
    private ArloTextView mDescriptionTextView;
    private String mText;
    private String mTitle;

    /**
     * The title may be null; the text is shown as given in the description view.
     */
    public static PopupTextDialog newInstance(@Nullable String title, @NonNull String text) {
        PopupTextDialog dialogFragment = new PopupTextDialog();
        Bundle bundle = new Bundle(2);
        bundle.putString(TEXT, text);
        bundle.putString(TITLE, title);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        this.mTitle = getArguments().getString(TITLE);
        this.mText = getArguments().getString(TEXT);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_popup_text_dialog, null);
        mDescriptionTextView = (ArloTextView) view.findViewById(R.id.setup_text_description);
        mTitleTextView = (ArloTextView) view.findViewById(R.id.setup_text_title);

        view.findViewById(R.id.setup_image_back).setOnClickListener(v -> PopupTextDialog.this.dismiss());

        // A null title hides the title view instead of showing empty text.
        if (mTitle != null) {
            mTitleTextView.setText(mTitle);
            mTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }
        mDescriptionTextView.setText(mText);
        return view;
    }
}
