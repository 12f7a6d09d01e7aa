/*
 * Builds the "need help" screen inside the parent fragment's standard page, with an image from the
 * page model stacked above a vertical list. The list is filled with two title and text entries,
 * and which entries appear depends on the type of the current setup flow.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.adapters.NeedHelpItemsAdapter;
import com.torvilor.android.setupnew.flow.M1SetupFlow;
import com.torvilor.android.setupnew.flow.OrbiSetupFlow;
import com.torvilor.android.setupnew.models.NeedHelpItem;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

/**
 * Fragment representing "Need help" screen.
 */

public class SetupNeedHelpFragment extends SetupSimpleFragment implements View.OnClickListener {

    /**
     * Returns the view built by the parent. The new image and list layout is placed inside it
     * through setMainContentView rather than being returned directly.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(setupPageModel.getImageResourceId());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        //Create a LinearLayout element
        LinearLayout layout = new LinearLayout(getContext());
        // The image comes first and the list below it, because children of a vertical LinearLayout
        // are stacked in the order they are added.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );

        layout.addView(imageView);
        layout.addView(recyclerView);

        setMainContentView(layout);

        ArrayList<NeedHelpItem> data = new ArrayList<>();
        // Only Orbi and M1 flows get entries. For any other flow the RecyclerView never receives
        // an adapter, so the list stays empty. Both branches reuse the same enable-Arlo subtitle,
        // but the M1 branch pairs it with different info text.
        if (getSetupFlow() instanceof OrbiSetupFlow) {
            data.add(new NeedHelpItem(getString(R.string.setup_orbi_subtitle_update_your_orbi), getString(R.string.setup_orbi_info_update_your_orbi)));
            data.add(new NeedHelpItem(getString(R.string.setup_orbi_subtitle_enable_arlo), getString(R.string.setup_orbi_info_enable_arlo)));
            NeedHelpItemsAdapter adapter = new NeedHelpItemsAdapter(data);
            recyclerView.setAdapter(adapter);
        } else if (getSetupFlow() instanceof M1SetupFlow) {
            data.add(new NeedHelpItem(getString(R.string.setup_orbi_subtitle_update_your_mobile_router), getString(R.string.setup_orbi_info_update_your_mobile_router)));
            data.add(new NeedHelpItem(getString(R.string.setup_orbi_subtitle_enable_arlo), getString(R.string.setup_mobile_router_info_enable_arlo)));
            NeedHelpItemsAdapter adapter = new NeedHelpItemsAdapter(data);
            recyclerView.setAdapter(adapter);
        }

        // The image's layout params are changed in place after it has been added, turning the
        // earlier MATCH_PARENT by WRAP_CONTENT size into a fixed 220 by 220 dp square.
        // requestLayout is needed so the mutated params take effect.
        imageView.getLayoutParams().height = PixelUtil.dpToPx(getActivity(), 220);
        imageView.getLayoutParams().width = PixelUtil.dpToPx(getActivity(), 220);
        imageView.requestLayout();
        return view;
    }


}
