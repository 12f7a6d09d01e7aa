/*
 * Lists the user's existing base stations so a new device can be set up against one, then routes
 * the choice to a sync flow. onCreate copies all BaseStation devices from DeviceUtils, drops those
 * that are cameras with a built-in base station, and goes straight to SetupGenericActivity when
 * none remain. Otherwise a tap selects the next screen by model id. Two hard-coded ids set
 * bsDiscovered and open their own SetupInformational sync pages; every other model goes to
 * Setup6SyncInstructions after its static page index and SetupInformational's static page type are
 * reset.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.adapter.BaseStationSelectionAdapter;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;

import java.util.ArrayList;

/**
 * Class for selecting base station
 */
public class SetupSelectBaseStationActivity extends SetupBase {

    /**
     * Basestation selection adapter
     */
    private BaseStationSelectionAdapter mAdapter;

    /**
     * Base station selection listview
     */
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitleCentered(getActionBar(), getString(R.string.setup_title_connectivity_option));

        // Filtering works on this copy, so removals do not change the list DeviceUtils holds.
        final ArrayList<BaseStation> baseStations = new ArrayList<>();
        baseStations.addAll(DeviceUtils.getInstance().getDevices(BaseStation.class));

        //remove all basestations of which are actually cameras
        for (int i = baseStations.size() - 1; i >= 0; i--) {
            BaseStation bsInfo = baseStations.get(i);
            if (bsInfo.isCameraBuiltInBasestation()) {
                baseStations.remove(bsInfo);
            }
        }

        // Finishing this screen means back from the generic setup screen does not return to an
        // empty list.
        if (baseStations.size() < 1) {
            startActivity(new Intent(this, SetupGenericActivity.class));
            finish();
        } else {
            mAdapter = new BaseStationSelectionAdapter(this, baseStations);
            mListView = findViewById(R.id.basestation_listview);
            mListView.setAdapter(mAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // Get basestation corresponding to selection
                    BaseStation baseStation = mAdapter.getItem(position);

                    // contentEquals is an exact, case-sensitive match, so any other spelling of
                    // the model id falls through to the normal sync page.
                    if (baseStation.getModelId().contentEquals("RBR50"))
                    {    // It's Orbi
                        bsDiscovered = baseStation;
                        // Go to Orbi sync page
                        Intent intentRouterOrbiSync = new Intent(SetupSelectBaseStationActivity.this, SetupInformational.class);
                        intentRouterOrbiSync.putExtra("currentPageType", SetupInformational.SetupType.routerOrbi);
                        intentRouterOrbiSync.putExtra("currentPage", SetupInformational.SetupPages.routerOrbi_sync1);
                        startActivity(intentRouterOrbiSync);
                    }
                    else if (baseStation.getModelId().contentEquals("MR1100"))
                    {    // It's Mobile Router
                        bsDiscovered = baseStation;
                        // Go to M1 sync page
                        Intent intentRouterM1Sync = new Intent(SetupSelectBaseStationActivity.this, SetupInformational.class);
                        intentRouterM1Sync.putExtra("currentPageType", SetupInformational.SetupType.routerM1);
                        intentRouterM1Sync.putExtra("currentPage", SetupInformational.SetupPages.routerM1_sync1);
                        startActivity(intentRouterM1Sync);
                    }
                    else
                    {
                        // Go to normal sync page but first set the correct page type
                        Intent intentSyncInstructions = new Intent(SetupSelectBaseStationActivity.this, Setup6SyncInstructions.class);
                        // The static page index and page type are set before starting because the
                        // sync instructions read this shared state as well as the extra.
                        Setup6SyncInstructions.iSynchPage = 0;
                        SetupInformational.currentPageType = SetupInformational.SetupType.basestation;
                        intentSyncInstructions.putExtra("currentPageType", SetupInformational.SetupType.basestation);
                        startActivity(intentSyncInstructions);
                    }
                }
            });
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.setup_title_connectivity_option,
                R.layout.activity_setup_select_base_station, null, new SetupField[0]);
    }
}
