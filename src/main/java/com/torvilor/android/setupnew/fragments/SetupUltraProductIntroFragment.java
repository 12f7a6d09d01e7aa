/*
 * Shows a swipeable series of feature pages inside the base page frame, with dot indicators tied
 * to the pager. The pages chosen depend on the base station for the selected device. When the flow
 * is a CameraSetupFlow and that station's model id equals "VMB5000", six pages are shown;
 * otherwise five. Each page carries an image, two strings and a key. The adapter gets this
 * fragment as its listener, and onLearnMoreClicked opens a support dialog for a KB article key
 * once DeviceSupport is initialized.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.pager.ImageViewItem;
import com.torvilor.android.pager.ImageViewListener;
import com.torvilor.android.pager.ImageViewPagerAdapter;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;

import java.util.ArrayList;

/**
 * The fragment showing Ultra camera features in the camera setup flow.
 */

public class SetupUltraProductIntroFragment extends SetupSimpleFragment implements ImageViewListener {

    private View rootView;
    private View informationalView;
    private ViewPager viewPager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The base page must exist first, because setMainContentView looks up its container in the
        // base view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        informationalView = inflater.inflate(R.layout.setup_view_pager, null);

        setMainContentView(informationalView);

        viewPager = (ViewPager) informationalView.findViewById(R.id.pager);

        ArrayList<ImageViewItem> imageViewItems = new ArrayList<>();

        // Stays false for a non-camera flow or a missing base station, which selects the five-page
        // set.
        boolean isOpenClose = false;
        if (getSetupFlow() instanceof CameraSetupFlow) {
            BaseStation bs = DeviceUtils.getInstance().getBaseStation(((CameraSetupFlow) getSetupFlow()).getSelectedDeviceId());

            // A null station gives false; otherwise the model id must match exactly.
            isOpenClose = (bs!=null) && (bs.getModelId().equals("VMB5000"));

        }

        if (isOpenClose) {

            // Six pages: two found only in this set come first, then the four pages shared with
            // the other set, in the same order.
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_4k, getString(R.string.a5d7588288392099e401ce6a6ef19095d), getString(R.string.a7ec6025a9fe1c23d46ef1e6ae9c3bf5a),"clearVideo"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_tracking, getString(R.string.a83f580ad11c0f020655093bac15b4dcb), getString(R.string.ab810e65b72b3ede86c630647757bcdac),"autoZoom"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_180degreeview, getString(R.string.ae5bffd7a137002119c535359035f1990), getString(R.string.ac86960262bc2bafe068b5c9f2d29d80a),"fovView"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_spotlight, getString(R.string.a826f8f93543a83f243eb4b993374a8cf), getString(R.string.a68be0f7830594ac3ad6f7c07914d267b),"motionSpotlight"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_2wayaudio, getString(R.string.ab1e839f3003d7bdc87d4f64b101e90a8), getString(R.string.a86ace7e607ff7db09a5f303bb91aa816),"twoWayAudio"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_siren, getString(R.string.a1358da3ecd773db17619c20b3a773684), getString(R.string.a4d6136d967b19ec1b2f144aed2534d83),"siren"));
        }
        else {

            // Five pages: the four shared pages, then a smart hub page found only in this set.
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_180degreeview, getString(R.string.ae5bffd7a137002119c535359035f1990), getString(R.string.ac86960262bc2bafe068b5c9f2d29d80a),"fovView"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_spotlight, getString(R.string.a826f8f93543a83f243eb4b993374a8cf), getString(R.string.a68be0f7830594ac3ad6f7c07914d267b),"motionSpotlight"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_2wayaudio, getString(R.string.ab1e839f3003d7bdc87d4f64b101e90a8), getString(R.string.a86ace7e607ff7db09a5f303bb91aa816),"twoWayAudio"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_siren, getString(R.string.a1358da3ecd773db17619c20b3a773684), getString(R.string.a4d6136d967b19ec1b2f144aed2534d83),"siren"));
            imageViewItems.add(new ImageViewItem(R.drawable.img_ultra_intro_smarthub, getString(R.string.a5d15c7e065444c8b727e61b33e1b502a), getString(R.string.a2da47d6568431b3a296e242c0b117c99),"smartHub"));
        }

        // This fragment is passed as the ImageViewListener, so learn-more taps come back to
        // onLearnMoreClicked.
        ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(this.getContext(),this, imageViewItems);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) informationalView.findViewById(R.id.tabDots);
        // Makes one dot per adapter page; true asks the tabs to rebuild if the pager's adapter
        // changes.
        tabLayout.setupWithViewPager(viewPager, true);

        return rootView;
    }

    @Override
    public void onLearnMoreClicked(String kbArticle) {
        // A page without a key opens nothing.
        if (kbArticle == null){
            return;
        }
        // The dialog is built only after DeviceSupport reports it is initialized, since the URL
        // comes from its device descriptions.
        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void run() {
                // The article URL is resolved from the camera product description for this key,
                // and the first argument is null.
                PopupWebSupportDialog dialog = PopupWebSupportDialog.newInstance(null,
                        DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras).getKbArticleUrl(kbArticle));
                // The fragment manager is read when the runnable runs, not when the tap happens;
                // the tag is the dialog's simple class name.
                dialog.show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
            }
        });

    }

}
