/*
 * Shows a list of products and passes the user's choice to the setup flow. The same fragment
 * serves two page types. On the productSelection page it lists every product type for which
 * DeviceSupport has a description. On any other page it lists camera generations for a camera
 * flow. Click handling follows the same split: a product choice goes to ProductSelectionSetupFlow,
 * and a camera choice is stored on the CameraSetupFlow before the flow advances.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setupnew.adapters.ProductSelectionAdapter;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.setupnew.flow.ProductSelectionSetupFlow;
import com.torvilor.android.setupnew.models.ProductSelectionItem;

import java.util.ArrayList;
import java.util.Set;

public class SetupProductSelectionFragment extends SetupSimpleFragment implements ProductSelectionAdapter.OnProductItemClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setMainContentView(recyclerView);

        ArrayList<ProductSelectionItem> productSelectionItems = new ArrayList<>();
        // The page type picks the source: getCurrentProducts for productSelection,
        // getCurrentCameraProducts for every other page type.
        productSelectionItems.addAll(setupPageModel.getSetupPageType() == SetupPageType.productSelection ? getCurrentProducts() : getCurrentCameraProducts());


        ProductSelectionAdapter adapter = new ProductSelectionAdapter(productSelectionItems);
        adapter.setOnProductItemClickListener(this);
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onProductTypeClicked(ProductType productType) {
        // On the productSelection page the flow must be a ProductSelectionSetupFlow, or this cast
        // throws. On other pages a non-camera flow makes the click do nothing.
        if (setupPageModel.getSetupPageType() == SetupPageType.productSelection) {
            ((ProductSelectionSetupFlow) setupFlow).onProductSelected(productType);
        } else if (setupFlow instanceof CameraSetupFlow) {
            ((CameraSetupFlow) setupFlow).setCameraType(productType);
            // The camera type is stored before onNext, so the flow already holds it when it moves
            // to the next page.
            setupFlow.getFlowHandler().onNext();
        }
    }


    /**
     * Adds one entry per product type only when DeviceSupport returns a non-null description for
     * it. The order of these checks sets the order of the list, and if no type is supported the
     * list is empty. Several entries share the same title string and differ only in subtitle and
     * image.
     */
    private ArrayList<ProductSelectionItem> getCurrentProducts() {
        ArrayList<ProductSelectionItem> productSelectionItems = new ArrayList<>();

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.cameras, R.drawable.img_onboarding_wirefreecamera, getString(R.string.common_word_arlo_cam), getString(R.string.common_word_wire_free)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.arloq) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.arloq, R.drawable.img_arloq, getString(R.string.common_word_arlo_cam), getString(R.string.cw_q_qplus)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.arlobaby) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.arlobaby, R.drawable.img_baby, getString(R.string.common_word_arlo_cam), getString(R.string.cw_baby)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.lights) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.lights, R.drawable.img_light, getString(R.string.common_word_arlo_light), getString(R.string.lights_setup_info_security_light)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.go) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.go, R.drawable.img_go, getString(R.string.common_word_arlo_cam), getString(R.string.tmw_go)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.doorbell) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.doorbell, R.drawable.img_doorbell, getString(R.string.app_tv_label_arlo), getString(R.string.cw_doorbell)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.chime) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.chime, R.drawable.img_chime, getString(R.string.app_tv_label_arlo), getString(R.string.cw_chime)));
        }

        // The base station image follows the model ids in its description, checked in the order
        // VMB5000, VMB4500, VMB3500, so the first match wins. For example, the set {VMB3500,
        // VMB4500} gives the phase2 image. If none of these ids is present, img_basestation2 is
        // kept. This is the only entry in this list that also passes a color.
        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.basestation) != null) {
            int resource = R.drawable.img_basestation2;
            // The description is fetched a second time here. The check above only proved it
            // non-null at that point.
            Set<String> modelIds = DeviceSupport.getInstance().getDeviceDescription(ProductType.basestation).getModelIds();
            if(modelIds.contains("VMB5000")){
                resource = R.drawable.img_bs_phase3;
            } else if(modelIds.contains("VMB4500")){
                resource = R.drawable.img_bs_phase2;
            } else if(modelIds.contains("VMB3500")){
                resource = R.drawable.img_bs_phase1;
            }
            productSelectionItems.add(new ProductSelectionItem(ProductType.basestation, resource, getString(R.string.app_tv_label_arlo), getString(R.string.base_station_settings_label_title), getResources().getColor(R.color.arlo_dark_gray)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.bridge) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.bridge, R.drawable.img_bridge, getString(R.string.common_word_arlo_light), getString(R.string.system_devices_section_bridges)));
        }

        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.routerOrbi) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.routerOrbi, R.drawable.img_orbi, getString(R.string.cw_orbi), getString(R.string.common_word_orbi_bs)));
        }
        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.routerM1) != null) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.routerM1, R.drawable.img_netgearmobile, getString(R.string.cw_netgear), getString(R.string.common_word_mobile_router_bs)));
        }

        return productSelectionItems;
    }

    /**
     * Builds the camera choices for a camera flow, giving one or two items. The gen5 entry is
     * added only when it passes the check below, and the pro camera entry is always added.
     */
    private ArrayList<ProductSelectionItem> getCurrentCameraProducts() {
        ArrayList<ProductSelectionItem> productSelectionItems = new ArrayList<>();
        // Add VMC5040 only if the filter id given in basestation capabilities has VMC5040 inside or basestation is base station phase3
        if (DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras) != null &&
                DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras).getModelIds().contains("VMC5040") &&
                getSetupFlow() instanceof CameraSetupFlow && ((CameraSetupFlow)getSetupFlow()).getSelectedBaseStation() != null &&
                (((CameraSetupFlow)getSetupFlow()).getSelectedBaseStation().getModelId().equalsIgnoreCase("VMB5000") ||
                        (((CameraSetupFlow)getSetupFlow()).getSelectedBaseStation().getDeviceCapabilities() != null &&
                                ((CameraSetupFlow)getSetupFlow()).getSelectedBaseStation().getDeviceCapabilities().getSupportedDevices() != null &&
                        ((CameraSetupFlow)getSetupFlow()).getSelectedBaseStation().getDeviceCapabilities().getSupportedDevices().hasSupportedModelId("VMC5040")))) {
            productSelectionItems.add(new ProductSelectionItem(ProductType.gen5Camera, R.drawable.img_onboarding_select_gen5camera, getString(R.string.common_word_arlo_cam), getString(R.string.a7ccb359e4301b200621b530ea6f63232), R.color.arlo_black));
        }
        // Added even when DeviceSupport has no description for cameras.
        productSelectionItems.add(new ProductSelectionItem(ProductType.cameras, R.drawable.img_onboarding_select_procamera, getString(R.string.common_word_arlo_cam), getString(R.string.cw_arlo_pro_pro_2), R.color.arlo_black));

        return productSelectionItems;
    }
}
