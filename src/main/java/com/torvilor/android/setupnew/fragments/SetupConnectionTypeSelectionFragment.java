/*
 * Builds a picker with Wi-Fi, Ethernet and PoE items inside the view made by the parent fragment,
 * and passes the tapped choice to the setup flow. All three items use the same child view ids, so
 * the same lookups fill the image, title and description of each one. A tap does something only
 * when the setup flow is an ArloQSetupFlow. With any other flow the items still show but ignore
 * taps.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.flow.ArloQSetupFlow;

public class SetupConnectionTypeSelectionFragment extends SetupSimpleFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent builds the frame view that this method returns. The inflated content is put
        // inside that frame later by setMainContentView.
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so it is not attached here; it is attached through
        // setMainContentView once all three items are filled in.
        View content = inflater.inflate(R.layout.setup_connection_type_fragment, null);

        View wifiItem = content.findViewById(R.id.setup_connection_type_wifi_item);
        ((ImageView)wifiItem.findViewById(R.id.setup_connection_type_image)).setImageResource(R.drawable.ic_onboarding_wifi);
        ((TextView)wifiItem.findViewById(R.id.setup_connection_type_title)).setText(getResources().getString(R.string.cw_Wifi));
        ((TextView)wifiItem.findViewById(R.id.setup_connection_type_description)).setText(getResources().getString(R.string.setup_cam_info_select_wifi));
        // The Q-plus-only note is hidden for Wi-Fi and shown for Ethernet and PoE, so only the two
        // wired choices carry it.
        wifiItem.findViewById(R.id.setup_connection_type_note_qplus_only).setVisibility(View.GONE);
        wifiItem.setOnClickListener((view) -> {
            // The flow type is checked before the cast. With a different flow the tap is dropped
            // silently instead of throwing ClassCastException.
            if(setupFlow instanceof ArloQSetupFlow) {
                ((ArloQSetupFlow)setupFlow).onConnectionTypeSelected(ArloQSetupFlow.ConnectionType.wifi);
            }
        });

        View ethernetItem = content.findViewById(R.id.setup_connection_type_ethernet_item);
        ((ImageView)ethernetItem.findViewById(R.id.setup_connection_type_image)).setImageResource(R.drawable.ic_onboarding_ethernet);
        ((TextView)ethernetItem.findViewById(R.id.setup_connection_type_title)).setText(getResources().getString(R.string.system_settings_device_settings_label_ethernet));
        ((TextView)ethernetItem.findViewById(R.id.setup_connection_type_description)).setText(getResources().getString(R.string.setup_cam_info_select_ethernet));
        ethernetItem.findViewById(R.id.setup_connection_type_note_qplus_only).setVisibility(View.VISIBLE);
        ethernetItem.setOnClickListener((view) -> {
            if(setupFlow instanceof ArloQSetupFlow) {
                ((ArloQSetupFlow)setupFlow).onConnectionTypeSelected(ArloQSetupFlow.ConnectionType.ethernet);
            }
        });

        View poeItem = content.findViewById(R.id.setup_connection_type_poe_item);
        ((ImageView)poeItem.findViewById(R.id.setup_connection_type_image)).setImageResource(R.drawable.ic_onboarding_poe);
        ((TextView)poeItem.findViewById(R.id.setup_connection_type_title)).setText(getResources().getString(R.string.common_word_PoE));
        ((TextView)poeItem.findViewById(R.id.setup_connection_type_description)).setText(getResources().getString(R.string.cam_setup_subtittle_info_users_poe_connectivity));
        poeItem.findViewById(R.id.setup_connection_type_note_qplus_only).setVisibility(View.VISIBLE);
        poeItem.setOnClickListener((view) -> {
            if(setupFlow instanceof ArloQSetupFlow) {
                ((ArloQSetupFlow)setupFlow).onConnectionTypeSelected(ArloQSetupFlow.ConnectionType.poe);
            }
        });



        setMainContentView(content);

        // The caller gets the parent's frame, not the inflated content.
        return ret;
    }

}
