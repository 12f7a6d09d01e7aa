/*
 * Simple setup screen that only shows the bridge factory-reset layout inside the base fragment's
 * frame, keeping the base class's view as the returned root.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;

public class SetupBridgeFactoryResetFragment extends SetupSimpleFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup viewGroup,
                             @Nullable Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, viewGroup, savedInstanceState);

        // Inflated without a parent, and setMainContentView places it in the base layout.
        setMainContentView(inflater.inflate(R.layout.setup_factory_reset_fragment, null));

        return layout;
    }
}
