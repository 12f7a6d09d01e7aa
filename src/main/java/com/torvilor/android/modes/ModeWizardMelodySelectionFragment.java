/*
 * Lists chime sounds for one track mode, lets the user pick one for the rule, and previews tracks
 * through an AudioPlayer. onCreate reads the track mode from the arguments, and onCreateView sets
 * up the recycler view over the melodies list and fills that list once the sound repository
 * finishes initializing. Picking a sound writes it to the rule at once; the header has no save
 * command, only back. Preview state lives in playingTrackId and is pushed to the adapter as the
 * player reports preparation and completion, while onPause stops playback and onDestroy releases
 * the player.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.adapters.MelodySelectionAdapter;
import com.torvilor.android.settings.doorbell.SettingsMelodySelectionFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AudioPlayer;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

/**
 * support fragment that selects melody from predefined melody recordings/sounds
 */
public class ModeWizardMelodySelectionFragment extends ModeWizardBaseFragment implements SettingsMelodySelectionFragment.MelodySelectionListener,
        AudioPlayer.OnChangeListener
{

    /**
     * Log tag used when the track mode argument cannot be parsed.
     */
    private static final String TAG = ModeWizardMelodySelectionFragment.class.getSimpleName();

    // holds our recycler view
    private RecyclerView recyclerView;

    // the adapter for the melody rows.
    private MelodySelectionAdapter adapter;

    // our melodies list.
    private List<MelodyInfo> melodies = new ArrayList<>();

    private AudioPlayer player = new AudioPlayer();
    /**
     * Id of the track being previewed, or null when nothing plays; it is set before the player is
     * prepared so onPrepared can mark it as playing.
     */
    private String playingTrackId ;
    /**
     * Stays MELODY when the arguments carry no track mode or an unknown one.
     */
    private BaseRule.ChimePlayTrackMode playMode = BaseRule.ChimePlayTrackMode.MELODY;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.settings_melody_selection);
    }

    @Override
    public void setupHeader(View mainView) {

        // get the header view
        View headerView = mainView.findViewById(R.id.settings_bar_melody);
        if (headerView == null) {
            return;
        }

        // and setup its content, as a minimum for the toolbar
        String[] cmds = { getBackString(),getString(R.string.cw_melody), null };
        // The right command is null, so leaving this screen is only through back.
        bar.setup(headerView, cmds, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() == null){
            return;
        }
        if(getArguments().containsKey("com.torvilor.android.TRACK_MODE")){
            String mode = getArguments().getString("com.torvilor.android.TRACK_MODE");
            try {
                // valueOf throws IllegalArgumentException for an unknown name; it is logged and
                // the default mode is kept.
                playMode = BaseRule.ChimePlayTrackMode.valueOf(mode);
            }
            catch( IllegalArgumentException e){
                Log.e(TAG, "Invalid chime play mode " + mode);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        player.setOnChangeListener(this);

        // set up the recycler view
        recyclerView = (RecyclerView)view.findViewById(R.id.customize_listview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // create the adapter to manage the data
        adapter = new MelodySelectionAdapter(melodies, this);

        //attach the adapter to the recycler view.
        recyclerView.setAdapter(adapter);
        // set divider lines between items.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        //make sure sound repository is initialized
        AppSingleton.getInstance().startWaitDialog(getActivity());

        ChimeSoundRepository.getInstance().init(new ChimeSoundRepository.InitializationCallback() {
            @Override
            public void onInitializationFinished(boolean success) {

                AppSingleton.getInstance().stopWaitDialog();

                // On success the list is replaced with the sound set for the mode and the rule's
                // current track is marked; on failure the list stays as it was and an error is
                // reported.
                if(success){

                    //clear all items
                    melodies.clear();

                    if(playMode == BaseRule.ChimePlayTrackMode.HOME_PRESENCE ){
                        melodies.addAll(ChimeSoundRepository.getInstance().getHomePresenceSounds());
                    }
                    else {
                        melodies.addAll(ChimeSoundRepository.getInstance().getMelodies());
                    }
                    adapter.setSelectedTrackId(rule.getChimePlayTrackId(actionDeviceId));
                }
                else{
                    VuezoneModel.reportUIError(null,getResourceString(R.string.error_operation_failed));
                }

            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here and clearing the id keeps the adapter from showing a track as playing
        // after the screen is left.
        player.stop();
        playingTrackId = null;
        adapter.setPlayingTrackId(playingTrackId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player's resources when the fragment is destroyed.
        player.release();
    }

    /**
     * The choice goes straight into the rule; the previous screen reads the title from this track
     * id when it rebuilds.
     */
    public void onMelodySelected(String selectedTrackId){

        rule.setChimePlayTrackId(actionDeviceId,selectedTrackId);
        adapter.setSelectedTrackId(selectedTrackId);

    }

    /**
     * Toggles preview: tapping the track already playing stops it and clears the marker; tapping
     * any other track shows it as loading and starts its URL, and the marker switches to playing
     * in onPrepared. For example, previewing A then A stops A, while A then B starts B.
     */
    public void onMelodyPreview(String trackId){

        if(playingTrackId !=null && trackId.equals(playingTrackId)){
            playingTrackId = null;
            adapter.setPlayingTrackId(playingTrackId);
            player.stop();
        }
        else {
            playingTrackId = trackId;
            adapter.setLoadingTrackId(trackId);
            MelodyInfo sound = ChimeSoundRepository.getInstance().getSound(trackId);
            player.start(sound.getUrl());
        }

    }

    @Override
    public void onPrepared(AudioPlayer player) {
        adapter.setPlayingTrackId(playingTrackId);
    }

    /**
     * Playback ended on its own, so the playing marker is cleared.
     */
    @Override
    public void onCompletion(AudioPlayer player) {
        playingTrackId = null;
        adapter.setPlayingTrackId(playingTrackId);
    }

    @Override
    public void onTextCmdClick(String cmd)
    {
        // Only the back command is handled; the header offers no other.
        if( cmd.equals(getBackString()))
        {
            onBack();
        }
    }

}
