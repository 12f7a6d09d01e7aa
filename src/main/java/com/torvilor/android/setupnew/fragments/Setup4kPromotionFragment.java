/*
 * Shows the 4K video promotion step by placing its own layout inside the base setup fragment's
 * view and making the title bold.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

/**
 * Promotion of the 4K video
 */
public class Setup4kPromotionFragment extends SetupSimpleFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The promotion layout is inflated without a parent and handed to setMainContentView,
        // while the returned view is still the superclass view; the title is looked up within the
        // promotion layout.
        View mainLayout = inflater.inflate(R.layout.setup_4k_video_fragment, null);
        setMainContentView(mainLayout);
        ArloTextView title = (ArloTextView) mainLayout.findViewById(R.id.setup_text_title);
        title.setTypeface(AppTypeface.BOLD);

        return v;
    }
}
