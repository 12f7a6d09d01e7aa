package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Setup page Fragment, which jump to the next page without user interaction
 */
public class SetupFragmentStub extends SetupNewBaseFragment {
    /**
     * Advances the flow before building its view, so the page is passed through with no user
     * input; the base view is still returned.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setupFlow.getFlowHandler().onNext();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
