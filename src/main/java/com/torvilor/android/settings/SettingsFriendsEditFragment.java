/*
 * Screen for adding a new shared-access user or editing an existing one. It shows name and email
 * rows, a checklist of devices the account can configure, an admin switch and, when the feature is
 * offered, an emergency-access switch. onCreateView picks add or edit mode from the arguments,
 * builds a working Friend and fills both lists through setItems. Row edits and taps go through
 * refreshSendButtons and updateSwitchAvailability, which keep the send and save controls and the
 * emergency switch consistent. setFriend and deleteFriend post the Friend through
 * HttpApi.manageFriend and, on success, update the friend library and go back, with
 * manageFriendTask allowing one request at a time.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Friend;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.ValidationUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.AlertDialogEditTextVerified;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for header commands, button clicks, switch rows and check rows, so
 * every UI event ends in the shared refresh methods below.
 */
public class SettingsFriendsEditFragment extends SettingsBaseFragment implements ISwitchClicked, View.OnClickListener, ICheckClickedListener {

	public static final String TAG = "SettingsFriendsEditFragment";

    /**
     * Personal-info rows, added by setItems in the fixed order first name, last name, email;
     * setFriend, refreshSendButtons and the edit dialog read them back by indexes 0, 1 and 2.
     */
    ArrayList<Item> itemsUser = new ArrayList<Item>();
    /**
     * Access rows: a section header, one check per eligible device, a separator, the admin switch
     * with its help text and, optionally, the emergency switch with its help text.
     */
    ArrayList<Item> itemsCams = new ArrayList<Item>();

    EntryAdapter adapterUser;
    EntryAdapter adapterCams;

    ListView listviewUser = null;
    ListView listviewCams = null;

    /**
     * True only when the fragment received no arguments; then a blank Friend is used and the send
     * button issues an add request.
     */
    private boolean addingFriend;
    /**
     * Working Friend that the UI edits; in edit mode it comes from createCopy on the library
     * entry, and it is written into the library only after a successful request.
     */
    private Friend mFriend;
    /**
     * Holds only the device checks, without header, separator or switch rows, so selection queries
     * need no row-type filtering.
     */
    private ArrayList<EntryItemCheck> listDeviceChecks = new ArrayList<EntryItemCheck>();

    private EntryItemSwitch adminUserCheck;
    /**
     * Null unless the emergency feature is available for friends; every reader checks for null
     * before use.
     */
    private EntryItemSwitch mCheckE911;

    private Button btnResendInvite;
    private Button btnDeleteFriend;

