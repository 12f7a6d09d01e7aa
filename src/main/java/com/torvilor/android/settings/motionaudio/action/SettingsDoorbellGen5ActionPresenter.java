/*
 * Action presenter that forDevice uses for the action device model it checks for. It changes the
 * items according to a RuleRecordAvailability that is calculated from the action device.
 * LOCAL_ONLY marks the video and snapshot items with a gray error icon and adds a note about SD
 * card storage with a learn-more link. UNAVAILABLE disables and unchecks those items, forces the
 * do-nothing item on, and adds a note linking to subscription settings. getAction always returns
 * null.
 */
package com.torvilor.android.settings.motionaudio.action;

import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.action.RuleRecordAvailability;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.setup.ArloSmartArticles;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;

public class SettingsDoorbellGen5ActionPresenter extends SettingsDeviceActionPresenter<ArloSmartDevice> {

    public SettingsDoorbellGen5ActionPresenter(ArloSmartDevice device, ArloSmartDevice actionDevice) {
        super(device, actionDevice);
    }

    /**
     * Calculated again on every call, so a single refresh asks for it once per overridden factory
     * that runs, plus once for the description.
     */
    private RuleRecordAvailability getRecordAvailability() {
        return RuleRecordAvailability.calculate(getActionDevice());
    }

    @Override
    protected EntryItemCheck createItemCheckVideo() {
        EntryItemCheck item = super.createItemCheckVideo();
        RuleRecordAvailability availability = getRecordAvailability();
        if (availability == RuleRecordAvailability.LOCAL_ONLY) {
            item.setSupportImageDrawableId(R.drawable.ic_devices_error);
            item.setSupportImageColorFilter(Color.GRAY);
        } else if (availability == RuleRecordAvailability.UNAVAILABLE) {
            // When recording is unavailable, the item is shown unchecked and cannot be clicked or
            // edited even if the rule has it enabled. The rule itself is not changed here.
            item.setClickable(false);
            item.setEditable(false);
            item.setSelected(false);
        }
        return item;
    }

    @Override
    protected EntryItemCheck createItemCheckSnapshot() {
        EntryItemCheck item = super.createItemCheckSnapshot();
        RuleRecordAvailability availability = getRecordAvailability();
        if (availability == RuleRecordAvailability.LOCAL_ONLY) {
            item.setSupportImageDrawableId(R.drawable.ic_devices_error);
            item.setSupportImageColorFilter(Color.GRAY);
        } else if (availability == RuleRecordAvailability.UNAVAILABLE) {
            item.setClickable(false);
            item.setEditable(false);
            item.setSelected(false);
        }
        return item;
    }


    @Override
    protected EntryItemCheck createItemCheckDoNothing() {
        EntryItemCheck item = super.createItemCheckDoNothing();
        RuleRecordAvailability availability = getRecordAvailability();
        if (availability == RuleRecordAvailability.UNAVAILABLE) {
            // Forced on when recording is unavailable, even if another action such as light is
            // enabled in the rule.
            item.setSelected(true);
        }
        return item;
    }

    @Override
    @Nullable
    protected DescriptionItem createDescription() {
        RuleRecordAvailability availability = getRecordAvailability();
        DescriptionItem item = null;
        if (availability == RuleRecordAvailability.LOCAL_ONLY) {
            // The link text is appended to the message, and the same text is then made the
            // clickable part.
            item = new DescriptionItem(getString(R.string.mode_rule_info_clips_will_be_stored_in_sd) + " " + getString(R.string.link_learn_more));
            item.setClickableTitle(getString(R.string.link_learn_more), () -> {
                // The support article is looked up and shown in a popup only once DeviceSupport
                // has finished initializing.
                DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                    @Override
                    public void run() {
                        PopupWebSupportDialog dialog = PopupWebSupportDialog.newInstance(null, DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.VIDEOS_TO_SD_CARD_4K.toString()));
                        getView().displayDialog(dialog);
                    }
                });
            });
            item.setTitleActionColor(getColor(R.color.arlo_dark_green));
            item.setSupportImageDrawableId(R.drawable.ic_devices_error);
            item.setSupportImageColorFilter(Color.GRAY);
        } else if (availability == RuleRecordAvailability.UNAVAILABLE) {
            item = new DescriptionItem(getString(R.string.smart_setup_info_upgrade_cloud_storage) + " " + getString(R.string.marketing_label_upgrade_now));
            item.setClickableTitle(getString(R.string.marketing_label_upgrade_now), () -> {
                // Opens the settings activity with an extra that makes it go straight to
                // subscription settings.
                Intent openURL = new Intent(getView().getNavigator().getContext(), SettingsFragmentsActivity.class);
                openURL.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                getView().getNavigator().startActivity(openURL);
            });
            item.setTitleActionColor(getColor(R.color.arlo_dark_green));
        }

        return item;
    }

    @Nullable
    @Override
    protected BaseRule.ActionProxyType getAction() {
        // Always reports no current action.
        return null;
    }
}
