/*
 * Shows the melodies available for one doorbell chime, lets the user preview any of them and pick
 * one, then sends the pick to the doorbell. onCreateView reads the doorbell unique ID, chime ID
 * and current track ID from the arguments. It waits for ChimeSoundRepository to load, flags the
 * current track, sorts the list and hands it to MelodySelectionAdapter. The adapter calls back
 * through MelodySelectionListener: a selection reflags the melodies and calls setSelectedTrack,
 * and a preview toggles playback on the shared AudioPlayer. That player is stopped in onStop and
 * released in onDestroy.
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
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.adapters.MelodyComparator;
import com.torvilor.android.settings.adapters.MelodySelectionAdapter;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AudioPlayer;
import com.torvilor.android.utils.VuezoneModel;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsMelodySelectionFragment extends SettingsBaseFragment {
    /**
     * Contract the adapter uses to report taps on a row; both methods receive that row's track ID.
     */
    public interface MelodySelectionListener {

        void onMelodySelected(String trackID);
        void onMelodyPreview(String trackID);
    }

    static final String TAG = SettingsMelodySelectionFragment.class.getCanonicalName();
    MelodySelectionAdapter mAdapter;
    /**
     * One player serves every preview, so its change listener and playing state always belong to
     * the most recent preview request.
     */
    AudioPlayer mPlayer = new AudioPlayer();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DoorbellInfo mDoorbellInfo;
    /**
     * Stays null until the repository callback fills it; the listener callbacks iterate over this
     * same list.
     */
    List<MelodyInfo> melodies;
    /**
     * Used as the key under "chimes" in the request body built by setSelectedTrack.
     */
    String mChimeID;
    /**
     * Only used once, to flag the matching melody as selected when the list first loads.
     */
    private String mSelectedTrackID;


    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is supplied; the screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_melody_selection, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View header = v.findViewById(R.id.settings_bar_melody);

        if (header == null) {
            return;
        }

        // Back text, title and no right-hand command; onTextCmdClick compares against the same
        // back string to detect the back tap.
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

        // These argument keys must match the ones SettingsMelodySettingsFragment puts into the
        // bundle when it opens this screen.
        String doorbellUid = getArguments().getString("com.torvilor.android.UNIQUE_ID");
        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(doorbellUid, DoorbellInfo.class);

        // If the doorbell can no longer be found, the screen closes and the list is never set up.
        if (mDoorbellInfo == null) {
            delayedFinish();
            return v;
        }

        mChimeID = getArguments().getString("com.torvilor.android.CHIME");
        mSelectedTrackID = getArguments().getString("com.torvilor.android.TRACK");

        mRecyclerView = (RecyclerView) v.findViewById(R.id.customize_listview);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The wait dialog stays up until the repository callback runs, which closes it on both
        // success and failure.
        AppSingleton.getInstance().startWaitDialog(getActivity());

        ChimeSoundRepository.getInstance().init(success -> {
            AppSingleton.getInstance().stopWaitDialog();
            if(success){
                melodies = ChimeSoundRepository.getInstance().getMelodies();

                // Flags every melody whose ID equals the track passed in, so the row for the
                // current track shows as selected.
                for(MelodyInfo info : melodies){
                    if(info.getID().equals(mSelectedTrackID)){
                        info.setSelected(true);
                    }
                }

                // Sorting after flagging keeps the selected flag on its item; the final order is
                // whatever MelodyComparator defines.
                Collections.sort(melodies, new MelodyComparator());

                // specify an adapter
                mAdapter = new MelodySelectionAdapter(melodies, new MelodySelectionListener() {
                    @Override
                    public void onMelodySelected(String trackID) {
                        //Change selection
                        for(MelodyInfo info : melodies){
                            if(info.getID().equals(trackID)){
                                info.setSelected(true);
                            } else {
                                info.setSelected(false);
                            }
                        }

                        // Redraws before the server call, so the tick moves at once; a failed
                        // request reports an error but does not move the tick back.
                        mAdapter.notifyDataSetChanged();

                        //set track on service
                        setSelectedTrack(mChimeID, trackID);
                    }

                    @Override
                    public void onMelodyPreview(final String trackID) {
                        // Preview melody
                        try{
                            // stop the track if it is already playing
                            if(mPlayer.isPlaying() && trackID.equals(mAdapter.getPlayingTrackId())){
                                mPlayer.stop();
                                mAdapter.setPlayingTrackId(null);
                            } else {
                                Log.d(TAG, "Preview melody " + trackID);
                                // find the melody for the track
                                MelodyInfo melody = ChimeSoundRepository.getInstance().getSound(trackID);
                                if(null != melody){
                                    // The row shows as loading until onPrepared marks it playing,
                                    // and onCompletion clears the playing mark.
                                    mAdapter.setLoadingTrackId(trackID);
                                    // The listener is replaced on every preview, so its callbacks
                                    // refer to the latest trackID.
                                    mPlayer.setOnChangeListener(new AudioPlayer.OnChangeListener() {
                                        @Override
                                        public void onPrepared(AudioPlayer audioPlayer) {
                                            mAdapter.setPlayingTrackId(trackID);
                                        }

                                        @Override
                                        public void onCompletion(AudioPlayer audioPlayer) {
                                            mAdapter.setPlayingTrackId(null);
                                        }
                                    });
                                    mPlayer.start(melody.getUrl());
                                }
                            }
                        }catch (Exception ex){
                            // Any preview error is logged and swallowed, so a failed preview
                            // leaves the screen usable.
                            Log.d(TAG_LOG, "APD onMelodyPreview exception: " + ex.getMessage());
                        }
                    }
                });
                mRecyclerView.setAdapter(mAdapter);

            } else {
                // On a failed load only an error is shown, and the list stays empty.
                VuezoneModel.reportUIError(null, CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed));
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any preview when the screen leaves the foreground.
        mPlayer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player; mPlayer must not be used after this.
        mPlayer.release();
    }

    /**
     * Builds {"chimes":{chimeID:{"trackId":trackID}}} and sends it to the doorbell; for chime "c1"
     * and track "t7" the body is {"chimes":{"c1":{"trackId":"t7"}}}.
     */
    final void setSelectedTrack(String chimeID, String trackID){
        try{
            JSONObject track = new JSONObject();
            track.put("trackId", trackID);

            JSONObject chime = new JSONObject();
            chime.put(chimeID, track);

            JSONObject json = new JSONObject();
            json.put("chimes", chime);

            // The dialog is opened only after the body is built, so a JSON error never leaves it
            // showing.
            AppSingleton.getInstance().startWaitDialog(getContext());

            HttpApi.getInstance().setDoorbell(json, mDoorbellInfo, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseArray(JSONArray response) {}

                @Override
                public void parseJsonResponseObject(JSONObject jResponse) {
                    try {
                        // Copies the returned properties into the local doorbell model, so the
                        // doorbell's stored chime settings reflect the server's answer.
                        if (jResponse.has("properties")) {
                            JSONObject jPropertiesObject = jResponse.getJSONObject("properties");
                            mDoorbellInfo.parsePropertiesJsonObject(jPropertiesObject);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Closes the dialog even if parsing the properties threw.
                    AppSingleton.getInstance().stopWaitDialog();
                }

                @Override
                public void onHttpFinished(boolean success, int responseCode, String _message) {
                    // On success the dialog is closed in parseJsonResponseObject, so this branch
                    // closes it only for a failure.
                    if (!success) {
                        AppSingleton.getInstance().stopWaitDialog();

                        String errorString = _message;

                        if (errorString == null) {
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