    @Override
    public void setupHeader(View view) {
        // Narrows to the header bar inside the layout; a layout without it gets no header setup.
        view = view.findViewById(R.id.settings_bar_fragment_friends_edit);
        if (view == null){
            return;
        }

        // Left is cancel, middle is the title and right is save; in add mode the right slot is
        // null, so sending happens only through the invite button.
        String[] titles = new String[]{getCancelString(), getResourceString(addingFriend ? R.string.edit_friends_label_add_friend : R.string.title_edit), addingFriend ? null : getSaveString()};

        bar.setup(view, titles, null, this);
        // Initial state only: the right command is enabled when at least one provisioned, synced
        // camera is counted, and refreshSendButtons later overrides it with its own field check.
        bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, (VuezoneModel.getProvisionedAndSyncCamerasCountWithoutFriends() > 0));
    }

    @Override
    public void onTextCmdClick(String actionName) {
        // Commands arrive as their display text, so matching compares against the same strings
        // used to build the titles.
        if (actionName.equals(getCancelString())){
            AppSingleton.getInstance().sendEventGA("Settings_Friends_Friend", "Cancel", null);

            onBack();
        } else if (actionName.equals(getSaveString())){
            AppSingleton.getInstance().sendEventGA("Settings_Friends_Friend", "Save", null);

            // Save only exists in edit mode, so addingFriend is false here and the request is an
            // edit that keeps the friend's current status.
            setFriend(addingFriend);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("Settings_Friends_Friend");

        Bundle arguments = getArguments();
        // No arguments means add mode; in edit mode the arguments must carry the friend's email
        // under the "email" key.
        if (arguments == null)
            addingFriend = true;

        setupHeader(view);

        btnResendInvite = (Button) view.findViewById(R.id.btn_resend_friend_invite);
        btnDeleteFriend = (Button) view.findViewById(R.id.btn_delete_friend);

        if (!addingFriend) {
            mFriend = AppSingleton.getInstance().getFriendLibrary().getFriendByEmail(arguments.getString("email")).createCopy();

            btnDeleteFriend.setOnClickListener(this);

            // An accepted friend has no invite to resend, so the button is hidden; otherwise it
            // re-sends the invite through setFriend.
            if (mFriend.getStatus() == Friend.Status.ACCEPTED) {
                btnResendInvite.setVisibility(View.GONE);
            } else {
                btnResendInvite.setOnClickListener(this);
                btnResendInvite.setEnabled(VuezoneModel.getProvisionedAndSyncCamerasCountWithoutFriends() > 0);
            }
        }
        else {
            mFriend = new Friend();

            btnResendInvite.setOnClickListener(this);
            btnResendInvite.setEnabled(VuezoneModel.getProvisionedAndSyncCamerasCountWithoutFriends() > 0);
            // In add mode the same button becomes the send-invite button, and delete is hidden
            // because there is nobody stored to remove.
            btnResendInvite.setText(getResourceString(R.string.edit_friends_activity_send_invite));

            btnDeleteFriend.setVisibility(View.GONE);
        }

        listviewUser = (ListView) view.findViewById(R.id.listView1_settings_friends_edit);
        listviewCams = (ListView) view.findViewById(R.id.listView2_settings_friends_edit);

        // Must run before the adapters are created and before refreshSendButtons, which reads
        // itemsUser by index.
        setItems();

        adapterUser = new EntryAdapter(getActivity(), itemsUser);
        listviewUser.setAdapter(adapterUser);
        EntryGroup userItemsGroup = new EntryGroup(0, adapterUser);
        adapterUser.addEntryGroup(userItemsGroup);

        listviewUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position both reads the row and indexes UserPropertyType.values(), so
                // the enum's first three constants must line up with first name, last name and
                // email.
                showInputAlert(((EntryItem) itemsUser.get(position)).getTitle(), ((EntryItem) itemsUser.get(position)).getSubtitle(), position, VuezoneModel.UserPropertyType.values()[position]);
            }
        });

        adapterCams = new EntryAdapter(getActivity(), itemsCams);
        adapterCams.setOnSwitchClickedListener(this);
        adapterCams.setOnCheckClickedListener(this);

        listviewCams.setAdapter(adapterCams);

        listviewCams.setOnItemClickListener((parent, view1, position, id) -> {
            final Item item = itemsCams.get(position);
            // Only check rows toggle; taps on headers, separators, descriptions and switch rows
            // are ignored here.
            if (item.isCheck()) {
                EntryItemCheck itemCheck = (EntryItemCheck) item;
                itemCheck.setSelected(!itemCheck.isSelected);

                // A changed device selection can change whether the emergency switch is allowed
                // and whether sending is possible, so both are re-evaluated before redrawing.
                updateSwitchAvailability();
                refreshSendButtons();
                adapterCams.notifyDataSetChanged();
            }
        });

        refreshSendButtons();
        updateSwitchAvailability();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (manageFriendTask != null) {
            // Cancels any pending request when the screen pauses and clears the field, so the
            // guards in setFriend and deleteFriend do not block a later request.
            manageFriendTask.cancel(true);
            manageFriendTask = null;
        }
    }

    private void setItems(){
        EntryItem itemFirstName = new EntryItem(getResourceString(R.string.personal_info_label_first_name), mFriend.getFirstName());
        itemsUser.add(itemFirstName);
        EntryItem itemLastName = new EntryItem(getResourceString(R.string.personal_info_label_last_name), mFriend.getLastName());
        itemsUser.add(itemLastName);
        EntryItem itemEmail = new EntryItem(getResourceString(R.string.edit_friends_label_email), mFriend.getEmail());
        // The email subtitle is flagged sensitive, matching the edit dialog, which marks its email
        // text box the same way.
        itemEmail.setSubtitleSensitive(true);
        itemsUser.add(itemEmail);

        // The email is the key for the library lookup and for removal, so it cannot be changed
        // once the friend exists.
        if (!addingFriend)
            itemEmail.setEnabled(false);

        itemsCams.add(new SectionItem(getResourceString(R.string.edit_friends_label_camera_access)));

        listDeviceChecks.clear();
        // Keeps provisioned devices the user can configure: cameras, lights, chimes, doorbells,
        // and sirens whose parent reports a Siren resource type, excluding one siren model id.
        DeviceUtils.getInstance().getDeviceStream()
                .filter(d -> d.getPermissions().canConfig() && d.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                        (d instanceof CameraInfo || (d instanceof SirenInfo && !"VMC5040".equalsIgnoreCase(d.getModelId()) && d.getParent() != null && d.getParent().getDeviceCapabilities() != null && d.getParent().getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Siren))
                                || d instanceof LightInfo || d instanceof ChimeInfo || d instanceof DoorbellInfo)
                )
                .forEach(device -> {
                    EntryItemCheck check = new EntryItemCheck(device.getDeviceName(), null);
                    check.setItemObject(device);
                    check.setClickable(true);
                    // Preselects devices whose unique id is already in the friend's set, so edit
                    // mode opens with the current access shown.
                    check.setSelected(mFriend.getUniqueIds().contains(device.getUniqueId()));
                    // A siren shows its parent's icon as the main drawable and its own as a side
                    // icon; every other device shows only its own icon.
                    if (device instanceof SirenInfo){
                        if (device.getParent() != null){
                            check.setDrawableId((device.getParent().getDrawableId()));
                        }
                        check.setSideDrawableId((device.getDrawableId()));
                    } else {
                        check.setDrawableId((device.getDrawableId()));
                    }
                    listDeviceChecks.add(check);
                    itemsCams.add(check);
                });

        itemsCams.add(new SeparatorItem());

        adminUserCheck = new EntryItemSwitch(getResourceString(R.string.edit_friends_label_camera_adjust_settings), null);
        adminUserCheck.setClickable(true);
        adminUserCheck.setSwitchOn(mFriend.isAdminUser());
        itemsCams.add(adminUserCheck);
        itemsCams.add(new DescriptionItem(getString(R.string.edit_friends_label_camera_adjust_settings_help)));

        // The emergency switch and its help row exist only when the feature is available for
        // friends, leaving mCheckE911 null otherwise.
        if (Friend.Feature.e911.isAvailableForFriend()) {
            mCheckE911 = new EntryItemSwitch(getString(R.string.edit_friends_label_access_to_e911), null);
            mCheckE911.setSwitchOn(mFriend.hasFeature(Friend.Feature.e911));
            itemsCams.add(mCheckE911);
            itemsCams.add(new DescriptionItem(getString(R.string.edit_friends_info_give_emergency_access)));
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.title_edit, R.layout.settings_friend_edit, null, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnResendInvite.getId()) {
            // Add mode and any friend not yet accepted both count as pending, so setFriend forces
            // PENDING status and sends an add action.
            boolean pending = addingFriend || mFriend.getStatus() != Friend.Status.ACCEPTED;
            setFriend(pending);
        } else if (v.getId() == btnDeleteFriend.getId()) {
            AppSingleton.getInstance().sendEventGA("Settings_Friends_Friend",
                    "Delete", null);

            // Deletion runs only after the user confirms the dialog.
            new Alert(getContext(), Alert.ALERT_TYPE.CONFIRM).
                    show(null, getResourceString(R.string.confirm_remove_friend), (dialog, which) -> deleteFriend(), null);
        } else {
            Log.e(TAG, "Unknown command");
        }
    }

    private void updateSwitchAvailability() {
        if (mCheckE911 == null) {
            return;
        }

        // Emergency access needs admin rights plus at least one selected camera; for example,
        // admin on with only a light selected gives false, which disables the switch and turns it
        // off.
        boolean isSwitchOn =
            adminUserCheck != null &&
            (adminUserCheck.isSwitchOn() &&
                    Stream.of(listDeviceChecks)
                            .filter(d -> d.getItemObject() instanceof CameraInfo)
                            .anyMatch(EntryItemCheck::isSelected));

        mCheckE911.setEnabled(isSwitchOn);
        if (!isSwitchOn) {
            mCheckE911.setSwitchOn(false);
        }

        // Redraws the list so the changed enabled and on states show.
        adapterCams.notifyDataSetChanged();
    }

    @Override
    public void onSwitchClick(EntryItemSwitch itemClickedSwitch){
        Log.d(TAG, "onSwitchClicked - " + itemClickedSwitch.getTitle() + " - " + itemClickedSwitch.isSwitchOn());

        // A switch tap may change the admin state, which gates the emergency switch.
        updateSwitchAvailability();
    }

    /**
     * Manages HTTP request handler so it can be canceled
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> manageFriendTask;

    private void setFriend(boolean pending) {
        // Ignores the call while a request is running, so repeated taps send only once.
        if (manageFriendTask != null) {
            return;
        }
        // Copies the three text rows into the Friend by their fixed indexes.
        mFriend.setFirstName(((EntryItem) itemsUser.get(0)).getSubtitle());
        mFriend.setLastName(((EntryItem) itemsUser.get(1)).getSubtitle());
        mFriend.setEmail(((EntryItem) itemsUser.get(2)).getSubtitle());

        // Collects the unique ids of checked devices into a set; the friend stores ids, not device
        // objects.
        Set<String> uniqueIds =
                Stream.of(listDeviceChecks)
                        .filter(EntryItemCheck::isSelected)
                        .map(d -> (ArloSmartDevice)d.getItemObject())
                        .map(ArloSmartDevice::getUniqueId)  // We map because we only save the uniqueId of the devices
                        .collect(Collectors.toSet());
        mFriend.setUniqueIds(uniqueIds);

        // Only forces PENDING; an edit request leaves the stored status as it was.
        if (pending){
            mFriend.setStatus(Friend.Status.PENDING);
        }
        mFriend.setAdminUser(adminUserCheck.isSwitchOn());
        mFriend.setFeatureEnabled(Friend.Feature.e911, (mCheckE911 != null && mCheckE911.isSwitchOn()));

        // On a validation failure an alert is shown and nothing is sent, though the working Friend
        // already holds the edited values.
        if (checkInputData(mFriend)) {
            AppSingleton.getInstance().startWaitDialog(getActivity());

            // pending selects add, otherwise edit; the callback clears manageFriendTask first so
            // that a new request is allowed afterwards.
            manageFriendTask = HttpApi.getInstance().manageFriend(getContext(), formJSONObject(mFriend), pending ? HttpApi.FRIEND_ACTION.add : HttpApi.FRIEND_ACTION.edit, (success, responseCode, responseBodyStr) -> {
                manageFriendTask = null;

                // On success the library receives the working Friend and the screen closes;
                // stopWaitDialog runs after both outcomes.
                if (success) {
                    AppSingleton.getInstance().getFriendLibrary().setFriend(mFriend);
                    setModifiedFlag(true);
                    refreshSettingsItems();
                    onBack();
                }

                AppSingleton.getInstance().stopWaitDialog();
            });
        }
    }

    private void deleteFriend() {
        if (manageFriendTask != null) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            // Removal sends only the email, which is also the key used for the library update.
            obj.put("email", mFriend.getEmail());

            AppSingleton.getInstance().startWaitDialog(getActivity());

            manageFriendTask = HttpApi.getInstance().manageFriend(getContext(), obj, HttpApi.FRIEND_ACTION.remove, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int responseCode, String responseBodyStr) {
                    manageFriendTask = null;

                    if (success) {
                        AppSingleton.getInstance().getFriendLibrary().removeFriend(mFriend.getEmail());
                        refreshSettingsItems();
                        setModifiedFlag(true);
                        onBack();
                    } else {
                        Toast.makeText(getContext(), getResourceString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                }
            });
        }
        catch (JSONException e) {
            // A JSON error is only logged; the wait dialog has not been started yet and no request
            // is made.
            e.printStackTrace();
        }
    }

    private void showInputAlert(String title, String value, final int position, final VuezoneModel.UserPropertyType type) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final AlertDialogEditTextVerified textBox = new AlertDialogEditTextVerified(getActivity());
        textBox.setMaxLines(1);
        textBox.setSingleLine(true);
        textBox.requestFocus();

        String persAccTitle = "";

        // Each property type gets its own regular expression and dialog title; types other than
        // name and email fall back to a generic "enter new" title.
        if (type == VuezoneModel.UserPropertyType.FIRST_NAME || type == VuezoneModel.UserPropertyType.LAST_NAME){
            textBox.setRegExp(getResourceString(R.string.regexpr_first_or_last_name));

            persAccTitle = (type == VuezoneModel.UserPropertyType.FIRST_NAME) ?
                    getResourceString(R.string.edit_friends_label_new_first_name) : getResourceString(R.string.edit_friends_label_new_last_name);
        } else if (type == VuezoneModel.UserPropertyType.EMAIL) {
            textBox.setRegExp(getResourceString(R.string.regexpr_email));
            textBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            persAccTitle = getResourceString(R.string.edit_friends_label_new_email);
            AppseeUtils.markViewAsSensitive(textBox);
        } else {
            persAccTitle = getResourceString(R.string.edit_friends_label_enter_new) + " " + title.toLowerCase();
        }

        builder.setView(textBox);
        // The positive button gets a null listener here and a real one in onShow, so tapping OK
        // runs validation and closes the dialog only when dismiss is called.
        builder.setTitle(persAccTitle).setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setPositiveButton(getResourceString(android.R.string.ok), null);

        final AlertDialog dialog = builder.create();
        textBox.setDialog(dialog);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button exists only once the dialog is shown, which is why the listener is
                // attached in onShow.
                Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = textBox.getText().toString();
                        // Names must be non-blank and match the name expression; an email must
                        // match the email expression and must not belong to a friend already in
                        // the library.
                        if ((type == VuezoneModel.UserPropertyType.FIRST_NAME) && ((value.trim().isEmpty() || !ValidationUtils.isValidString(value, getResourceString(R.string.regexpr_first_or_last_name))))) {
                            Toast.makeText(getContext(), getResourceString(R.string.setup_netgear_sso_registration_error_invalid_first_name), Toast.LENGTH_LONG).show();
                        }
                        else if ((type == VuezoneModel.UserPropertyType.LAST_NAME) && ((value.trim().isEmpty() || !ValidationUtils.isValidString(value, getResourceString(R.string.regexpr_first_or_last_name))))) {
                            Toast.makeText(getContext(), getResourceString(R.string.setup_netgear_sso_registration_error_invalid_last_name), Toast.LENGTH_LONG).show();
                        }
                        else if ((type == VuezoneModel.UserPropertyType.EMAIL) && (!ValidationUtils.isValidString(value, getResourceString(R.string.regexpr_email)))) {
                            Toast.makeText(getContext(), getResourceString(R.string.error_validation_email), Toast.LENGTH_LONG).show();
                        }
                        else if ( (type == VuezoneModel.UserPropertyType.EMAIL) && (AppSingleton.getInstance().getFriendLibrary().getFriendByEmail(value) != null) ) {
                            Toast.makeText(getContext(), getResourceString(R.string.edit_friend_error_email_has_been_used), Toast.LENGTH_LONG).show();
                        }
                        else {
                            ((EntryItem) itemsUser.get(position)).setSubtitle(value);
                            // The accepted value goes into the row subtitle, which setFriend later
                            // copies into the Friend.
                            adapterUser.notifyDataSetChanged();
                            // New text may complete the required fields, so the send controls are
                            // re-evaluated before closing.
                            refreshSendButtons();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        // Asks for the soft keyboard to be visible as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
        VuezoneModel.setArloTheme(dialog);
        // The initial text is set after the dialog is shown and themed.
        textBox.setText(value);

        // The OK color reflects whether the starting value already matches the regular expression;
        // for example, an empty name in add mode starts gray.
        if (value != null && value.toString().length() > 0 && ValidationUtils.isValidString(value.toString(), textBox.getRegExp())){
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.arlo_green));
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.arlo_gray_inactive));
        }
    }

    /**
     * Builds the request body from the Friend: identity fields, admin flag, optional id, the
     * device map and, when any feature is available, the feature flags.
     */
    private JSONObject formJSONObject(Friend friend) {
        JSONObject params = new JSONObject();

        try {
            params.put("email", friend.getEmail());
            params.put("firstName", friend.getFirstName());
            params.put("lastName", friend.getLastName());
            params.put("adminUser", friend.isAdminUser());

            // The id is included only when present, so a new friend is sent without one.
            if (friend.getId() != null) {
                params.put("id", friend.getId());
            }

            JSONObject devices = new JSONObject();
            // Each stored unique id is resolved through getNonGatewayDeviceByUniqueId, and the
            // devices object maps that id to the device's name.
            Stream.of(friend.getUniqueIds())
                    .map(uid -> DeviceUtils.getInstance().getNonGatewayDeviceByUniqueId(uid))
                    .forEach(d -> {
                        try {
                            devices.put(d.getUniqueId(), d.getDeviceName());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

            params.put("devices", devices);


            // The features object is sent only when some feature is available for friends, and
            // then it lists every feature with its enabled flag.
            if (Stream.of(Friend.Feature.values()).anyMatch(Friend.Feature::isAvailableForFriend)) {
                JSONObject featuresObj = new JSONObject();
                for (Friend.Feature feature : Friend.Feature.values()) {
                    featuresObj.put(feature.name(), friend.hasFeature(feature));
                }

                params.put("features", featuresObj);
            }
        } catch (JSONException e) {
            // A JSON error is logged, and the partly built object is still returned.
            e.printStackTrace();
        }

        return params;
    }

    private boolean checkInputData(Friend friend) {
        String email = friend.getEmail();
        String firstName = friend.getFirstName();
        String lastName = friend.getLastName();

        // Null and empty strings are both treated as missing; all three fields are required.
        if (email == null || email.length() == 0 || firstName == null || firstName.length() == 0 || lastName == null || lastName.length() == 0) {
            new Alert(getContext(), Alert.ALERT_TYPE.ERROR).show(null, getResourceString(R.string.error_missing_generic_field));
            return false;
        }
        else if (friend.getUniqueIds().isEmpty()) {
            // At least one device must be selected; this check does not apply the camera-only rule
            // that refreshSendButtons uses when emergency access is on.
            new Alert(getContext(), Alert.ALERT_TYPE.ERROR).show(null, getResourceString(R.string.edit_friends_error_must_select_one_camera));
            return false;
        }
        // All is OK
        return true;
    }

    @Override
    public void onCheckClick(EntryItemCheck check) {
        // Chooses the analytics event label by whether the tapped row is in the access list or is
        // the admin switch.
        if (itemsCams != null && itemsCams.contains(check)) {
            AppSingleton.getInstance().sendEventGA("Settings_Friends_Friend", "Cameras", null);
        } else if (check.equals(adminUserCheck)) {
            AppSingleton.getInstance().sendEventGA("Settings_Friends_Friend", "AdminRights", null);
        }

        // A check change can affect both the send controls and the emergency switch.
        refreshSendButtons();
        updateSwitchAvailability();
    }

    private void refreshSendButtons(){
        String firstName = ((EntryItem) itemsUser.get(0)).getSubtitle();
        String lastName = ((EntryItem) itemsUser.get(1)).getSubtitle();
        String email = ((EntryItem) itemsUser.get(2)).getSubtitle();

        boolean enabled = false;
        boolean isE911Enabled = mCheckE911 != null && mCheckE911.isSwitchOn();

        // With emergency off, any selected device is enough; with it on, a camera must be
        // selected. For example, all fields filled, emergency on and only a light selected leaves
        // sending disabled.
        if (email != null &&  !email.isEmpty() && firstName != null &&
                !firstName.isEmpty() && lastName != null && !lastName.isEmpty() &&
                // Select at least one camera...checking devices checks OR camera checks for e911.
                ((!isE911Enabled && Stream.of(listDeviceChecks).anyMatch(EntryItemCheck::isSelected)) ||
                (isE911Enabled && Stream.of(listDeviceChecks)
                    .filter(d -> d.getItemObject() instanceof CameraInfo)
                    .anyMatch(EntryItemCheck::isSelected)))) {
            enabled = true;
        }

        // The invite button and the header's right command always share the same enabled state.
        btnResendInvite.setEnabled(enabled);
        bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, enabled);
    }
}
