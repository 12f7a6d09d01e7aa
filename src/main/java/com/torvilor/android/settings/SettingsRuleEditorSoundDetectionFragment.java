/*
 * Edits the audio sensitivity of the rule being built, which AppSingleton holds as the temporary
 * rule. onCreate resolves the base station and mode from the fragment arguments and fetches that
 * working rule. onCreateView then builds a two-row header list naming the rule's start camera,
 * wires the seek bar and sets up the analytics subtitle. Moving the seek bar writes the new level
 * straight into the shared rule object, so this screen has no separate save step. Back sends a
 * cancel analytics event and pops the screen.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.camera.RuleSimple;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

public class SettingsRuleEditorSoundDetectionFragment  extends SetupBaseFragment implements ListView.OnItemClickListener {

    private View vAll;

    private SettingsEntryAdapter adapterIf;
    private ArrayList<Item> itemsIf = new ArrayList<>();
    private ListView listviewIf = null;

    private SeekBar mSeekBarStartThreshold;
    private TextView mStartThresholdValue;

    private RuleSimple rule;
    private Mode mode;

    private String id;
    private String modeId;

    private BaseStation bs;

    @Override
    public SetupScreen getSetupScreen() {
        return SetupScreens.screens[36];
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.bar_sound_detetction);
        if (view != null) {
            // The header has a back label and a title but no right-hand command; onTextCmdClick
            // compares the clicked text against getBackString() to recognise the back press.
            String[] text = {getBackString(), getResourceString(R.string.mode_rule_label_audio_sensitivity), null};

            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            // The mode id is sent as the event label when a mode was found, otherwise null.
            AppSingleton.getInstance().sendEventGA("Rule_Audio", "Cancel", (mode != null) ? mode.getModeID() : null);
            // Falls back to activityMain when activity is null, so the back press still reaches
            // whichever host activity shows this fragment.
            if (activity != null)
                activity.onBackPressed();
            else
                activityMain.onBackPressed();
        }
    }

    @Override
    public void onBack(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSingleton.getInstance().sendViewGA("Rule_Audio");

        bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        id = getArguments().getString("com.torvilor.android.MODE_RULE_NAME");
        modeId = getArguments().getString("com.torvilor.android.MODE_ID");
        mode = bs.getMode(modeId);
        // The rule is not looked up in bs by id; it is the working copy held by AppSingleton, and
        // this screen edits that object in place.
        rule = AppSingleton.getInstance().getTempRule();
        // With no working rule, the screen reports the no-provisioned-camera error and closes.
        if (rule == null) {
            String cErrorTitle = getResourceString(R.string.status_label_error);
            String cErrorContent = getResourceString(R.string.error_adding_rule_no_provisioned_camera);
            VuezoneModel.reportUIError(cErrorTitle, cErrorContent);
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vAll = super.onCreateView(inflater, container, savedInstanceState);

        hideSoftKeyboard(getActivity());

        adapterIf = new SettingsEntryAdapter(getActivity(), itemsIf);

        // itemsIf is a field that survives view re-creation, so it is cleared first; otherwise the
        // section and subtitle rows would be added again each time the view is built.
        itemsIf.clear();

        SectionItem section = new SectionItem(getResourceString(R.string.mode_rule_label_audio_sensitivity_title));
        section.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));
        itemsIf.add(section);

        // The subtitle text is followed by the device name of the rule's start camera, joined with
        // a space.
        String sSubtitle = getString(R.string.mode_rule_label_audio_sensitivity_subtitle) + " " + rule.getCameraInfoStart().getDeviceName();
        EntryItem eSub = new EntryItem(sSubtitle, null);
        eSub.setTitleMultiline(true);
        eSub.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));
        itemsIf.add(eSub);

        listviewIf = (ListView) vAll.findViewById(R.id.listView_setting_rules_editor);

        listviewIf.setAdapter(adapterIf);
        listviewIf.setOnItemClickListener(this);
        // Selects the last row, which is index 1 with the two rows added above.
        listviewIf.setSelection(adapterIf.getCount() - 1);

        AppSingleton.setListViewHeightBasedOnChildren(listviewIf);

        setupAudioStartThreshold(vAll);

        final ArloTextView vAnalyticSubTitle = (ArloTextView) vAll.findViewById(R.id.analytics_subtitle);

        // Only the arloq and arloqs device types get the subtitle's link text and click handler;
        // other types only hide it.
        boolean bShow = (rule.getCameraInfoStart().getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloq) || (rule.getCameraInfoStart().getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs);
        if (bShow) {
            vAnalyticSubTitle.setVisibility(View.GONE);
            vAnalyticSubTitle.setClickable(true);
            vAnalyticSubTitle.setMovementMethod(LinkMovementMethod.getInstance());
            vAnalyticSubTitle.setText(Html.fromHtml("\n" + getText(R.string.mode_rule_label_analytics_subtitle).toString()));

            vAnalyticSubTitle.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String sURL = getString(R.string.online_camera_retailers_uri);
                    if (sURL != null) {
                        // The country code goes in as a new query string or as an extra parameter.
                        // For example, "…/x" becomes "…/x?cc=US", while a URL already holding
                        // utm_source gets "&cc=US" appended instead.
                        sURL = sURL + (sURL.contains("utm_source") ? "&cc=" : "?cc=") + VuezoneModel.getCountryCode();
                        // Skips launching the browser while the app is being driven by the Monkey
                        // UI exerciser.
                        if (!ActivityManager.isUserAMonkey()) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(sURL));
                            getActivity().startActivityForResult(i, 0);
                        }
                    }
                }
            });
        } else {
            vAnalyticSubTitle.setVisibility(View.GONE);
        }

        return vAll;

    }

    /**
     * Rows here are fixed labels, so clicks do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    // Audio Detection

    private void setupAudioStartThreshold (View v){
        mStartThresholdValue = (ArloTextView) v.findViewById(R.id.rule_start_trigger_sensitivity);
        mSeekBarStartThreshold = (SeekBar) v.findViewById(R.id.rule_select_sensitivity_start);
        // A max of 4 gives positions 0 to 4, which map to sensitivities 1 to 5 by adding one.
        mSeekBarStartThreshold.setMax(4);

        // A stored sensitivity of 3 puts the thumb at 2. The listener is attached only afterwards,
        // so this initial setProgress sends no analytics event and does not write back to the
        // rule.
        mSeekBarStartThreshold.setProgress(rule.getSoundSensitivityStart() - 1);
        setStartTriggerSensitivity(rule.getSoundSensitivityStart());

        mSeekBarStartThreshold
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Sent on every progress change, whether or not fromUser is set.
                        AppSingleton.getInstance().sendEventGA("Rule_Audio", "Sensitivity", (mode != null) ? mode.getModeID() : null);
                        int progress_value = progress + 1;
                        setStartTriggerSensitivity(progress_value);
                        // Writes the 1-based level into the shared temporary rule, so the change
                        // is kept even if this screen is left without any further action.
                        rule.setSoundSensitivityStart(progress_value);
                    }
                });

    }

    /**
     * Shows the 1-based sensitivity, the same value stored in the rule, not the seek bar position.
     */
    void setStartTriggerSensitivity (int sensitivity){
        mStartThresholdValue.setText(Integer.toString(sensitivity));
    }

}
