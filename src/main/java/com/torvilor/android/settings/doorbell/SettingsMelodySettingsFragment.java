/*
 * Lists the chimes paired with one doorbell, each with its current melody and volume, and routes
 * edits to them. onCreateView keeps only the chime entries whose chime device is still known,
 * binds them to MelodySettingsAdapter, then fills in track titles once ChimeSoundRepository loads
 * and refreshes the list. Through MelodySettingsListener, tapping a melody opens
 * SettingsMelodySelectionFragment with the doorbell, chime and track IDs, and a volume change
 * calls setVolumeLevel. After the doorbell returns a response object, setVolumeLevel calls
 * playChime, which asks the chime to ring so the user hears the new level.
 */
package com.torvilor.android.settings.doorbell;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo.ChimeMelody;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.adapters.MelodySettingsAdapter;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsMelodySettingsFragment extends SettingsBaseFragment {


    /**
     * Callbacks from adapter rows; both carry the chime ID and its current track ID.
     */
    public interface MelodySettingsListener{
        void onShowMelodyList(String chimeID, String trackID);
        void onChimeVolumeChanged(String chimeID, String trackID, int volume);
    }

    private static final String TAG = SettingsMelodySettingsFragment.class.getCanonicalName();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created once per fragment instance and refilled on every onCreateView; the adapter is built
     * from this same list.
     */
    private List<ChimeMelody> mChimeList = new ArrayList<>();
    private DoorbellInfo mDoorbellInfo;
    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is supplied; the screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_melody_settings, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View header = v.findViewById(R.id.settings_bar_melody);

        if (header == null) {
            return;
        }

        String[] titles = new String[]{getBackString(), getString(R.string.cw_melody), null};
        bar.setup(header, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String command_key) {
        if (command_key.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        String doorbellUid = getArguments().getString("com.torvilor.android.UNIQUE_ID");
        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(doorbellUid, DoorbellInfo.class);

        // Closes the screen when the doorbell is no longer known, skipping all list setup.
        if (mDoorbellInfo == null) {
            delayedFinish();
            return v;
        }

        mRecyclerView = (RecyclerView) v.findViewById(R.id.customize_listview);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Without clearing, a second onCreateView on the same instance would list every chime
        // twice.
        mChimeList.clear();
        //Show chimes that are available, filter out chimes that were unpaired
        for(ChimeMelody chime : mDoorbellInfo.getChimesMelodies()){
            // An entry is kept only if a ChimeInfo with that device ID exists; a doorbell listing
            // chimes A and B, with only A still present, shows just A.
            ChimeInfo info = DeviceUtils.getInstance().getDeviceByDeviceId(chime.getChimeID(), ChimeInfo.class);
            if(null != info){
                mChimeList.add(chime);
            }
        }

        mAdapter = new MelodySettingsAdapter(getContext(), mChimeList, new MelodySettingsListener() {
            @Override
            public void onShowMelodyList(String chimeID, String trackID) {
                Bundle b = new Bundle();
                // These keys must match the ones SettingsMelodySelectionFragment reads in its
                // onCreateView.
                b.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
                b.putString("com.torvilor.android.CHIME", chimeID);
                b.putString("com.torvilor.android.TRACK", trackID);

                startNextFragment(new SupportFragmentKlassBundle(b, SettingsMelodySelectionFragment.class));
            }

            @Override
            public void onChimeVolumeChanged(String chimeID, String trackID, int volume) {
                // Every reported volume change sends its own request at once.
                setVolumeLevel(chimeID, trackID, volume);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Show track titles
        ChimeSoundRepository.getInstance().init(success -> {
            if(success){
                // set the title of each chime's track
                for(ChimeMelody melody : mChimeList){
                    // Entries whose track ID is not in the repository keep whatever title they
                    // had.
                    MelodyInfo info = ChimeSoundRepository.getInstance().getSound(melody.getTrackID());
                    if(null != info){
                        melody.setTitle(info.getTitle());
                    }
                }
                // The update is skipped when the fragment is detached; otherwise it is posted to
                // the UI thread, where RecyclerView changes must run.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(mAdapter::notifyDataSetChanged);
                }
            }
        });

        return v;
    }

    /**
     * Sends {"chimes":{chimeID:{"trackId":trackID,"volume":level}}}, resending the track with the
     * new level; chime "c1", track "t7" and level 5 give
     * {"chimes":{"c1":{"trackId":"t7","volume":5}}}.
     */
    private void setVolumeLevel(String chimeID, String trackID, int level){
        try{
            JSONObject track = new JSONObject();
            track.put("trackId", trackID);
            track.put("volume", level);

            JSONObject chime = new JSONObject();
            chime.put(chimeID, track);

            JSONObject json = new JSONObject();
            json.put("chimes", chime);

            // Opened after the body is built, so a JSON error never leaves the dialog up.
            AppSingleton.getInstance().startWaitDialog(getContext());
            HttpApi.getInstance().setDoorbell(json, mDoorbellInfo, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseArray(JSONArray response) {}

                @Override
                public void parseJsonResponseObject(JSONObject jResponse) {
                    try {
                        if (jResponse.has("properties")) {
                            JSONObject jPropertiesObject = jResponse.getJSONObject("properties");
                            // Updates the local doorbell model with the returned properties.
                            mDoorbellInfo.parsePropertiesJsonObject(jPropertiesObject);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                    // The chime plays only after a response object arrives, so the user hears the
                    // new volume; a failed request never plays it.
                    playChime(chimeID);
                }

                @Override
                public void onHttpFinished(boolean success, int responseCode, String _message) {
                    if (!success) {
                        // The success path closes the dialog in parseJsonResponseObject, so only
                        // failures close it here.
                        AppSingleton.getInstance().stopWaitDialog();

                        String errorString = _message;

                        if (errorString == null) {
                            errorString = CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed);
                        }
                        VuezoneModel.reportUIError(null, errorString);
                    }
                }

                @Override
                public void onHttpSSEFailed(boolean success, int responseCode, String _message, String sseError) {}
            });
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to build message. " + ex.getMessage());
        }
    }

    /**
     * Sends {"chimeId":chimeID} to the doorbell's parent base station, naming the doorbell by
     * device ID; no dialog is shown and only failures are reported.
     */
    private void playChime(final String chimeID){
        try{
            JSONObject json = new JSONObject();
            json.put("chimeId", chimeID);

            HttpApi.getInstance().playChime(
                    mDoorbellInfo.getParentBasestation(),
                    mDoorbellInfo.getDeviceId(),
                    json,
                    new IAsyncSSEResponseProcessor() {
                        @Override
                        public void parseJsonResponseArray(JSONArray response) {}

                        @Override
                        public void parseJsonResponseObject(JSONObject jResponse) {}

                        @Override
                        public void onHttpFinished(boolean success, int responseCode, String _message) {
                            if (!success) {
                                String errorString = _message;

                                if(errorString == null){
                                    // Falls back to a generic message when the server gives none.
                                    errorString = CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed);
                                }
                                VuezoneModel.reportUIError(null, errorString);
                            }
                        }

                        @Override
                        public void onHttpSSEFailed(boolean success, int responseCode, String _message, String sseError) {}
                    });
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to build message. " + ex.getMessage());
        }
    }
}
