/*
 * Edits one trigger-and-action rule inside a mode, for either a base station location or an
 * automation location (ArloLocation), by building trigger, main-action, external-action and alert
 * list views from the working `rule` object. During refresh() each checkbox row is registered in
 * mapOfConsumerItems and mapOfSettingsConsumerItems. Clicks pass through onItemClick, onCheckClick
 * and onSettingEditClicked to those lambdas, which change the rule and call refresh() to rebuild
 * every list. Saving in onRuleFinished either sends the mode JSON to the automation endpoint or
 * sends the rule to the base station, whose replies go through bsResponseProcessor and then
 * bsModeResponseProcessor. Sub-screens get the rule and mode through the AppSingleton temp slots,
 * isStopped gates UI error reporting, and bIsFinishing blocks back presses while a save is
 * pending.
 */
package com.torvilor.android.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.automation.ArloAction;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.ArloMode;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.camera.RuleSimple;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.automation.action.ChimeAutomationAction;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.IModeWizardContainer;
import com.torvilor.android.modes.ModeWizardAudioFragment;
import com.torvilor.android.modes.ModeWizardMelodyFragment;
import com.torvilor.android.modes.ModeWizardTriggerDeviceFragment;
import com.torvilor.android.modes.action.RuleRecordAvailability;
import com.torvilor.android.modes.actiondevice.ModeWizardActionDeviceFragment;
import com.torvilor.android.modes.emails.ModeWizardEmailsFragment;
import com.torvilor.android.modes.light.ModeWizardLightFragment;
import com.torvilor.android.modes.motion.ModeWizardMotionFragment;
import com.torvilor.android.modes.record.ModeWizardRecordFragment;
import com.torvilor.android.modes.rule.RuleNameProvider;
import com.torvilor.android.modes.siren.ModeWizardSirenFragment;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Settings rule editor fragment.
 */
