/*
 * Second wizard step, which chooses how the chosen trigger device fires the rule: by motion, and
 * also by audio when the device's capabilities report an audio detection trigger. refreshItems
 * rebuilds the whole list, registering for each check row a lambda in mapOfConsumerItems that
 * writes the new state into the rule and then rebuilds again. Taps from the checkbox or the row
 * both go through onCheckClick, which runs that lambda and then updates the Next command.
 * Description rows open the camera's notification settings, and coming back from them rebuilds the
 * list. Next routes to the motion, audio, action or action-device step depending on the rule.
 */
package com.torvilor.android.modes;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.modes.action.ModeWizardActionFragment;
import com.torvilor.android.modes.actiondevice.ModeWizardActionDeviceFragment;
import com.torvilor.android.modes.motion.ModeWizardMotionFragment;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ModeWizardTriggerFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener {

    /**
     * Ties the settings activity started from a description row to the rebuild in
     * onActivityResult.
     */
    private static final int REFRESH_REQUEST_CODE = 11001;

    private EntryAdapter adapter;
    private ListView listView;
    /**
     * Filled afresh by each refreshItems and keyed by the row objects of the current list, so a
     * row from an earlier list finds no consumer.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfConsumerItems = new HashMap<>();

    /**
     * Updated only when the trigger device has capabilities, so a null capabilities object leaves
     * the previous value in place.
     */
    private boolean bothAudioVideoSupport = false;


    /**
     * The clickable title starts SettingsFragmentsActivity for a result, with extras that ask it
     * to jump to the notification settings for deviceId. The request code makes the list rebuild
     * on return.
     */
    private DescriptionItem createSmartNotificationDescription(String description, String deviceId) {
        DescriptionItem item = new DescriptionItem(description);
        ModeWizardTriggerFragment currentFragment = this;
        item.setClickableTitle(getResourceString(R.string.a5ed6f32e7a0a3f427948c6b3c9fef0c6),
                () -> {
                    Intent settingsIntent = new Intent(currentFragment.getActivity(), SettingsFragmentsActivity.class);
                    settingsIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS", true);
                    Bundle bundle = new Bundle(1);
                    bundle.putString("com.torvilor.android.CAMERA_ID", deviceId);
                    settingsIntent.putExtra("com.torvilor.android.EXTRA_FRAGMENT_BUNDLE", bundle);
                    currentFragment.startActivityForResult(settingsIntent, REFRESH_REQUEST_CODE);
                });
        item.setTitleActionColor(getResourceColor(R.color.arlo_dark_green));
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = super.onCreateView(inflater, container, savedInstanceState);

        String textLabelText = getResources().getString(R.string.mode_wiz_label_how_device_activates, rule.getTriggerDevice().getDeviceName());
        SpannableString s = new SpannableString(textLabelText);

        // Colours the device name inside the label by matching its text.
        VuezoneModel.applyColorSpan(s, rule.getTriggerDevice().getDeviceName(), android.R.color.black);

        ArloTextView label = ret.findViewById(R.id.mode_wizard_trigger_text);
        label.setText(s);

        listView = ret.findViewById(R.id.mode_wizard_trigger_listview);

        listView.setOnItemClickListener(this);

        // Must run after listView is assigned, because it installs the new adapter on it.
        refreshItems();

        return ret;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null,
                R.layout.mode_wizard_trigger, null,
                new SetupField[0]);
    }

    @Override
    public void onTextCmdClick(String cmd) {

        if (getBackString().equals(cmd)) {
            onBack();
        } else if (getNextString().equals(cmd)) {

            Bundle bundle = getDefaultBundle();
            // Motion takes priority. For example, with motion off and audio detection already
            // enabled for the camera, the audio step is skipped, and a device without a gateway
            // goes to the action-device step with the wizard flag set.
            if(rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion)){
                startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardMotionFragment.class));
            } else if(!ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(rule.getTriggerDevice())){
                startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardAudioFragment.class));
            } else {
                if(rule.getTriggerDevice().hasGateway()){
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardActionFragment.class));
                } else{
                    bundle.putBoolean("com.torvilor.android.MODE_WIZARD", true);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardActionDeviceFragment.class));
                }
            }
        }
    }

    @Override
    public void setupHeader(View ret) {
        View bar_view = ret.findViewById(R.id.mode_wizard_trigger_bar);

        if (bar_view == null)
            return;

        String leftText = getBackString();
        String middleText = getResourceString(R.string.mode_wiz_title_trigger);
        // Unlike the device step, this screen is reached only inside the wizard, so the right
        // label is always Next.
        String rightText = getNextString();

        String[] texts = new String[]{leftText, middleText, rightText};
        bar.setup(bar_view, texts, null, this);
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        // A consumer applies the change to the rule and rebuilds the list, so the adapter and this
        // map are replaced during the call.
        ICheckClickedListener consumer = mapOfConsumerItems.get(item);
        if (consumer != null) {
            consumer.onCheckClick(item);
        }
        // Runs after the consumer so that it reads the rule's updated trigger state.
        refreshNextButton();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EntryItemCheck item = (EntryItemCheck) adapter.getItem(position);
        if (item != null) {
            // A row tap flips the check itself before delegating, so the consumer reads the new
            // state.
            item.setSelected(!item.isSelected());
            onCheckClick(item);
        }
    }

    private void refreshNextButton(){
        if(bothAudioVideoSupport){
            // When audio is supported, either trigger is enough: motion off and audio on still
            // enables Next. Without audio support, only motion counts.
            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion) || rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio));
        } else {
            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion));
        }
    }

    private EntryItemCheck createMotionItem(){
        EntryItemCheck consumer = new EntryItemCheck(getResourceString(R.string.mode_wiz_label_when_motion_detected),null);
        consumer.setDrawableId(R.drawable.ic_motion_sensor_armed);
        consumer.setClickable(true);
        // The initial check state mirrors the rule, which is why rebuilding after each change
        // keeps the list in sync.
        consumer.setSelected(rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion));
        consumer.setTitleMultiline(true);
        return consumer;
    }

    private EntryItemCheck createAudioItem(){
        EntryItemCheck consumer = new EntryItemCheck(getResourceString(R.string.mode_wiz_label_when_audio_detected), null);
        consumer.setDrawableId(R.drawable.ic_ear_audio_sensor_armed);
        consumer.setClickable(true);
        consumer.setSelected(rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio));
        consumer.setTitleMultiline(true);
        return consumer;
    }

    private void refreshItems(){

        mapOfConsumerItems.clear();

        ArrayList<Item> listItems = new ArrayList<>();

        // Motion Trigger row
        EntryItemCheck consumer = createMotionItem();
        mapOfConsumerItems.put(consumer, updatedItem -> {
            rule.setTriggerEnabled(BaseRule.TriggerProxyType.motion,updatedItem.isSelected());
            // Rebuilding makes the audio row and its description follow the new state.
            refreshItems();
        });
        listItems.add(consumer);

        DeviceCapabilities deviceCapabilities = rule.getTriggerDevice().getDeviceCapabilities();
        if (deviceCapabilities != null ) {
            bothAudioVideoSupport = deviceCapabilities.hasAudioDetectionTrigger();
        }

        if (bothAudioVideoSupport){

            // Audio Trigger row
            EntryItemCheck audioConsumer = createAudioItem();
            mapOfConsumerItems.put(audioConsumer, updatedItem -> {
                rule.setTriggerEnabled(BaseRule.TriggerProxyType.audio,updatedItem.isSelected());
                refreshItems();
            });

            DescriptionItem descriptionItem = null;
            // Applies only when Arlo Smart is on and the camera supports audio detection. If audio
            // detection is already enabled there, the audio row is locked as selected and one
            // description is shown. Otherwise a different description appears only while the user
            // has audio selected.
            if (ArloSmartUtils.isArloSmartEnabledForCamera(rule.getTriggerDevice())
                    && ArloSmartUtils.isAnyOfAudioDetectionSupportedForCamera(rule.getTriggerDevice())) {
                if(ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(rule.getTriggerDevice())){
                    audioConsumer.setClickable(false);
                    audioConsumer.setEditable(false);
                    audioConsumer.setEnabled(false);
                    audioConsumer.setSelected(true);
                    descriptionItem = createSmartNotificationDescription(getResourceString(R.string.ad14f7470ce3e72d782f71baf30fd6aed), rule.getTriggerDeviceId());
                } else if(audioConsumer.isSelected()){
                    descriptionItem = createSmartNotificationDescription(getResourceString(R.string.a2029b3c04fe7483b67fa81e01d8de022), rule.getTriggerDeviceId());
                }
            }

            // Add the audio consumer.
            listItems.add(audioConsumer);
            // Add the description after if it exists.
            if (descriptionItem != null) {
                listItems.add(descriptionItem);
            }
        }

        // A new adapter is built on every rebuild, so this fragment is registered again as its
        // check listener.
        adapter = new EntryAdapter(getActivity(), listItems);
        adapter.setOnCheckClickedListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings activity started from a description row triggers a rebuild.
        if (requestCode == REFRESH_REQUEST_CODE) {
            // Settings may have changed; rebuild the list.
            refreshItems();
        }
    }

    @Override
    public boolean shouldKeepWizardOnReturn() {
        // Per SteadyWizard, returning true asks that the wizard history stay intact when this
        // screen is returned to.
        return true;
    }
}