public class SettingsRuleEditorFragment extends CommonFlowBaseFragment
        implements AdapterView.OnItemClickListener, ICheckClickedListener, OnSettingEditClickListener {

    /**
     * Pixel height passed to setHeightSeparator for the separator that closes each device's group
     * of actions, in both the main-action list and the external list.
     */
    private static final int ACTION_GROUP_SEPARATOR_HEIGHT = 40;

    public interface EntryItemClick {
        /**
         * Click.
         *
         * @param entryItem the entry item
         */
        void click(EntryItemCheck entryItem);
    }

    /**
     * Height of the separator placed above an optional siren row, which createActionItems moves to
     * the end of a device's group.
     */
    private static final int OPTIONAL_SIREN_SEPARATOR_HEIGHT = 15;

    /**
     * Request code for the notification-settings screen opened from a smart-notification link;
     * onActivityResult rebuilds all lists when this code comes back, because camera detection
     * settings may have changed there.
     */
    private static final int REFRESH_REQUEST_CODE = 11001;

    private static final String TAG_LOG = "com.torvilor.android.settings.SettingsRuleEditorFragment";

    /**
     * Root view returned by onCreateView; every list view and the name field are looked up from
     * it.
     */
    View vAll;
    ListView listviewIf = null;

    /**
     * Rule name input, assigned in onCreateView after the first refresh(); onRuleFinished reads
     * and may overwrite it.
     */
    EditTextVerified ruleField = null;

    /**
     * Rule key from the MODE_RULE_NAME argument. For automation locations it is a trigger device
     * id passed to getRuleByTriggerDeviceId, for base stations a rule id; null means a new rule is
     * being added.
     */
    String id;
    String modeId;
    BaseLocation location;
    /**
     * Rebuilt by every refreshTriggerItems call; onItemClick compares the clicked row against it
     * to open the trigger device chooser.
     */
    EntryItem triggerItem;

    /**
     * Row list of the main-action list; refreshActionDeviceItems clears and refills the same list
     * object each time.
     */
    ArrayList<Item> itemsThen = new ArrayList<>();
    EntryAdapter adapterThen;
    ListView listviewThen = null;
    /**
     * Row for the main action device, recreated on each refresh; onItemClick opens the action
     * chooser for it and onSettingEditClicked uses its cross icon to remove that device's actions.
     */
    EntryItem actionItem;

    /**
     * Row list of the external-action list; refreshExternal replaces it with a new list on every
     * call.
     */
    ArrayList<Item> itemsExternal = new ArrayList<>();
    EntryAdapter adapterExternal;
    ListView listviewExternal = null;
    /**
     * The add-event row; onItemClick matches it by identity and opens the action device chooser in
     * external mode.
     */
    EntryItem itemNewExternalAction;

    EntryAdapter adapterPost;
    ListView listviewPost = null;

    /**
     * Set in onCreate when no rule key was given. After the base station assigns an id,
     * bsResponseProcessor adds the rule to the mode's rule set and sends the mode with the set
     * action.
     */
    boolean isAdding = false;

    /**
     * True from the moment a save request starts until a failure path resets it; allowBackPressed
     * returns its negation so the user cannot leave mid-request.
     */
    boolean bIsFinishing = false;

    /**
     * Filled from the MODE_RULE_SAVE_ID argument in onCreate; Bundle.getInt returns 0 for a
     * missing key, so it becomes 0 rather than staying null.
     */
    Integer saveRuleId = null;
    /**
     * The Mode.
     */
    private BaseMode mode;
    /**
     * The working copy the screen edits and saves. In edit mode it is originalRule.createCopy(),
     * and originalRule is only updated from an "is" reply of the base station.
     */
    private BaseRule rule;
    private BaseRule originalRule;
    /**
     * Maps each checkbox row to its click handler and to its edit-icon handler. Keys are row
     * instances, so refresh() clears both maps before building new rows, and lookups only match
     * rows from the latest build.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfConsumerItems = new HashMap<>();
    private Map<EntryItemCheck, ICheckClickedListener> mapOfSettingsConsumerItems = new HashMap<>();
    private Set<BaseRule.ActionProxyType> actionProxyTypes = new HashSet<>();
    /**
     * Alert rows created in refreshAlertItems; isAnyActionEnabled reads both, so they must exist
     * before any isRuleReady call.
     */
    EntryItemCheck itemSwitchEmailAlerts = null;
    EntryItemCheck itemSwitchPushNotifications = null;

    /**
     * From the MODE_WIZARD argument: the rule belongs to a mode still being created, so saving
     * creates the whole mode and ends the wizard instead of returning.
     */
    private boolean isModeWizard = false;
    /**
     * Set by the name field's text watcher; while false, onRuleFinished replaces the name with the
     * provider's displayed name before saving.
     */
    private boolean isNameChanged = false;

    /**
     * True from creation and between onStop and onStart; async callbacks check it to skip UI error
     * messages and follow-up requests while the screen is not started.
     */
    private boolean isStopped = true;

    /**
     * Computed once in onCreate; when true, extra descriptions about push notifications and video
     * recording are shown in the alert and action lists.
     */
    private boolean isAnalyticsEnabled = false;

    /**
     * The Bs response processor.
     */
    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {
        // HTTP leg of the base station request. Success only logs, because the real outcome
        // arrives later through parseJsonResponseObject or onHttpSSEFailed; failure closes the
        // dialog, re-enables Save and clears bIsFinishing.
        @Override
        public void onHttpFinished(boolean result, int error, String details) {
            if (result) {
                Log.d(TAG_LOG, "==== BS rule change request accepted by hmsweb.Waiting for basestation response .... ======");
            } else {
                Log.e(TAG_LOG,
                        "==== BS rule change request failed. Error ID:" + error + " Details:" + details);
                AppSingleton.getInstance().stopWaitDialog();
                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                bIsFinishing = false;
                if (!isStopped) {
                    VuezoneModel.reportUIError("", getString(R.string.error_operation_failed));
                }
            }
        }

        // Closes the wait dialog and clears bIsFinishing but leaves the Save command as it is, so
        // callers re-enable it themselves where needed.
        private void StopWaiting() {
            AppSingleton.getInstance().stopWaitDialog();
            bIsFinishing = false;
        }

        @Override
        public void parseJsonResponseObject(JSONObject responseObject) {
            try {
                HttpApi.BS_ACTION action;
                // "new" is mapped by hand to the NEW constant; any other action string goes
                // through valueOf and must match a constant name exactly, otherwise the
                // IllegalArgumentException lands in the catch below as a failed save.
                if (responseObject.getString("action").equals("new")) {
                    action = HttpApi.BS_ACTION.NEW;
                } else {
                    action = HttpApi.BS_ACTION.valueOf(responseObject.getString("action"));
                }

                final String resource = responseObject.getString("resource");
                // An "is" reply carries the rule's current properties. The local protected flag is
                // written into them first so parsing into originalRule keeps the lock status the
                // screen already had.
                if (action == HttpApi.BS_ACTION.is) {

                    if (originalRule != null) {
                        JSONObject properties = responseObject.optJSONObject("properties");
                        if (properties != null) {
                            //preserve locked rule status
                            properties.put("protected", rule.isRuleProtected());
                            originalRule.parseJsonResponseObject(properties);
                        }
                    }
                }

                // The resource has the form prefix/ruleId and the id is everything after the first
                // slash, for example "rules/r7" gives "r7"; a "deleted" reply removes that rule
                // from the base station and then falls through to the mode step.
                if (action == HttpApi.BS_ACTION.deleted) {
                    String uidRule = resource.substring(resource.indexOf("/") + 1);
                    Log.d(TAG_LOG, "Removing rule with id " + uidRule);
                    ((BaseStation) location)
                            .removeRule(uidRule);
                } else {
                    // A new rule gets its id from properties.id, and the rule is registered on the
                    // base station before the mode step below continues.
                    if (action == HttpApi.BS_ACTION.NEW) {

                        JSONObject properties = responseObject.getJSONObject("properties");
                        String bsRuleId = properties.getString("id");
                        rule.setId(bsRuleId);
                        ((BaseStation) location).addRule(rule);
                    } else {

                        // For other actions an error object aborts the save: its message is
                        // reported, Save is re-enabled and the mode step is skipped.
                        if (responseObject.has("error")) {
                            JSONObject error = responseObject.getJSONObject("error");
                            String message = error.getString("message");

                            // The generic failure text is used only when the message is null and
                            // the screen is started; in every other case the server message itself
                            // is reported.
                            VuezoneModel.reportUIError("",
                                    (message == null) && !isStopped ? getResourceString(R.string.error_operation_failed) : message);
                            Log.e(TAG_LOG, responseObject.toString(2));
                            StopWaiting();
                            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                            return;
                        }

                        String uidRule = resource.substring(resource.indexOf("/") + 1);

                        /*Only if rule ID matches - assume request was successfully processed and finish.*/
                        if ((rule.getId() == null) || !rule.getId().equals(uidRule)) {
                            if (!isStopped)
                                VuezoneModel.reportUIError("", getResourceString(R.string.error_operation_failed));
                            Log.e(TAG_LOG, responseObject.toString(2));
                            StopWaiting();
                            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                            return;

                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG_LOG, "Rule parsing failed", e);
                if (!isStopped) {
                    VuezoneModel.reportUIError("", getResourceString(R.string.error_operation_failed));
                    Log.e(TAG_LOG, e.getMessage());
                    bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                    StopWaiting();
                }

                return;

            }
            // Wizard path: the new mode gets this rule as its only rule and is created with the
            // add action, and bsModeResponseProcessor handles that reply. When stopped, it falls
            // through to StopWaiting instead.
            if (isModeWizard) {
                Set<BaseRule> rules = new HashSet<>();
                rules.add(rule);
                mode.setRules(rules);

                if (!isStopped) {
                    AppSingleton.getInstance().updateWaitDialog(null, getResourceString(R.string.status_adding_mode));
                    HttpApi.getInstance().manageMode((BaseStation) location, mode, HttpApi.BS_ACTION.add, bsModeResponseProcessor, null, null);
                    return;
                }

            } else {
                // Adding to an existing mode: the rule joins the mode's rule set and is recorded
                // as the pending rule, then the mode is sent with the set action; the pending rule
                // is cleared when the mode's "is" reply arrives.
                if (isAdding) {
                    Set<BaseRule> rules = mode.getRules();
                    rules.add(rule);
                    VuezoneModel.SetAddingRule(rule);
                    if (!isStopped) {
                        AppSingleton.getInstance().updateWaitDialog(null, getResourceString(R.string.status_updating_mode));
                        HttpApi.getInstance().manageMode((BaseStation) location, mode, HttpApi.BS_ACTION.set, bsModeResponseProcessor, null, rules);
                        return;
                    }
                } else {
                    // Editing an existing rule needs no mode update, so a confirmed rule change
                    // leaves the screen at once.
                    onBack();
                }
            }

            StopWaiting();
        }

        @Override
        public void parseJsonResponseArray(JSONArray responseArray) {
            // Rule replies are expected as objects only; an array is just logged and changes
            // nothing.
            Log.d(TAG_LOG, "Error, got Array from BS Rule set");

        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, int httpStatusCode, String reason, String message) {

            AppSingleton.getInstance().stopWaitDialog();
            Log.e(TAG_LOG,
                    "==== BS rule change request failed on Basestation. Error ID:" + httpStatusCode + " Details:" + reason);

            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);

            bIsFinishing = false;

            if (isTimeout && !isStopped) {

                VuezoneModel.reportUIError("", getString(R.string.status_timeout_no_response));

            } else {
                VuezoneModel.reportUIError("", reason);

            }
        }
    };

    //region mode management

    /**
     * The Bs mode response processor.
     */
    IAsyncSSEResponseProcessor bsModeResponseProcessor = new IAsyncSSEResponseProcessor() {
        // Only the failure case acts here; success waits for the mode reply in
        // parseJsonResponseObject.
        @Override
        public void onHttpFinished(boolean result, int error, String details) {
            if (!result) {
                AppSingleton.getInstance().stopWaitDialog();
                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                bIsFinishing = false;
                VuezoneModel.reportUIError(null, (details == null) && !isStopped ? getString(R.string.error_operation_failed) : details);
            }
        }

        @Override
        public void parseJsonResponseObject(JSONObject responseObject) {
            try {
                HttpApi.BS_ACTION action;
                if (responseObject.getString("action").equals("new")) {
                    action = HttpApi.BS_ACTION.NEW;
                } else {
                    action = HttpApi.BS_ACTION.valueOf(responseObject.getString("action"));
                }

                // The resource value is not used, but reading it makes a reply without a resource
                // key throw and end up in the catch as a failure.
                responseObject.getString("resource");

                // A newly created mode takes its id from properties.id, is registered on the base
                // station, and the base station's creating-mode slot is cleared.
                if (action == HttpApi.BS_ACTION.NEW) {
                    JSONObject properties = responseObject.getJSONObject("properties");
                    if (properties.has("id")) {
                        String bsModeId = properties.getString("id");
                        mode.setModeId(bsModeId);
                        ((BaseStation) location).addMode(mode);
                        ((BaseStation) location).setCreatingMode(null);
                    }
                } else {
                    // An "is" reply replaces the mode's state: rules are cleared before parsing so
                    // only the server's rules remain, and the mode counts as active when the
                    // reported active id equals its own id.
                    if (action == HttpApi.BS_ACTION.is) {
                        JSONObject properties = responseObject.getJSONObject("properties");
                        mode.getRules().clear();
                        mode.parseJsonResponseObject(properties);
                        if (!properties.isNull("active"))
                            (((Mode) mode)).setActive(properties.getString("active").equals(mode.getModeId()));

                        if (properties.has("id")) {
                            String bsModeId = properties.getString("id");
                            mode.setModeId(bsModeId);
                            ((BaseStation) location).addMode(mode);
                            ((BaseStation) location).setCreatingMode(null);
                        }
                        // Clears the pending rule set before the set request and signals a mode
                        // change to the data model.
                        VuezoneModel.SetAddingRule(null);
                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
                    } else {
                        // An error object on any other action is reported and ends the flow
                        // without leaving the screen.
                        if (responseObject.has("error")) {
                            JSONObject error = responseObject.getJSONObject("error");
                            String message = error.getString("message");

                            VuezoneModel.reportUIError(null, (message == null) && !isStopped ? getResourceString(R.string.error_operation_failed) : message);
                            Log.e(TAG_LOG, responseObject.toString(2));
                            AppSingleton.getInstance().stopWaitDialog();
                            return;
                        }

                    }
                }
            } catch (Throwable e) {
                if (!isStopped) {
                    VuezoneModel.reportUIError(null, getResourceString(R.string.error_operation_failed));
                }
                Log.e(TAG_LOG, e.getMessage());
                AppSingleton.getInstance().stopWaitDialog();

                return;

            }
            // Reached after NEW, "is", or another action without an error: the dialog closes, a
            // mode change is signalled, and the wizard finishes or the screen goes back.
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);

            if (isModeWizard) {
                ((IModeWizardContainer) getActivity()).onModeWizardFinished();
            } else {
                onBack();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray responseArray) {
            Log.d(TAG_LOG, "Error, got Array from BS Rule set");
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, int httpStatusCode, String reason, String message) {

            AppSingleton.getInstance().stopWaitDialog();

            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);

            bIsFinishing = false;

            if (isTimeout && !isStopped) {
                VuezoneModel.reportUIError(null, getString(R.string.status_timeout_no_response));
            } else {
                VuezoneModel.reportUIError(null, reason);
            }
        }
    };
    /**
     * The Automation async response listener impl.
     */
    IAsyncResponseProcessor automationAsyncResponseListenerImpl = new IAsyncResponseProcessor() {
        // Result handler for deleting a rule on an automation location; on success it signals a
        // mode change and finishes the wizard or goes back, on failure it reports details or the
        // generic error.
        @Override
        public void onHttpFinished(boolean result, int error, String details) {
            AppSingleton.getInstance().stopWaitDialog();

            if (result) {

                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);

                if (isModeWizard) {
                    ((IModeWizardContainer) getActivity()).onModeWizardFinished();
                } else {
                    onBack();
                }
            } else {
                VuezoneModel.reportUIError(null, (details == null) && !isStopped ? getString(R.string.error_operation_failed) : details);
            }
        }
    };

    //endregion

    @Override
    public SetupScreen getSetupScreen() {
        // Screen definition with the rules editor layout and a single verified field, the rule
        // name input.
        return new SetupScreen(null, null, null, R.string.rule_label_title,
                R.layout.settings_rules_editor, null, new SetupField[]{
                new SetupField(R.id.settings_rule_editor_rule_name, null,
                        null, null),
        });
    }

    @Override
    public void setupHeader(View v) {

        // Without the bar view in the layout the header is left unset.
        View barView = v.findViewById(R.id.settings_bar_fragment_rules_editor);
        if (barView == null)
            return;

        // Left is back, middle is the rule summary title, right is save; onTextCmdClick tells them
        // apart by their label text.
        String[] cmds = new String[]{
                getBackString(),
                getResourceString(R.string.arlo_smart_rule_summary_title_rule_summary),
                getSaveString()
        };
        bar.setup(barView, cmds, null, this);
    }

    @Override
    public void onTextCmdClick(String textCommand) {
        // Commands are matched by label text, so the back and save labels must differ from each
        // other and from the title.
        if (textCommand.equals(getBackString())) {
            onBack();
        } else {
            if (textCommand.equals(getSaveString())) {
                AppSingleton.getInstance().sendEventGA("Rule", "Save", mode != null ? mode.getModeId()
                        : null);
                onRuleFinished();
            }
        }
    }

    @Override
    public boolean allowBackPressed() {
        // Blocks back navigation while bIsFinishing shows a save request is pending.
        return !bIsFinishing;
    }

    /**
     * On rule finished.
     */
    void onRuleFinished() {

        // A missing rule means onCreate could not load one, so the save reports a failure and
        // leaves.
        if (rule == null) {
            VuezoneModel.reportUIError(null, AppSingleton.getInstance().getString(R.string.base_station_settings_message_failed_to_apply_changes));
            onBack();
            return;

        }

        // When the user never typed a name, or cleared the field, the displayed name from
        // RuleNameProvider is written in so the rule is saved under it.
        if (!isNameChanged || (ruleField.length() == 0)) {

            String name = RuleNameProvider.getRuleNameProvider(rule).getDisplayedName();
            if (name != null)
                ruleField.setText(name);

        }

        // Only locations without automation validate and store the name; automation locations hide
        // the name field in onCreateView.
        if (location != null && !location.hasAutomation()) {
            // A false result from the null check stops the save before any request is sent.
            if (!AppSingleton.getInstance().CheckFieldForNullAndDisplayError(getActivity(), ruleField,
                    getResourceString(R.string.rule_label_name))) {
                return;
            }

            // The field's regular expression and length rules decide isInputValid; the name must
            // also be free within this mode, and the mode id and the rule's own id are passed
            // along with it.
            if (!ruleField.isInputValid()) {

                VuezoneModel.reportUIError(null, getResourceString(R.string.error_invalid_input));
                ruleField.requestFocus();
                return;
            } else if (!((BaseStation) location)
                    .isRuleNameFree(ruleField.getText().toString(), modeId, rule.getId())) {
                VuezoneModel.reportUIError(null, getResourceString(R.string.error_rule_name_exists));
                ruleField.requestFocus();
                return;
            }

            rule.setName(ruleField.getText().toString());
        }

        // A trigger device is required, and an action device is required when snapshot, video or
        // light is enabled for the main device. For example, a trigger with recordVideo enabled
        // but no action device gives the error.
        if ((rule != null) && ((rule.getTriggerDevice() == null) ||
                                       ((rule.getActionEnabled(null,
                                               BaseRule.ActionProxyType.recordSnapshot) || rule
                                                 .getActionEnabled(null,
                                                         BaseRule.ActionProxyType.recordVideo) ||
                                                 rule.getActionEnabled(null,
                                                         BaseRule.ActionProxyType.lightOn)) && (rule
                                                                                                .getActionDevice()
                                                                                               == null)))) {

            VuezoneModel.reportUIError(getResourceString(R.string.status_label_error), getResourceString(R.string.error_trigger_and_action_are_required));
            ruleField.requestFocus();
            return;
        }

        // Activity zones are checked against the trigger camera: ids missing from its zone map are
        // removed, and a trigger that is not a camera removes them all. For example, zones [z1,
        // z2] with a map holding only z1 become [z1].
        hideSoftKeyboard(getActivity());
        final HashMap<String, ActivityZone> mapOfActivityZones;

        if (rule != null && rule.getTriggerDevice() instanceof CameraInfo) {
            mapOfActivityZones = ((CameraInfo) rule.getTriggerDevice()).getPropertiesData()
                    .getMapActivityZones();
        } else {
            mapOfActivityZones = null;
        }

        /*Remove non-existent activity zones from the list*/
        ArrayList<String> activityZones = rule.getItemsActivityZones();
        if (activityZones != null) {
            for (Iterator<String> iterator = activityZones.iterator(); iterator.hasNext(); ) {
                String idZone = (String) iterator.next();
                if ((mapOfActivityZones == null) || !mapOfActivityZones.containsKey(idZone)) {
                    iterator.remove();
                }
            }
        }

        // From here a request is in flight: Save is disabled, a wait dialog says update or add
        // depending on whether the rule has an id, and back presses are blocked.
        bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);

        AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null,
                getResourceString((rule.getId() != null) ? R.string.status_update_rule :
                                          R.string.status_adding_rule));
        bIsFinishing = true;

        // Recipients are edited in the temp list and are copied into the rule only when email
        // alerts stay checked at save time.
        if (!itemSwitchEmailAlerts.isSelected()) {
            rule.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, false);
        } else {
            rule.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, true);
            rule.setEmails(rule.getTempEmails());
        }

        // Automation locations save the whole mode. The wizard creates it at locations/<id>/modes,
        // and editing sends the mode's rules JSON to locations/<id>/modes/<modeId>. Both success
        // paths register the mode on the location and finish or go back.
        if (location instanceof ArloLocation && location.hasAutomation()) {
            mode.addRule(rule);
            try {
                if (isModeWizard) {
                    HttpApi.getInstance().addArloAutomationMode((result, error, details) -> {
                        AppSingleton.getInstance().stopWaitDialog();

                        if (result) {
                            location.addMode(mode);
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
                            if (isModeWizard) {
                                ((IModeWizardContainer) getActivity()).onModeWizardFinished();
                            } else {
                                onBack();
                            }
                        } else {
                            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                            bIsFinishing = false;
                            VuezoneModel.reportUIError(null, (details == null) && !isStopped ? getString(R.string.error_operation_failed) : details);
                        }
                    }, "locations/" + ((ArloLocation) location).getLocationInfo().getLocationId() + "/modes", mode);

                } else {
                    HttpApi.getInstance().updateArloAutomationData((result, error, details) -> {
                        AppSingleton.getInstance().stopWaitDialog();

                        if (result) {
                            location.addMode(mode);
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
                            if (isModeWizard) {
                                ((IModeWizardContainer) getActivity()).onModeWizardFinished();
                            } else {
                                onBack();
                            }
                        } else {
                            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                            bIsFinishing = false;
                            VuezoneModel.reportUIError(null, (details == null) && !isStopped ? getString(R.string.error_operation_failed) : details);
                        }
                    }, "locations/" + ((ArloLocation) location).getLocationInfo().getLocationId() + "/modes/" + mode.getModeId(), ((ArloMode) mode).getRulesJSONObject());
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppSingleton.getInstance().stopWaitDialog();
                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                bIsFinishing = false;
                VuezoneModel.reportUIError(null, getResourceString(R.string.error_operation_failed));
            }

        } else {
            // Base station path: the rule JSON and its id go to changeRules with the delete flag
            // false, and replies flow through bsResponseProcessor. The delete button uses the same
            // call with null JSON and true.
            HttpApi.getInstance()
                    .changeRules((BaseStation) location,
                            rule.getJSONObject(),
                            rule.getId(), bsResponseProcessor, false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("Rule");

        // The argument key decides the location type: a BASESTATION id looks up a base station,
        // otherwise the ARLO_LOCATION id looks up an automation location.
        if (getArguments()
                .containsKey("com.torvilor.android.BASESTATION")) {
            location = DeviceUtils.getInstance().getBaseStation(
                    getArguments().getString("com.torvilor.android.BASESTATION"));
        } else {
            location = ArloAutomationConfig.getInstance().getLocationById(
                    getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
        }

        isModeWizard = getArguments().getBoolean("com.torvilor.android.MODE_WIZARD", false);

        // In the wizard the mode and rule come from the location's creating slots, and the
        // temp-email setup below is skipped.
        if (isModeWizard) {
            mode = location.getCreatingMode();
            rule = location.getCreatingRule();
        } else {
            try {
                id = getArguments().getString("com.torvilor.android.MODE_RULE_NAME");
                modeId = getArguments().getString("com.torvilor.android.MODE_ID");
                mode = (BaseMode) location.getModes().get(modeId);
                // Existing rules are looked up by trigger device id on automation modes and by
                // rule id on base stations; the screen then edits a createCopy() result, not the
                // stored rule.
                if (id != null) {
                    if (location.hasAutomation()) {
                        originalRule = ((ArloMode) mode).getRuleByTriggerDeviceId(id);
                    } else {
                        originalRule = ((BaseStation) location).getRule(id);
                    }

                    rule = originalRule.createCopy();
                } else {
                    // New rules start empty on automation locations and from
                    // RuleSimple.getDefaultRule on base stations; a null default ends with a
                    // no-provisioned-camera error and a return to the previous screen.
                    if (location.hasAutomation()) {
                        rule = new ArloRule(null);
                    } else {
                        rule = RuleSimple.getDefaultRule((BaseStation) location);
                    }

                    if (rule == null) {
                        VuezoneModel.reportUIError(getResourceString(R.string.status_label_error),
                                getResourceString(R.string.error_adding_rule_no_provisioned_camera));
                        onBack();
                        return;
                    }
                    isAdding = true;
                }
                // Seeds the temp recipient list from the rule's emails; the email row and email
                // editor work on this list until onRuleFinished copies it back.
                rule.setTempEmails(rule.getEmails());
            } catch (Exception e) {
                Log.e(TAG_LOG, "Exception encountered while getting rule to set temp emails: " + e.getMessage());
                if (rule == null) {
                    VuezoneModel.reportUIError(null, getResourceString(R.string.error_operation_failed));
                    onBack();
                    return;
                }
            }
        }

        // True only when all hold: analytics plans are active, a trigger device exists, it is a
        // CameraInfo, and the smart feature is enabled for that camera; any failing check gives
        // false.
        isAnalyticsEnabled =
                !VuezoneModel.hasActiveAnalyticsPlans()
                        || rule.getTriggerDevice() == null
                        || (!(rule.getTriggerDevice() instanceof CameraInfo) || !ArloSmartUtils.isArloSmartEnabledForCamera(rule.getTriggerDevice()))
                                ? false : true;

        try {
            // Errors here are only logged, and saveRuleId keeps what it had.
            saveRuleId = getArguments().getInt("com.torvilor.android.MODE_RULE_SAVE_ID");
        } catch (Throwable e) {
            Log.e(TAG_LOG,
                    "Error getting saved rule Id. Exception=" + (e.getLocalizedMessage() != null ?
                            e.getLocalizedMessage() : ""));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base class inflates the layout named in getSetupScreen.
        vAll = super.onCreateView(inflater, container, savedInstanceState);

        // A null rule means onCreate already reported an error and went back, so only the bare
        // view is returned and no lists are built.
        if (rule == null) {
            return vAll;
        }

        hideSoftKeyboard(getActivity());

        // Automation rules always have an action area; base station rules need at least one free
        // provisioned camera for the action, and this flag turns the footer divider of the action
        // list on or off.
        boolean bHasAction = rule.hasAutomation() ||
                                     !VuezoneModel.getFreeProvisionedCamerasForRuleAction(mode, rule).isEmpty();

        listviewIf = (ListView) vAll.findViewById(R.id.listView_setting_rules_editor);
        listviewIf.setOnItemClickListener(this);
        listviewThen = (ListView) vAll.findViewById(R.id.listView_setting_rules_editor_then);
        listviewThen.setFooterDividersEnabled(bHasAction);
        listviewThen.setOnItemClickListener(this);
        listviewPost = (ListView) vAll.findViewById(R.id.listView_setting_rules_editor_post);
        listviewPost.setOnItemClickListener(this);
        listviewExternal = (ListView) vAll.findViewById(R.id.listView_setting_rules_editor_external);

        /*Refresh data*/
        refresh();

        ruleField = (EditTextVerified) vAll.findViewById(R.id.settings_rule_editor_rule_name);

        // The displayed name is set before the text watcher is added below, so this initial fill
        // does not mark the name as changed.
        String name = RuleNameProvider.getRuleNameProvider(rule).getDisplayedName();
        if (name != null)
            ruleField.setText(name);

        if (name != null)
            ruleField.setText(name);

        // Automation modes hide the name section entirely; otherwise the field gets a length
        // limit, a pattern and a watcher.
        if (mode.hasAutomation()) {
            vAll.findViewById(R.id.rule_editor_name_layout).setVisibility(View.GONE);
        } else {
            ruleField.setMaxLength(getResourceInteger(R.integer.max_rule_mode_name_length));
            ruleField.setRegExp(getString(R.string.regexpr_rule_name));
            ruleField.setHideKeyboard(true);
            ruleField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Any later edit, typed or from setText, marks the name as user-set so
                // onRuleFinished keeps it.
                @Override
                public void afterTextChanged(Editable s) {

                    AppSingleton.getInstance().sendEventGA("Rule_Name", "Save", mode != null ? mode.getModeId()
                            : null);
                    isNameChanged = true;
                }
            });

        }

        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(vAll, getActivity());

        Button deleteButton = (Button) (vAll.findViewById(R.id.rule_delete_rule));

        // No delete while adding, for protected rules, in armed-type modes, or inside the wizard.
        if (isAdding || rule.isRuleProtected() || mode.getModeType() == BaseMode.ModeType.ARMED || isModeWizard) {
            deleteButton.setVisibility(View.GONE);
        } else {
            try {
                final String ruleName = ruleField.getText().toString();
                // The placeholder is wrapped in single quotes before formatting, so a template
                // "Delete %1$s?" with name Front becomes "Delete 'Front'?". The name is captured
                // now, not when the button is pressed.
                final String confirmedString = String
                        .format(getResourceString(R.string.label_confirm_delete_rule).replace("%1$s", "'%1$s'"),
                                ruleName);
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AppSingleton.getInstance().sendEventGA("Rule", "Delete", mode != null ? mode.getModeId()
                                : null);
                        Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);

                        alert.show("", confirmedString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // getting here means that user has
                                // confirmed the removal
                                try {

                                    AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null,
                                            getResourceString(R.string.status_deleting_rule));
                                    Log.d(TAG_LOG,
                                            "Removing Rule becuuse using clicked on REMOVE button");

                                    // Automation delete: the mode's devices object gets JSON null
                                    // under the trigger device id, and only {"devices": ...} is
                                    // sent to the mode endpoint. The rule is removed locally
                                    // first, and the mode is re-registered on the location before
                                    // the request.
                                    if (location.hasAutomation()) {
                                        JSONObject devices = ((ArloMode) mode).getRulesJSONObject().getJSONObject("devices");
                                        devices.put(rule.getTriggerDeviceId(), JSONObject.NULL);
                                        JSONObject json = new JSONObject();
                                        json.put("devices", devices);

                                        ((ArloMode) mode).removeRule(rule.getTriggerDeviceId());
                                        location.addMode(mode);

                                        HttpApi.getInstance().updateArloAutomationData(automationAsyncResponseListenerImpl,
                                                "locations/" + ((ArloLocation) location).getLocationInfo().getLocationId() + "/modes/" + ((ArloMode) mode).getModeId(),
                                                json);

                                    } else {
                                        // Base station delete: null rule JSON with the delete
                                        // flag, and the "deleted" reply in bsResponseProcessor
                                        // removes the rule from the base station.
                                        HttpApi.getInstance().changeRules((BaseStation) location, null, rule.getId(), bsResponseProcessor, true);
                                    }

                                } catch (Exception e) {
                                    Log.d(TAG_LOG, e.getMessage());
                                    AppSingleton.getInstance().stopWaitDialog();
                                    VuezoneModel.reportUIError(null, getResourceString(R.string.error_operation_failed));
                                }
                            }
                        }, null);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG_LOG,
                        "Error getting localized confirmation message");
                e.printStackTrace();
            }
        }
        // Save stays disabled until a trigger and at least one action or alert are enabled.
        boolean enableCommand = isRuleReady();
        bar.setRightEnabled(enableCommand);

        // Resolves every non-null action device id to a device and checks whether any supports
        // soft siren, home presence or melody. One match is enough to load the chime sound
        // repository, whose default melodies createActionItems and setMelodyForChime use.
        boolean requiresExtendedSmartInfo = Stream.of(rule.getActionDevicesIds())
                .withoutNulls()
                .map(rule::getActionDevice)
                .withoutNulls()
                .map(ArloSmartDevice::getDeviceCapabilities)
                .filter(capabilities ->
                        capabilities != null &&
                                (capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.SoftSirenAction)
                                        || capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.HomePresenceAction)
                                        || capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.Melody)))
                .count() > 0;

        if (requiresExtendedSmartInfo) {
            AppSingleton.getInstance().startWaitDialog(getActivity());
            // The wait dialog covers the repository load; the external list is rebuilt once it
            // reports back so chime rows can use the loaded data.
            ChimeSoundRepository.getInstance().init(status -> {
                AppSingleton.getInstance().stopWaitDialog();
                refreshExternal();
            });
        }

        return vAll;
    }

    /**
     * Create motion item entry item check.
     *
     * @return the entry item check
     */
    private EntryItemCheck createMotionItem() {
        // Checked state mirrors the rule's motion trigger, and the edit icon appears only while it
        // is checked.
        EntryItemCheck itemMotion = new EntryItemCheck(
                getString(R.string.mode_rule_trigger_label_arloq_motion_trigger), null);
        itemMotion.setDrawableId(R.drawable.ic_motion_sensor_armed);
        itemMotion.setClickable(true);
        itemMotion.setSelected(rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion));
        itemMotion.setEditable(itemMotion.isSelected());
        itemMotion.setEnabled(true);
        itemMotion.setTitleMultiline(true);
        itemMotion.setTextColorIdOnSelected(null);
        itemMotion.setCustomLayout(true);
        itemMotion.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return itemMotion;
    }

    /**
     * Create audio item entry item check.
     *
     * @return the entry item check
     */
    private EntryItemCheck createAudioItem() {
        // Same setup as the motion row for the audio trigger; refreshTriggerItems may later lock
        // it checked when camera audio detection is on.
        EntryItemCheck itemAudio = new EntryItemCheck(getString(R.string.mode_rule_trigger_label_arloq_sound_trigger), null);
        itemAudio.setDrawableId(R.drawable.ic_ear_audio_sensor_armed);
        itemAudio.setTextColorIdOnSelected(null);
        itemAudio.setCustomLayout(true);
        itemAudio.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        itemAudio.setClickable(true);
        itemAudio.setSelected(rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio));
        itemAudio.setEditable(itemAudio.isSelected());
        itemAudio.setEnabled(true);
        return itemAudio;
    }

    /**
     * Refresh.
     */
    private void refreshTriggerItems() {

        // create array of item models
        ArrayList<Item> items = new ArrayList<>();
        // create an Object for Adapter

        EntryAdapter adapter = new EntryAdapter(getActivity(), items);
        // Checkbox and edit-icon clicks from this list come back to onCheckClick and
        // onSettingEditClicked.
        adapter.setOnCheckClickedListener(this);
        adapter.setOnEditClickListener(this);
        // add section header

        SectionItem header = new SectionItem(getResourceString(R.string.rule_label_trigger_title));
        header.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));
        items.add(header);

        //Trigger Camera
        triggerItem = createTriggerDeviceItem();
        // Trigger device row showing the device name or a red prompt to select a camera.
        items.add(triggerItem);

        //motion trigger
        if (rule.getTriggerDevice() != null) {

            // Motion is offered only once a trigger device is chosen.
            EntryItemCheck itemMotion = createMotionItem();

            // Motion may be turned off only if audio still triggers the rule, either through the
            // audio trigger or through camera audio detection; otherwise it is set back on. For
            // example, with motion as the only trigger, unchecking it leaves motion enabled after
            // refresh.
            mapOfConsumerItems.put(itemMotion, clickedItem -> {
                AppSingleton.getInstance().sendEventGA("Rule", "Motion", mode != null ? mode.getModeId() : null);
                // motion stays enabled when it would leave the rule without any trigger
                if (clickedItem.isSelected() ||
                            rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio) || ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(rule.getTriggerDevice())) {
                    rule.setTriggerEnabled(BaseRule.TriggerProxyType.motion, clickedItem.isSelected());
                } else {
                    rule.setTriggerEnabled(BaseRule.TriggerProxyType.motion, true);
                }
                refresh();
            });
            // The edit icon opens the motion settings screen; the rule and mode travel through the
            // temp slots set by createBundleForSettings.
            mapOfSettingsConsumerItems.put(itemMotion, clickedItem -> {
                AppSingleton.getInstance().sendEventGA("Rule", "MotionEdit", mode != null ? mode.getModeId() : null);
                Bundle bundle = createBundleForSettings();
                startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardMotionFragment.class));
            });

            items.add(itemMotion);
        }

        boolean audioOnVideoAvailable;
        // A missing trigger device or missing capabilities ends in the catch, which hides the
        // audio row.
        try {
            audioOnVideoAvailable = rule.getTriggerDevice().getDeviceCapabilities().hasAudioDetectionTrigger();
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception e: " + e.getMessage());
            audioOnVideoAvailable = false;
        }

        // Smart license and camera audio detection are both false when there is no trigger device.
        boolean hasArloSmartLicense = rule.getTriggerDevice() != null && ArloSmartUtils.isArloSmartEnabledForCamera(rule.getTriggerDevice());
        boolean hasAudioDetectionTriggerSupportEnabled = rule.getTriggerDevice() != null && ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(rule.getTriggerDevice());

        //audio trigger
        if (audioOnVideoAvailable) {

            EntryItemCheck itemAudio = createAudioItem();

            DescriptionItem audioDetectionInfoItem = null;

            // With the smart feature enabled and supported: when camera audio detection is on, the
            // audio row is locked checked with a linked description. When it is off but the audio
            // trigger is checked, a different linked description is shown.
            if (hasArloSmartLicense && ArloSmartUtils.isAnyOfAudioDetectionSupportedForCamera(rule.getTriggerDevice())) {
                if (hasAudioDetectionTriggerSupportEnabled) {
                    itemAudio.setClickable(false);
                    itemAudio.setEditable(false);
                    itemAudio.setEnabled(false);
                    itemAudio.setSelected(true);

                    String audioDetectionMostEnabledText = getResourceString(R.string.ad14f7470ce3e72d782f71baf30fd6aed);

                    audioDetectionInfoItem = createSmartNotificationDescription(audioDetectionMostEnabledText, rule.getTriggerDeviceId());
                } else if (itemAudio.isSelected()) {
                    String audioDetectionOnText = getResourceString(R.string.a2029b3c04fe7483b67fa81e01d8de022);

                    audioDetectionInfoItem = createSmartNotificationDescription(audioDetectionOnText, rule.getTriggerDeviceId());
                }
            }

            // Audio may be turned off only while motion stays enabled, so the rule always keeps at
            // least one trigger.
            mapOfConsumerItems.put(itemAudio, clickedItem -> {
                AppSingleton.getInstance().sendEventGA("Rule", "Audio", mode != null ? mode.getModeId() : null);
                // audio stays enabled when it would leave the rule without any trigger
                if (clickedItem.isSelected() ||
                            rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion)) {
                    rule.setTriggerEnabled(BaseRule.TriggerProxyType.audio, clickedItem.isSelected());
                } else {
                    rule.setTriggerEnabled(BaseRule.TriggerProxyType.audio, true);
                }
                refresh();
            });
            // Edit icon opens the audio trigger settings screen.
            mapOfSettingsConsumerItems.put(itemAudio, selectedItem -> {
                AppSingleton.getInstance().sendEventGA("Rule", "AudioEdit", mode != null ? mode.getModeId() : null);
                Bundle bundle = createBundleForSettings();
                startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardAudioFragment.class));
            });

            items.add(itemAudio);

            // The description row follows the audio row it explains.
            if (audioDetectionInfoItem != null) {
                items.add(audioDetectionInfoItem);
            }
        }

        // A new adapter replaces the old one, so the trigger list reflects the rows built in this
        // call.
        listviewIf.setAdapter(adapter);

    }

    /**
     * Create push notification item entry item check.
     *
     * @return the entry item check
     */
    private EntryItemCheck createPushNotificationItem() {
        EntryItemCheck itemPush;
        itemPush = new EntryItemCheck(getResourceString(R.string.service_selection_label_elite_push_notifications),
                null);
        // Carries the rule as its item object; it is never made editable, so the push row has no
        // edit icon.
        itemPush.setItemObject(rule);

        itemPush.setTextColorIdOnSelected(null);
        itemPush.setCustomLayout(true);
        itemPush.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        itemPush.setClickable(true);
        itemPush.setSelected(rule.getActionEnabled(null, BaseRule.ActionProxyType.pushNotification));
        itemPush.setEnabled(true);

        return itemPush;
    }

    /**
     * Create email notification entry item check.
     *
     * @return the entry item check
     */
    private EntryItemCheck createEmailNotification() {
        EntryItemCheck itemSwitchEmailAlert;
        // The title shows the recipient count, for example two temp emails give "Email alerts
        // (2)"; onCheckClick updates it when it seeds the first address.
        itemSwitchEmailAlert = new EntryItemCheck(getResourceString(R.string.mode_rule_activity_email_alerts)
                + " (" + rule.getTempEmails().size() + ")", null);
        itemSwitchEmailAlert.setClickable(true);
        itemSwitchEmailAlert.setItemObject(rule);
        itemSwitchEmailAlert.setSelected(rule.getActionEnabled(null, BaseRule.ActionProxyType.sendEmail));
        itemSwitchEmailAlert.setEditable(itemSwitchEmailAlert.isSelected());
        itemSwitchEmailAlert.setEnabled(true);
        itemSwitchEmailAlert.setTitleMultiline(true);
        itemSwitchEmailAlert.setTextColorIdOnSelected(null);
        itemSwitchEmailAlert.setCustomLayout(true);
        itemSwitchEmailAlert.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return itemSwitchEmailAlert;
    }

    /**
     * Rebuilds the alert list and reassigns itemSwitchPushNotifications and itemSwitchEmailAlerts,
     * which isAnyActionEnabled and the confirmation dialog depend on.
     */
    private void refreshAlertItems() {

        // create array of item models
        ArrayList<Item> items = new ArrayList<>();

        // create an Object for Adapter
        adapterPost = new EntryAdapter(getActivity(), items);
        adapterPost.setOnCheckClickedListener(this);
        adapterPost.setOnEditClickListener(this);
        // add section header
        SectionItem header = new SectionItem(
                getResourceString(R.string.mode_rule_title_send_alerts));
        header.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));
        items.add(header);

        // send push notification item

        itemSwitchPushNotifications = createPushNotificationItem();

        DescriptionItem recommendedPusheNotificationDescription = null;

        //push notifications are forced on while audio detection is enabled for an Arlo Smart camera
        boolean hasArloSmartLicense = rule.getTriggerDevice() != null && ArloSmartUtils.isArloSmartEnabledForCamera(rule.getTriggerDevice());
        boolean hasAudioDetectionTriggerSupportEnabled = rule.getTriggerDevice() != null && ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(rule.getTriggerDevice());

        // Smart license plus camera audio detection locks push notifications on and adds a linked
        // explanation.
        if (hasArloSmartLicense && hasAudioDetectionTriggerSupportEnabled) {
            itemSwitchPushNotifications.setClickable(false);
            itemSwitchPushNotifications.setEditable(false);
            itemSwitchPushNotifications.setEnabled(false);
            itemSwitchPushNotifications.setSelected(true);

            String recommendedDescription = getResourceString(R.string.a5e725fe9fc6fce94bc49aaad2038aef4);

            recommendedPusheNotificationDescription = createSmartNotificationDescription(recommendedDescription, rule.getTriggerDeviceId());
        }

        items.add(itemSwitchPushNotifications);

        // send email alert
        if (rule.getTempEmails().size() == 0) {
            rule.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, false);
        }

        itemSwitchEmailAlerts = createEmailNotification();

        // Screens smaller than large, after masking the size bits, get a smaller title font on the
        // email row.
        int screenLayout =
                getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if ((screenLayout != Configuration.SCREENLAYOUT_SIZE_XLARGE) &&
                    (screenLayout != Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            itemSwitchEmailAlerts
                    .setCustomTitleFontSize(getResources().getDimensionPixelSize(R.dimen.settings_text_size_lesser));

        }

        items.add(itemSwitchEmailAlerts);

        // The push description is added after the email row, below both alert switches.
        if (recommendedPusheNotificationDescription != null) {
            items.add(recommendedPusheNotificationDescription);
        }

        // When the analytics check from onCreate passed, a note recommending push notifications is
        // appended.
        if (isAnalyticsEnabled) {

            String recommendedMessage = getResourceString(R.string.arlo_smart_rule_summary_label_push_notifications_recommended);
            DescriptionItem recommendedPushNotificationsDescriptionItem = new DescriptionItem(recommendedMessage);

            items.add(recommendedPushNotificationsDescriptionItem);

        }

        listviewPost.setAdapter(adapterPost);

    }

    /**
     * Refresh.
     */
    private void refresh() {

        // Every refresh creates new row objects, so old handler entries are dropped first;
        // otherwise stale rows would stay as map keys.
        mapOfConsumerItems.clear();
        mapOfSettingsConsumerItems.clear();

        // Order matters: the alert step creates the switches that isRuleReady reads just after,
        // and refreshExternal reuses the maps filled by the earlier steps.
        refreshTriggerItems();

        refreshActionDeviceItems();

        refreshExternal();

        refreshAlertItems();

        boolean enableCommand = isRuleReady();
        bar.setRightEnabled(enableCommand);

    }

    /**
     * Builds one device's action group. A null actionDeviceId means the rule's main action device,
     * and a non-null id means an external device. Record, snapshot, light, non-optional siren and
     * chime play rows are mutually exclusive through setActionStateForItems.
     */
    @NonNull
    private List<Item> createActionItems(boolean addChimeSoundActions, @NonNull DeviceCapabilities capabilities, @Nullable String actionDeviceId) {
        List<Item> items = new ArrayList<>();
        // Same action availability check as onCreateView: automation always, base station only
        // with free cameras.
        boolean bHasAction = rule.hasAutomation() || !VuezoneModel.getFreeProvisionedCamerasForRuleAction(mode, rule)
                .isEmpty();

        EntryItemCheck itemDoNothing = createDoNothingItem();

        // Recording availability is judged on the device this group is for.
        RuleRecordAvailability ruleRecordAvailability = RuleRecordAvailability
                .calculate(actionDeviceId == null ? rule.getActionDevice() : rule.getActionDevice(actionDeviceId));

        // When recording is unavailable, "do nothing" shows as selected whatever the rule holds;
        // otherwise it is selected when no main action is enabled for this device.
        if (ruleRecordAvailability == RuleRecordAvailability.UNAVAILABLE) {
            itemDoNothing.setSelected(true);
        } else {
            itemDoNothing.setSelected(rule.getEnabledMainAction(actionDeviceId) == null);
        }

        // Checking "do nothing" clears every exclusive action for this device; unchecking it
        // changes nothing but the rebuild.
        mapOfConsumerItems.put(itemDoNothing, clickedItem -> {
            if (clickedItem.isSelected()) {
                AppSingleton.getInstance().sendEventGA("Rule", "DoNothing", mode != null ? mode.getModeId()
                        : null);
                setActionStateForItems(null, actionDeviceId);
            }
            refresh();
        });

        items.add(itemDoNothing);

        EntryItemCheck itemSirenAlarm = null;
        if (bHasAction) {

            // LOCAL_ONLY keeps video selectable with a grey warning icon; UNAVAILABLE forces the
            // row unchecked and disabled.
            if (capabilities.hasRecordingAction()) {

                EntryItemCheck itemRecordVideo = createRecordVideoItem();
                itemRecordVideo.setSelected(rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.recordVideo));

                if (ruleRecordAvailability == RuleRecordAvailability.LOCAL_ONLY) {
                    itemRecordVideo.setSupportImageDrawableId(R.drawable.ic_devices_error);
                    itemRecordVideo.setSupportImageColorFilter(Color.GRAY);
                } else if (ruleRecordAvailability == RuleRecordAvailability.UNAVAILABLE) {
                    itemRecordVideo.setClickable(false);
                    itemRecordVideo.setSelected(false);
                    itemRecordVideo.setEnabled(false);
                }

                // Edit icon only when video is checked, after the availability override.
                itemRecordVideo.setEditable(itemRecordVideo.isSelected());

                mapOfConsumerItems.put(itemRecordVideo, clickedItem -> {
                    if (clickedItem.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.recordVideo, actionDeviceId);
                    }
                    refresh();
                });

                // The record settings screen learns whether this is an external device and which
                // device id it concerns.
                mapOfSettingsConsumerItems.put(itemRecordVideo, clickedItem -> {
                    Bundle bundle = createBundleForSettings();
                    bundle.putBoolean("com.torvilor.android.AUTOMATION_EXTERNAL", actionDeviceId != null);
                    bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardRecordFragment.class));
                });

                items.add(itemRecordVideo);
            }

            if (capabilities.hasSnapshotAction()) {

                EntryItemCheck itemSnapshot = createSnapshotItem();
                itemSnapshot.setSelected(rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.recordSnapshot));

                // Same availability handling as the video row; snapshot has no edit handler.
                if (ruleRecordAvailability == RuleRecordAvailability.LOCAL_ONLY) {
                    itemSnapshot.setSupportImageDrawableId(R.drawable.ic_devices_error);
                    itemSnapshot.setSupportImageColorFilter(Color.GRAY);
                } else if (ruleRecordAvailability == RuleRecordAvailability.UNAVAILABLE) {
                    itemSnapshot.setClickable(false);
                    itemSnapshot.setSelected(false);
                    itemSnapshot.setEnabled(false);
                }

                mapOfConsumerItems.put(itemSnapshot, clickableItem -> {
                    if (clickableItem.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.recordSnapshot, actionDeviceId);
                    }
                    refresh();
                });

                items.add(itemSnapshot);
            }

            // Light is exclusive like the other main actions; its edit icon opens the light
            // settings screen.
            if (capabilities.hasLightOnAction()) {
                EntryItemCheck itemTurnOnLight = new EntryItemCheck(getString(R.string.mode_rule_label_action_turn_on_light), null);
                itemTurnOnLight.setClickable(true);
                itemTurnOnLight.setSelected(rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.lightOn));
                itemTurnOnLight.setEditable(itemTurnOnLight.isSelected());
                itemTurnOnLight.setEnabled(true);
                itemTurnOnLight.setTextColorIdOnSelected(null);
                itemTurnOnLight.setCircleIcon(true);
                itemTurnOnLight.setCustomLayout(true);
                itemTurnOnLight.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

                mapOfConsumerItems.put(itemTurnOnLight, clickedItem -> {
                    if (clickedItem.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.lightOn, actionDeviceId);
                    }
                    refresh();
                });

                mapOfSettingsConsumerItems.put(itemTurnOnLight, clickedItem -> {
                    Bundle bundle = createBundleForSettings();
                    bundle.putBoolean("com.torvilor.android.AUTOMATION_EXTERNAL", actionDeviceId != null);
                    bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardLightFragment.class));
                });

                items.add(itemTurnOnLight);

            }

            // Siren is exclusive when not optional and added here in order. When optional it
            // toggles on its own and is appended later after a separator.
            if (capabilities.hasSirenAction()) {
                itemSirenAlarm = new EntryItemCheck(getString(R.string.mode_wiz_label_sound_alarm), null);
                itemSirenAlarm.setClickable(true);
                itemSirenAlarm.setSelected(rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.sirenAlert));

                itemSirenAlarm.setEditable(itemSirenAlarm.isSelected());
                itemSirenAlarm.setEnabled(true);
                itemSirenAlarm.setTextColorIdOnSelected(null);
                itemSirenAlarm.setCustomLayout(true);
                itemSirenAlarm.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                if (!rule.isActionOptional(actionDeviceId, BaseRule.ActionProxyType.sirenAlert)) {
                    itemSirenAlarm.setCircleIcon(true);

                    mapOfConsumerItems.put(itemSirenAlarm, clickedItem -> {

                        if (clickedItem.isSelected()) {
                            setActionStateForItems(BaseRule.ActionProxyType.sirenAlert, actionDeviceId);
                        }
                        refresh();

                    });
                    items.add(itemSirenAlarm);
                } else {
                    mapOfConsumerItems.put(itemSirenAlarm, clickedItem -> {
                        rule.setActionEnabled(actionDeviceId, BaseRule.ActionProxyType.sirenAlert, clickedItem.isSelected());
                        refresh();
                    });
                }

                // Both siren variants share the siren settings screen, keyed by the action device
                // id.
                mapOfSettingsConsumerItems.put(itemSirenAlarm, clickedItem -> {
                    Bundle bundle = createBundleForSettings();
                    bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardSirenFragment.class));
                });

            }
        } else {
            // Without any possible action device, "do nothing" is forced on, all main-device
            // actions are cleared and a no-cameras message replaces the action rows.
            itemDoNothing.setSelected(true);
            setActionStateForItems(null, null);
            items.add(new SectionItem(getString(R.string.mode_wiz_label_no_cameras_available)));
        }

        // Chime rows exist only for external devices. An enabled play-track action with no track
        // mode first gets a default melody from setDefaultMelodyForChime.
        if (addChimeSoundActions) {
            if (rule.getChimePlayTrackMode(actionDeviceId) == null && rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.playTrack)) {
                setDefaultMelodyForChime(capabilities, actionDeviceId);
            }

            // Each of the three play-track rows is checked only when play-track is enabled and the
            // rule's track mode equals that row's mode. Choosing one enables play-track
            // exclusively and sets the default melody for its mode.
            if (capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.SoftSirenAction)) {
                EntryItemCheck itemPlayTrack = new EntryItemCheck(getString(R.string.dialog_siren_title_activate_siren), null);
                itemPlayTrack.setClickable(true);
                itemPlayTrack.setSelected(rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.playTrack)
                        && rule.getChimePlayTrackMode(actionDeviceId) == BaseRule.ChimePlayTrackMode.SIREN);
                itemPlayTrack.setEditable(itemPlayTrack.isSelected());
                itemPlayTrack.setEnabled(true);
                itemPlayTrack.setTextColorIdOnSelected(null);
                itemPlayTrack.setCircleIcon(true);
                itemPlayTrack.setCustomLayout(true);
                itemPlayTrack.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

                mapOfConsumerItems.put(itemPlayTrack, clickedItem -> {

                    if (clickedItem.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.playTrack, actionDeviceId);
                        setMelodyForChime(BaseRule.ChimePlayTrackMode.SIREN, DeviceCapabilities.AutomationAction.SoftSirenAction, actionDeviceId);
                    }
                    refresh();

                });

                mapOfSettingsConsumerItems.put(itemPlayTrack, clickedItem -> {
                    Bundle bundle = createBundleForSettings();
                    bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardMelodyFragment.class));
                });
                items.add(itemPlayTrack);
            }

            if (capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.HomePresenceAction)) {
                EntryItemCheck itemPlayTrack = new EntryItemCheck(getString(R.string.db_detection_settings_info_simulate_home_presence), null);
                itemPlayTrack.setClickable(true);
                itemPlayTrack.setSelected(rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.playTrack)
                        && rule.getChimePlayTrackMode(actionDeviceId) == BaseRule.ChimePlayTrackMode.HOME_PRESENCE);

                itemPlayTrack.setEditable(itemPlayTrack.isSelected());
                itemPlayTrack.setEnabled(true);
                itemPlayTrack.setTextColorIdOnSelected(null);
                itemPlayTrack.setCircleIcon(true);
                itemPlayTrack.setCustomLayout(true);
                itemPlayTrack.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

                mapOfConsumerItems.put(itemPlayTrack, clickedItem -> {

                    if (clickedItem.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.playTrack, actionDeviceId);
                        setMelodyForChime(BaseRule.ChimePlayTrackMode.HOME_PRESENCE, DeviceCapabilities.AutomationAction.HomePresenceAction, actionDeviceId);
                    }
                    refresh();

                });

                mapOfSettingsConsumerItems.put(itemPlayTrack, clickedItem -> {
                    Bundle bundle = createBundleForSettings();
                    bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardMelodyFragment.class));
                });
                items.add(itemPlayTrack);
            }

            if (capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.Melody)) {
                EntryItemCheck itemPlayTrack = new EntryItemCheck(getString(R.string.db_detection_settings_info_play_melody), null);
                itemPlayTrack.setClickable(true);
                itemPlayTrack.setSelected(rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.playTrack)
                        && rule.getChimePlayTrackMode(actionDeviceId) == BaseRule.ChimePlayTrackMode.MELODY);

                itemPlayTrack.setEditable(itemPlayTrack.isSelected());
                itemPlayTrack.setEnabled(true);
                itemPlayTrack.setTextColorIdOnSelected(null);
                itemPlayTrack.setCircleIcon(true);
                itemPlayTrack.setCustomLayout(true);
                itemPlayTrack.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

                mapOfConsumerItems.put(itemPlayTrack, clickedItem -> {

                    if (clickedItem.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.playTrack, actionDeviceId);
                        setMelodyForChime(BaseRule.ChimePlayTrackMode.MELODY, DeviceCapabilities.AutomationAction.Melody, actionDeviceId);
                    }
                    refresh();
                });

                mapOfSettingsConsumerItems.put(itemPlayTrack, clickedItem -> {
                    Bundle bundle = createBundleForSettings();
                    bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardMelodyFragment.class));
                });
                items.add(itemPlayTrack);
            }
        }

        // The optional siren goes last, after a thin grey separator, so it is visually apart from
        // the exclusive actions.
        if (rule.isActionOptional(actionDeviceId, BaseRule.ActionProxyType.sirenAlert) && itemSirenAlarm != null) {

            SeparatorItem optionalSirenSeparator = new SeparatorItem();
            optionalSirenSeparator.setHeightSeparator(OPTIONAL_SIREN_SEPARATOR_HEIGHT);
            optionalSirenSeparator.setSectionColor(getResourceColor(R.color.arlo_light_gray_section));

            items.add(optionalSirenSeparator);
            items.add(itemSirenAlarm);
        }

        // Adds the storage or upgrade note when recording is local-only or unavailable.
        DescriptionItem actionsDescriptionItem = createActionsDescriptionItem(actionDeviceId);
        if (actionsDescriptionItem != null) {
            items.add(actionsDescriptionItem);
        }

        return items;
    }

    /**
     * Picks the first supported mode in a fixed order: siren, then home presence, then melody; a
     * device with none of them is left unchanged.
     */
    private void setDefaultMelodyForChime(DeviceCapabilities capabilities, String actionDeviceId) {
        if (capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.SoftSirenAction)) {
            setMelodyForChime(BaseRule.ChimePlayTrackMode.SIREN, DeviceCapabilities.AutomationAction.SoftSirenAction, actionDeviceId);
        } else if (capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.HomePresenceAction)) {
            setMelodyForChime(BaseRule.ChimePlayTrackMode.HOME_PRESENCE, DeviceCapabilities.AutomationAction.HomePresenceAction, actionDeviceId);
        } else if (capabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.Melody)) {
            setMelodyForChime(BaseRule.ChimePlayTrackMode.MELODY, DeviceCapabilities.AutomationAction.Melody, actionDeviceId);
        }
    }

    /**
     * The mode parameter hides the field of the same name within this method.
     */
    private void setMelodyForChime(@NonNull BaseRule.ChimePlayTrackMode mode, DeviceCapabilities.AutomationAction capability, String actionDeviceId) {
        MelodyInfo melody = ChimeSoundRepository.getInstance().getDefaultMelodyForMode(mode);
        // The action device must resolve for this id, and its automation action for the capability
        // is cast to ChimeAutomationAction.
        ChimeAutomationAction automationAction = (ChimeAutomationAction) rule.getActionDevice(actionDeviceId).getDeviceCapabilities().getAutomationAction(capability);

        // Without a default melody for the mode, nothing is written. Otherwise the track id is
        // set, and the duration is set to the action's default or removed when the action defines
        // none.
        if (melody != null) {
            rule.setChimePlayTrackId(actionDeviceId, melody.getTrackID());
            if (automationAction != null && automationAction.getDuration() != null) {
                rule.setChimePlayTrackDuration(actionDeviceId, automationAction.getDuration().getDefault());
            } else {
                rule.removeChimePlayTrackDuration(actionDeviceId);
            }
        }
    }

    private void refreshActionDeviceItems() {

        boolean bHasAction = rule.hasAutomation() ||
                                     !VuezoneModel.getFreeProvisionedCamerasForRuleAction(mode, rule).isEmpty();

        // When actions are possible and a trigger exists but no action device is set, one is
        // picked. Automation takes the first free device if any exist, and base stations take the
        // first free camera, which bHasAction guarantees here.
        if (bHasAction && (rule.getTriggerDeviceId() != null) && (rule.getActionDeviceId() == null)) {
            if (rule.hasAutomation()) {
                if (!VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, rule).isEmpty()) {
                    rule.setActionDeviceId(VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, rule).iterator().next().getDeviceId());
                }
            } else {
                rule.setActionDeviceId(VuezoneModel.getFreeProvisionedCamerasForRuleAction(mode, rule).iterator().next().getDeviceId());
            }
        }

        // Read after the automatic pick so the row shows the chosen device.
        ArloSmartDevice actionDevice = rule.getActionDevice();

        // Then header
        SectionItem header = new SectionItem(getResourceString(R.string.rule_label_action_title));
        header.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));

        // create array of item models
        itemsThen.clear();
        itemsThen.add(header);

        // create an Object for Adapter
        adapterThen = new EntryAdapter(getActivity(), itemsThen);
        adapterThen.setOnCheckClickedListener(this);
        adapterThen.setOnEditClickListener(this);

        // The main device block appears only when the rule has actions for the main device.
        if (rule.hasDeviceActions(null)) {
            actionItem = new EntryItem(null, null);
            actionItem.setTitleSpannable(getDeviceItemString(actionDevice));
            actionItem.setItemObject(actionDevice);
            // Base station rules show a chooser arrow only with more than one free device;
            // automation rules instead get a cross icon whose edit click removes the device's
            // actions.
            actionItem.setArrowVisible(
                    !rule.hasAutomation() && VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, rule).size() > 1);

            if (rule.hasAutomation()) {
                actionItem.setEditable(true);
                actionItem.setEditIconResourceId(R.drawable.cross);
            }

            if (actionDevice != null) {
                int deviceDrawableId = actionDevice.getDrawableId();
                if (deviceDrawableId != 0) {
                    actionItem.setDrawable(
                            ContextCompat.getDrawable(AppSingleton.getInstance().getApplicationContext(), deviceDrawableId));
                }
            }

            itemsThen.add(actionItem);

            // Action rows need capabilities; without them only the device row and separator are
            // shown.
            if (actionDevice != null && actionDevice.getDeviceCapabilities() != null) {

                itemsThen.addAll(itemsThen.size(), createActionItems(false, actionDevice.getDeviceCapabilities(), null));

                if (isAnalyticsEnabled) {
                    String recordingRequirementDescription = getResourceString(R.string.arlo_smart_rule_summary_label_requires_video_recording_to_work);
                    itemsThen.add(new DescriptionItem(recordingRequirementDescription));
                }
            }

            SeparatorItem actionGroupSeparator = new SeparatorItem();
            actionGroupSeparator.setHeightSeparator(ACTION_GROUP_SEPARATOR_HEIGHT);
            actionGroupSeparator.setSectionColor(getResourceColor(R.color.arlo_light_gray_section));
            itemsThen.add(actionGroupSeparator);
        }

        // New adapter each time, bound to the refilled itemsThen.
        listviewThen.setAdapter(adapterThen);

    }

    /**
     * Enforces one exclusive action per device. Siren is cleared only if it is the enabled main
     * action, so an optional siren survives. Snapshot, video, light and play-track are cleared,
     * then the chosen type is enabled. For example, with video on, choosing lightOn leaves only
     * light on; null leaves all off.
     */
    private void setActionStateForItems(@Nullable BaseRule.ActionProxyType actionProxyType, @Nullable String actionDeviceId) {

        if (rule.getEnabledMainAction(actionDeviceId) == BaseRule.ActionProxyType.sirenAlert) {
            rule.setActionEnabled(actionDeviceId, BaseRule.ActionProxyType.sirenAlert, false);
        }

        rule.setActionEnabled(actionDeviceId, BaseRule.ActionProxyType.recordSnapshot, false);
        rule.setActionEnabled(actionDeviceId, BaseRule.ActionProxyType.recordVideo, false);
        rule.setActionEnabled(actionDeviceId, BaseRule.ActionProxyType.lightOn, false);
        rule.setActionEnabled(actionDeviceId, BaseRule.ActionProxyType.playTrack, false);

        if (actionProxyType != null) {
            rule.setActionEnabled(actionDeviceId, actionProxyType, true);
        }
    }

    @NonNull
    private EntryItemCheck createDoNothingItem() {
        // Circle icon marks it as part of the exclusive action group.
        EntryItemCheck itemDoNothing = new EntryItemCheck(getString(R.string.mode_wiz_label_do_nothing), null);
        itemDoNothing.setClickable(true);

        itemDoNothing.setEnabled(true);

        itemDoNothing.setTextColorIdOnSelected(null);
        itemDoNothing.setCircleIcon(true);
        itemDoNothing.setCustomLayout(true);
        itemDoNothing.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return itemDoNothing;
    }

    private EntryItemCheck createRecordVideoItem() {
        EntryItemCheck itemRecordVideo = new EntryItemCheck(getString(R.string.rule_label_action_record_video), null);
        itemRecordVideo.setClickable(true);

        itemRecordVideo.setEnabled(true);

        itemRecordVideo.setTextColorIdOnSelected(null);
        itemRecordVideo.setCircleIcon(true);
        itemRecordVideo.setCustomLayout(true);
        itemRecordVideo.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return itemRecordVideo;
    }

    private EntryItemCheck createSnapshotItem() {
        EntryItemCheck itemSnapshot;
        itemSnapshot = new EntryItemCheck(getString(R.string.rule_label_action_take_snapshot), null);

        itemSnapshot.setTextColorIdOnSelected(null);
        itemSnapshot.setClickable(true);

        itemSnapshot.setEnabled(true);

        itemSnapshot.setCircleIcon(true);
        itemSnapshot.setCustomLayout(true);
        itemSnapshot.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return itemSnapshot;
    }

    private EntryItem createTriggerDeviceItem() {
        // Title is the quoted device name or the red select prompt from getDeviceItemString.
        EntryItem itemTrigger = new EntryItem(null, null);

        itemTrigger.setTitleSpannable(getDeviceItemString(rule.getTriggerDevice()));
        itemTrigger.setItemObject(rule.getTriggerDevice());
        // Base station rules show the arrow only when more than one free camera could be the
        // trigger.
        itemTrigger.setArrowVisible(
                !rule.hasAutomation() && VuezoneModel.getFreeProvisionedCamerasForRuleTrigger(mode, rule).size() > 1);

        if (rule.getTriggerDevice() != null) {
            int deviceDrawableId = rule.getTriggerDevice().getDrawableId();
            if (deviceDrawableId != 0) {
                itemTrigger.setDrawable(
                        ContextCompat.getDrawable(AppSingleton.getInstance().getApplicationContext(), deviceDrawableId));
            }
        }

        return itemTrigger;
    }

    private DescriptionItem createSmartNotificationDescription(String title, String triggerDeviceId) {
        DescriptionItem smartNotificationDescription = new DescriptionItem(title);
        // The link opens the settings activity on the camera's notification settings with a result
        // code, so returning triggers refresh() in onActivityResult.
        smartNotificationDescription
                .setClickableTitle(getResourceString(R.string.a5ed6f32e7a0a3f427948c6b3c9fef0c6), () -> {
                    Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                    intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS", true);

                    Bundle args = new Bundle(1);
                    args.putString("com.torvilor.android.CAMERA_ID", triggerDeviceId);
                    intent.putExtra("com.torvilor.android.EXTRA_FRAGMENT_BUNDLE", args);

                    startActivityForResult(intent, REFRESH_REQUEST_CODE);
                });
        smartNotificationDescription.setTitleActionColor(getResourceColor(R.color.arlo_dark_green));
        return smartNotificationDescription;
    }

    /**
     * Returns null when recording is available normally, so callers add nothing.
     */
    private DescriptionItem createActionsDescriptionItem(@Nullable String actionDeviceId) {
        DescriptionItem actionsDescription = null;
        RuleRecordAvailability ruleRecordAvailability = RuleRecordAvailability
                .calculate(actionDeviceId == null ? rule.getActionDevice() : rule.getActionDevice(actionDeviceId));
        // LOCAL_ONLY: explains that clips are stored locally with a learn-more link. The link
        // waits for DeviceSupport to initialise, opens the knowledge-base URL when one exists and
        // falls back to the settings activity otherwise. Load failures are ignored.
        if (ruleRecordAvailability == RuleRecordAvailability.LOCAL_ONLY) {
            actionsDescription = new DescriptionItem(
                    getResourceString(R.string.mode_rule_info_clips_will_be_stored_in_sd) + " " +
                            getResourceString(R.string.link_learn_more));

            actionsDescription.setClickableTitle(getResourceString(R.string.link_learn_more),
                    () -> DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                        @Override
                        public void run() {

                            Intent intent;
                            String gcsUrl = DeviceSupport.getInstance().getSmartKbArticle("SmartCloudStorage");
                            if (gcsUrl != null) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gcsUrl));
                            } else {
                                intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS", true);
                            }
                            startActivity(intent);
                        }

                        @Override
                        public void onLoadFailed(String errorMessage) {
                        }
                    }));

            actionsDescription.setTitleActionColor(getResourceColor(R.color.arlo_dark_green));
            actionsDescription.setSupportImageDrawableId(R.drawable.ic_devices_error);
            actionsDescription.setSupportImageColorFilter(Color.GRAY);

        } else if (ruleRecordAvailability == RuleRecordAvailability.UNAVAILABLE) {
            // UNAVAILABLE: an upgrade note whose link opens subscription settings.
            actionsDescription = new DescriptionItem(
                    getResourceString(R.string.smart_setup_info_upgrade_cloud_storage) + " " +
                            getResourceString(R.string.marketing_label_upgrade_now));

            actionsDescription
                    .setClickableTitle(getResourceString(R.string.marketing_label_upgrade_now), () -> {
                        Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                        intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                        startActivity(intent);
                    });

            actionsDescription.setTitleActionColor(getResourceColor(R.color.arlo_dark_green));
        }
        return actionsDescription;
    }

    private void refreshExternal() {

        // Only automation rules have an external section. It is shown when free devices remain to
        // add, or, with none free, only when the rule's external action already has entries. For
        // example, an automation rule with no free devices and an empty external map hides the
        // list.
        boolean bHasExternalAction = rule.hasAutomation() && ((VuezoneModel
                .getFreeProvisionedDevicesForRuleAction(mode, rule).isEmpty()) ?
                ((((ArloRule) rule).getAction(ArloAction.ActionType.external) != null) && (((ArloRule) rule)
                        .getAction(ArloAction.ActionType.external).getExternalActions() != null) &&
                         !((ArloRule) rule).getAction(ArloAction.ActionType.external)
                                 .getExternalActions().isEmpty())
                :
                true);

        if (bHasExternalAction) {
            ArloRule aRule = (ArloRule) this.rule;
            // create array of item models
            itemsExternal = new ArrayList<>();

            ArloAction externalAction = aRule.getAction(ArloAction.ActionType.external);
            if ((externalAction != null) && (externalAction.getExternalActions() != null) &&
                        !externalAction.getExternalActions().isEmpty()) {
                // One group per external device id; ids whose device no longer resolves are
                // skipped, and devices without capabilities add nothing.
                Iterator<String> iter = externalAction.getExternalActions().keySet().iterator();
                while (iter.hasNext()) {
                    String externaldeviceID = iter.next();
                    List<Item> items = new ArrayList<>();

                    ArloSmartDevice externalDevice = DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice(externaldeviceID);
                    if (externalDevice == null) {
                        continue;
                    }
                    DeviceCapabilities deviceCapabilities = externalDevice.getDeviceCapabilities();
                    if (deviceCapabilities != null) {
                        EntryItem itemAction = new EntryItem(null, null);
                        itemAction.setTitleSpannable(getDeviceItemString(externalDevice));
                        // The item object is the device id String, which onSettingEditClicked uses
                        // to recognise external rows; the "SIREN" type makes removal drop only the
                        // siren action.
                        itemAction.setItemObject(externaldeviceID);
                        itemAction.setItemType(deviceCapabilities.hasResourceType(DeviceCapabilities.ResourceType.Siren) ? "SIREN" : "");
                        // Siren devices borrow the parent's icon when the parent has one.
                        if (externalDevice instanceof SirenInfo) {
                            if ((externalDevice.getParent() != null) && (externalDevice.getParent().getDrawableId() != 0)) {
                                itemAction.setDrawableId(externalDevice.getParent().getDrawableId());
                            } else {
                                itemAction.setDrawableId(externalDevice.getDrawableId());
                            }
                        } else {
                            itemAction.setDrawableId(externalDevice.getDrawableId());
                        }

                        itemAction.setEditable(true);
                        itemAction.setEditIconResourceId(R.drawable.cross);

                        items.add(itemAction);
                        items.addAll(items.size(), createActionItems(true, deviceCapabilities, externaldeviceID));

                        SeparatorItem actionGroupSeparator = new SeparatorItem();
                        actionGroupSeparator.setHeightSeparator(ACTION_GROUP_SEPARATOR_HEIGHT);
                        actionGroupSeparator.setSectionColor(getResourceColor(R.color.arlo_light_gray_section));
                        items.add(actionGroupSeparator);
                    }
                    itemsExternal.addAll(items);
                }
            }

            // The add-event row appears only while free devices remain to add.
            itemNewExternalAction = new EntryItem(getResourceString(R.string.mode_wiz_label_add_event), null);
            itemNewExternalAction.setDrawableId(R.drawable.ic_action_new);
            if (!VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, rule).isEmpty()) {
                itemsExternal.add(new SeparatorItem());
                itemsExternal.add(itemNewExternalAction);
            }
            // create an Object for Adapter
            adapterExternal = new EntryAdapter(getActivity(), itemsExternal);
            adapterExternal.setOnCheckClickedListener(this);
            adapterExternal.setOnEditClickListener(this);

            listviewExternal.setAdapter(adapterExternal);
            listviewExternal.setOnItemClickListener(this);
        } else {
            // Hidden when there is nothing to show or add.
            listviewExternal.setVisibility(View.GONE);
        }

    }

    /**
     * Ready means at least one trigger and at least one action or alert.
     */
    private boolean isRuleReady() {
        return isAnyActionEnabled() && isTriggerEnabled();
    }

    private boolean isAnyActionEnabled() {
        // Reads the alert switches, so refreshAlertItems must have run first.
        boolean isEnabledMainActions = itemSwitchPushNotifications.isSelected() || itemSwitchEmailAlerts.isSelected();
        boolean isEnabledDeviceActions = rule.hasEnabledDeviceActions();
        return isEnabledMainActions || isEnabledDeviceActions;
    }

    private boolean isTriggerEnabled() {
        // A trigger device with audio or motion enabled counts, and so does camera audio detection
        // being enabled on the trigger device, even when both checkboxes are off.
        return ((rule.getTriggerDevice() != null)
                && (rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio) || rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion)))
                || ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(rule.getTriggerDevice());
    }

    private Spannable getDeviceItemString(@Nullable ArloSmartDevice device) {
        Spannable spannable;
        if (device != null) {
            // A chosen device shows its quoted name in green; no device shows the select-camera
            // prompt in red.
            spannable = new SpannableString("\"" + device.getDeviceName() + "\"");
            spannable.setSpan(new ForegroundColorSpan(getResourceColor(R.color.arlo_green)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable = new SpannableString(getResourceString(R.string.rule_label_select_camera));
            spannable.setSpan(new ForegroundColorSpan(getResourceColor(R.color.ng_warm_red)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

        // Only EntryItem rows react. Trigger and action rows open the chooser, the add-event row
        // opens the external device chooser, and check rows flip their state, dispatch through
        // onCheckClick and then redraw.
        Item item = (Item) parent.getItemAtPosition(position);

        if ((item != null) && (item instanceof EntryItem)) {

            Log.d(TAG_LOG, "Item clicked " + ((EntryItem) item).getTitle());

            if (item.equals(triggerItem)) {

                openCameraChoiceScreen(false);

            } else if (item.equals(actionItem)) {

                openCameraChoiceScreen(true);

            } else if (item == itemNewExternalAction) {
                // The external chooser gets the location and an external flag; the rule and mode
                // travel through the temp slots.
                Bundle bundle = new Bundle();
                bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) location).getLocationInfo().getLocationId());
                bundle.putBoolean("com.torvilor.android.AUTOMATION_EXTERNAL", true);
                AppSingleton.getInstance().setTempRule(rule);
                AppSingleton.getInstance().setTempMode(mode);

                startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardActionDeviceFragment.class));

            } else if (item instanceof EntryItemCheck) {
                EntryItemCheck entryItemCheck = (EntryItemCheck) item;
                // The state is flipped before dispatch because handlers read the new selected
                // state from the row.
                entryItemCheck.setSelected(!entryItemCheck.isSelected());
                onCheckClick(entryItemCheck);
                ((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged();
            }

        }
    }

    /**
     * Opens list of cameras to choose trigger device/action device
     *
     * @param isAction the is action
     */
    void openCameraChoiceScreen(boolean isAction) {
        // The chooser opens unless a device is already set and either the rule is automation-based
        // or fewer than two free devices exist. For example, a base station rule with three free
        // cameras opens it, and an automation rule with a trigger set does not.
        if ((isAction && !((rule.hasAutomation() || VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, rule).size() < 2) && (rule.getActionDevice() != null))) ||
                    (!isAction && !(((rule.hasAutomation() || VuezoneModel.getFreeProvisionedDevicesForRuleTrigger(mode, rule).size() < 2) && (rule.getTriggerDevice() != null))))) {

            Bundle bundle = new Bundle();

            if (location instanceof BaseStation) {
                bundle.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
            } else {
                bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) location).getLocationInfo().getLocationId());
            }

            SupportFragmentKlassBundle deviceChoiceFragment = isAction ?
                    new SupportFragmentKlassBundle(bundle, ModeWizardActionDeviceFragment.class) :
                    new SupportFragmentKlassBundle(bundle, ModeWizardTriggerDeviceFragment.class);

            AppSingleton.getInstance().setTempRule(rule);
            AppSingleton.getInstance().setTempMode(mode);
            startNextFragment(deviceChoiceFragment);
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck entryItemCheck) {

        // A registered row handler takes over fully and returns, since its refresh() rebuilds the
        // rows; only unregistered rows (the alert switches) reach the code below.
        ICheckClickedListener checkListener = mapOfConsumerItems.get(entryItemCheck);
        if (checkListener != null) {
            checkListener.onCheckClick(entryItemCheck);
            return;
        }

        if (entryItemCheck == itemSwitchEmailAlerts) {
            AppSingleton.getInstance().sendEventGA("Rule", "EmailAlerts", mode != null ? mode.getModeId()
                    : null);
            rule.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, entryItemCheck.isSelected());

            // Enabling email with no recipients seeds the user's own address and updates the count
            // in the title.
            if (entryItemCheck.isSelected() && (rule.getTempEmails().size() == 0)) {
                rule.getTempEmails().add(VuezoneModel.getUserEmail());

                itemSwitchEmailAlerts.setTitle(getResourceString(R.string.mode_rule_activity_email_alerts)
                        + " (" + rule.getTempEmails().size() + ")");

            }

            showDisableNotificationConfirmationDialogIfNeeded(entryItemCheck);

        }

        // Every unregistered row except push notifications gets an edit icon while checked.
        if (entryItemCheck != itemSwitchPushNotifications) {
            entryItemCheck.setEditable(entryItemCheck.isSelected());
        }

        if (entryItemCheck == itemSwitchPushNotifications) {
            AppSingleton.getInstance().sendEventGA("Rule", "PushNotifications", mode != null ? mode.getModeId()
                    : null);
            rule.setActionEnabled(null, BaseRule.ActionProxyType.pushNotification, entryItemCheck.isSelected());

            showDisableNotificationConfirmationDialogIfNeeded(entryItemCheck);
        }

        // Save availability is recomputed after every check change.
        boolean enableCommand = isRuleReady();
        bar.setRightEnabled(enableCommand);
    }

    @Override
    public void onSettingEditClicked(EntryItem entryItem) {

        if (entryItem instanceof EntryItemCheck) {
            // A mapped edit handler runs first, then the checks below still run for the same row.
            ICheckClickedListener editListener = mapOfSettingsConsumerItems.get(entryItem);
            if (editListener != null) {
                editListener.onCheckClick((EntryItemCheck) entryItem);
            }
        }

        SupportFragmentKlassBundle nextFragment = null;

        // Email edit opens the recipients screen outside wizard mode, with the rule and mode in
        // the temp slots.
        if (entryItem == itemSwitchEmailAlerts) {

            AppSingleton.getInstance().sendEventGA("Rule", "EmailAlertsEdit", mode != null ? mode.getModeId()
                    : null);

            Log.d(TAG_LOG, "Item POST clicked " + entryItem.getTitle());

            Bundle bundle = new Bundle();

            if (location instanceof BaseStation) {
                bundle.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
            } else {
                bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) location).getLocationInfo().getLocationId());
            }

            bundle.putBoolean("com.torvilor.android.MODE_WIZARD", false);

            AppSingleton.getInstance().setTempRule(rule);
            AppSingleton.getInstance().setTempMode(mode);
            nextFragment = new SupportFragmentKlassBundle(bundle, ModeWizardEmailsFragment.class);

        } else if (entryItem == actionItem) {

            ArloSmartDevice actionDevice = rule.getActionDevice();
            // The cross on the main action row asks for confirmation, then removes all actions of
            // the main action device and rebuilds.
            new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null, getString(R.string.arlo_smart_rule_summary_dialog_confirm_action_removal, actionDevice.getDeviceName()), (dialog, which) -> {
                ((ArloRule) rule).removeDeviceActions(rule.getActionDeviceId());
                refresh();
            }, null);

        } else if (entryItem.getItemObject() != null && entryItem.getItemObject() instanceof String) {
            // External rows carry their device id; the dialog falls back to the id when the device
            // cannot be resolved.
            String actionDeviceId = (String) entryItem.getItemObject();
            ArloSmartDevice actionDevice = rule.getActionDevice(actionDeviceId);

            Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
            Object[] deviceNameArgs = new Object[]{
                    (actionDevice != null ? actionDevice.getDeviceName() : actionDeviceId)
            };
            alert.show(null, getString(R.string.arlo_smart_rule_summary_dialog_confirm_action_removal, deviceNameArgs), (dialog, which) -> {

                // SIREN-typed rows remove only the siren action; other rows remove all actions of
                // that device.
                if (entryItem.getItemType().equalsIgnoreCase("SIREN")) {
                    ((ArloRule) rule).removeDeviceSirenAction((String) entryItem.getItemObject());
                } else {
                    ((ArloRule) rule).removeDeviceActions((String) entryItem.getItemObject());
                }
                refresh();
            }, null);
        }

        if (nextFragment != null) {
            startNextFragment(nextFragment);
        }

    }

    @NonNull
    private Bundle createBundleForSettings() {
        // Shared arguments for the settings sub-screens: location, rule key and mode id, wizard
        // off, plus the rule and mode in the temp slots.
        Bundle bundle = new Bundle();

        if (location instanceof BaseStation) {
            bundle.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
        } else {
            bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) location).getLocationInfo().getLocationId());
        }

        bundle.putString("com.torvilor.android.MODE_RULE_NAME", id);
        bundle.putString("com.torvilor.android.MODE_ID", modeId);
        bundle.putBoolean("com.torvilor.android.MODE_WIZARD", false);
        AppSingleton.getInstance().setTempRule(rule);
        AppSingleton.getInstance().setTempMode(mode);
        return bundle;
    }

    private void showDisableNotificationConfirmationDialogIfNeeded(final EntryItemCheck itemCheck) {
        // Asks only when the main siren action is enabled and this alert is being turned off.
        // Confirming keeps it off in the rule, cancelling re-checks it and re-enables it; both
        // redraw the alert list.
        if (rule.getActionEnabled(null, BaseRule.ActionProxyType.sirenAlert) && !itemCheck.isSelected()) {
            Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
            alert.show(getResourceString(R.string.mode_wiz_prompt_confirm_disable_notification_method),
                    getResourceString(R.string.mode_wiz_alarm_is_loud_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            itemCheck.setSelected(false);
                            adapterPost.notifyDataSetChanged();
                            if (itemCheck == itemSwitchPushNotifications) {
                                rule.setActionEnabled(null, BaseRule.ActionProxyType.pushNotification, false);
                            } else if (itemCheck == itemSwitchEmailAlerts) {
                                rule.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, false);
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            itemCheck.setSelected(true);
                            adapterPost.notifyDataSetChanged();
                            if (itemCheck == itemSwitchPushNotifications) {
                                rule.setActionEnabled(null, BaseRule.ActionProxyType.pushNotification, true);
                            } else if (itemCheck == itemSwitchEmailAlerts) {
                                rule.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, true);
                            }
                        }
                    });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the screen as started so async callbacks report errors again.
        isStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here async callbacks suppress UI error reporting and follow-up mode requests.
        isStopped = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the smart-notification settings screen uses this code; returning from it rebuilds
        // all lists.
        if (requestCode == REFRESH_REQUEST_CODE) {
            refresh();
        }
    }

    @Override
    public boolean shouldKeepWizardOnReturn() {
        // Always true for this screen.
        return true;
    }
}
