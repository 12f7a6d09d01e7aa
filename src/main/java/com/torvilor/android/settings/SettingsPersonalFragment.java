/*
 * Shows and edits the signed-in user's profile settings as a ListView of rows built from
 * VuezoneModel: fingerprint status, password, email, an email-confirmation link or a marketing
 * opt-in switch, and first and last name. onCreateView calls refreshInfo, which asks
 * HttpApi.manageUserProfile for fresh data and calls setupInfo on success; when both names are
 * already cached it also calls setupInfo right away. setupInfo rebuilds the items list and a new
 * EntryAdapter each time. A row tap goes through onItemClick, which uses mapProperty (row title to
 * property type) to open the TouchID screen, the PasswordChangeDialog or the AlertDialog built by
 * showInputAlert. That dialog's OK button validates the fields and hands off to setNewEmail,
 * setNewPassword or setNewUserNames, which call HttpApi behind the shared wait dialog and update
 * rows through mapItem.
 */
package com.torvilor.android.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.account.UserAccountManager;
import com.torvilor.android.asyncbitmaps.Utils;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.AlertDialogEditTextVerified;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PasswordChangeDialog;
import com.torvilor.android.widget.PasswordChangeDialogCallback;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Implements ISwitchClicked for the marketing switch, OnItemClickListener for row taps, and
 * PasswordChangeDialogCallback so PasswordChangeDialog can hand back the passwords typed into it.
 */
public class SettingsPersonalFragment extends SettingsBaseFragment implements ISwitchClicked, AdapterView.OnItemClickListener, PasswordChangeDialogCallback {


    /**
     * Class.toString yields "class " followed by the fully qualified name, so that whole string is
     * the log tag.
     */
    public final static String TAG = SettingsPersonalFragment.class.toString();
    private EntryAdapter adapter;
    /**
     * Pending profile read started by refreshInfo; onPause cancels it and sets it to null, and
     * onResume only restarts a refresh when it is null.
     */
    private AsyncTask mRefreshTask;
    /**
     * Rebuilt from scratch by every setupInfo call; the adapter wraps this same list, so row
     * objects here are what the list view draws.
     */
    private ArrayList<Item> items = new ArrayList<>();
    private ListView itemsListView;
    /**
     * Keys are the displayed, localized row titles, so onItemClick can look a tapped row up by its
     * title; the confirm-email and marketing titles map to null on purpose.
     */
    private HashMap<String, VuezoneModel.UserPropertyType> mapProperty = new HashMap<>();
    /**
     * Lets callbacks and the names dialog find a row by property type, to read its current
     * subtitle or replace it after a change.
     */
    private HashMap<VuezoneModel.UserPropertyType, EntryItem> mapItem = new HashMap<>();
    /**
     * Only assigned when the email is unconfirmed; it is the link-styled row that opens the
     * send-confirmation dialog.
     */
    private EntryItem emailConfirmItem;
    /**
     * Non-null while a confirmation email request is pending; the Send button starts a new request
     * only when this is null, and the callback and onPause reset it.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> confirmUserEmailTask = null;
    /**
     * Created only when the email is confirmed and the service plan has an id; otherwise it stays
     * null and no switch row exists.
     */
    private EntryItemSwitch itemMarketingOptIn = null;
    /**
     * Indicator beside the retype label in the email/password dialog; showInputAlert creates a new
     * one for each such dialog, and for passwords its image flips between green check and red
     * cross.
     */
    private ImageView ivCheck;
    /**
     * Visible until setupInfo has filled the list; onResume reads it still being visible as a sign
     * the list was never populated.
     */
    private View progressBar;
    /**
     * Cleared before each showInputAlert and set on the first password OK tap, so repeated taps on
     * the same dialog send changePassword only once.
     */
    private boolean bPasswordSubmitted = false;
    /**
     * Kept so onPasswordChange can pass the dialog to setNewPassword, which dismisses it on
     * success.
     */
    private PasswordChangeDialog mPasswordChangeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the screen-view event once per fragment creation, not on every resume.
        AppSingleton.getInstance().sendViewGA("Settings_Profile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class supplies the root view; every id looked up below must exist inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.setupHeader(view);

        progressBar = view.findViewById(R.id.progressBar);

        // Must be found before refreshInfo, because setupInfo sets the adapter on this list view.
        itemsListView = (ListView)view.findViewById(R.id.listview_settings_personal);
        refreshInfo();
        return view;
    }

    private void refreshInfo(){
        // refresh info from cloud
        if((VuezoneModel.getUserFirstName() != null) && (VuezoneModel.getUserLastName() != null)) {
            setupInfo();
            // The read form passes false and no names, unlike setNewUserNames, which passes true
            // with both names.
            mRefreshTask = HttpApi.getInstance().manageUserProfile(false, null, null, getContext(), new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                    // Cleared before rebuilding so onResume sees no pending refresh.
                    mRefreshTask = null;
                    if (bSuccess) {
                        setupInfo();
                    }
                }
            });
        } else {
            // Nothing is shown until success here; on failure setupInfo is not called and the
            // progress bar stays visible.
            mRefreshTask = HttpApi.getInstance().manageUserProfile(false, null, null, getContext(), new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                    if (bSuccess) {
                        setupInfo();
                    }
                }
            });
        }

    }

    /**
     * FingerprintManager and getSystemService(Class) need API 23; the annotation only quiets lint,
     * and isFingerprintAPIAvailable is the run-time guard.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setupInfo() {

        // Clearing item arrays for repopulate functionality
        items.clear();

        // One separator instance is added for every gap. Resulting order: separator, [fingerprint,
        // separator], password, separator, email, [confirm or opt-in], separator, first name, last
        // name.
        SeparatorItem separator = new SeparatorItem();

        items.add(separator);

        String fingerPrintStatus;
        FingerprintManager fingerprintManager = null;

        // Three outcomes: enabled when hardware and permission exist and TouchID is on, disabled
        // when they exist but TouchID is off, and unavailable in every other case, including
        // devices without the API.
        if(VuezoneModel.isFingerprintAPIAvailable()){
            fingerprintManager
                    = getActivity().getSystemService(FingerprintManager.class);

            if (fingerpintManagerHasPermissionWithHardware(fingerprintManager) && VuezoneModel.isTouchIDEnabled()) {
                fingerPrintStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);

            } else if (fingerpintManagerHasPermissionWithHardware(fingerprintManager) && !VuezoneModel.isTouchIDEnabled()) {
                fingerPrintStatus = getResourceString(R.string.system_settings_device_settings_sd_status_disabled);
            } else {
                fingerPrintStatus = getResourceString(R.string.system_settings_sd_storage_label_card_status_unavailable);
            }
        }else{
            fingerPrintStatus = getResourceString(R.string.system_settings_sd_storage_label_card_status_unavailable);
        }

        // Always built, but only added to the list when fingerprints are enrolled.
        EntryItem fingerprintEntryItem = new EntryItem(getResourceString(R.string.system_settings_fingerprint_label_fingerprint), fingerPrintStatus);

        // Order matters: fingerprintManager is null when the API check fails, and the helper
        // returns false for null, so hasEnrolledFingerprints is only reached on a real manager.
        if(VuezoneModel.isFingerprintAPIAvailable() && fingerpintManagerHasPermissionWithHardware(fingerprintManager)
                && fingerprintManager.hasEnrolledFingerprints()){

            items.add(fingerprintEntryItem);
            items.add(separator);
        }

        // The subtitle is a row of stars from getStarsString, never the password itself.
        EntryItem passwordEntryItem = new EntryItem(getResourceString(R.string.login_label_password), this.getStarsString());
        items.add(passwordEntryItem);
        // Registering the row under its label is what lets onItemClick turn a tapped title back
        // into a property type.
        mapProperty.put(getResourceString(R.string.login_label_password), VuezoneModel.UserPropertyType.PASSWORD);
        mapItem.put(VuezoneModel.UserPropertyType.PASSWORD, passwordEntryItem);
        items.add(separator);

        EntryItem emailEntryItem = new EntryItem(getResourceString(R.string.login_label_username), VuezoneModel.getUserEmail());
        emailEntryItem.setSubtitleSensitive(true);
        items.add(emailEntryItem);
        mapProperty.put(getResourceString(R.string.login_label_username), VuezoneModel.UserPropertyType.EMAIL);
        mapItem.put(VuezoneModel.UserPropertyType.EMAIL, emailEntryItem);

        // Unconfirmed email adds the confirm link row; confirmed email with a plan id adds the
        // opt-in switch; a confirmed email without a plan id adds neither.
        if(!VuezoneModel.getEmailIsConfirmed()){
            emailConfirmItem = new EntryItem(getResourceString(R.string.status_confirm_email),"");
            emailConfirmItem.setCustomLayoutResource(R.layout.list_item_entry_link);
            emailConfirmItem.setCustomLayout(true);
            emailConfirmItem.setTitleMultiline(true);
            items.add(emailConfirmItem);
            // Mapped to null: onItemClick matches this title explicitly and showInputAlert then
            // takes its send-confirmation branch.
            mapProperty.put(getResourceString(R.string.status_confirm_email), null);
        }
        else if(VuezoneModel.getEmailIsConfirmed() &&
                    VuezoneModel.getCurrentServicePlan() != null &&
                    VuezoneModel.getCurrentServicePlan().getPlanId() != null) {
            // The switch starts with its spinner shown until the mail program value is known.
            itemMarketingOptIn = new EntryItemSwitch(getResourceString(R.string.setup_acct_info_keep_me_updated), null);
            itemMarketingOptIn.setTitleMultiline(true);
            itemMarketingOptIn.setShowProgressBar(true);
            mapProperty.put(getResourceString(R.string.setup_acct_info_keep_me_updated), null);
            items.add(itemMarketingOptIn);
            // A null mail program means it has not been fetched yet. On success the switch goes on
            // only when the value is 1; on failure it is shown off. Both paths call
            // adapter.notifyDataSetChanged, so adapter must already be set when the callback
            // fires.
            if (VuezoneModel.getMailProgram() == null) {
                HttpApi.getInstance().manageOneCloudUserProfile(false, false, getContext(), new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                        if (bSuccess) {
                            if (VuezoneModel.getMailProgram() == 1) {
                                itemMarketingOptIn.setSwitchOn(true);
                            } else {
                                itemMarketingOptIn.setSwitchOn(false);
                            }
                            itemMarketingOptIn.setShowProgressBar(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            itemMarketingOptIn.setShowProgressBar(false);
                            itemMarketingOptIn.setSwitchOn(false);
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }else{
                // A cached value needs no request: switch on for 1, off for anything else, spinner
                // hidden at once.
                if(VuezoneModel.getMailProgram()==1){
                    itemMarketingOptIn.setSwitchOn(true);
                }else{
                    itemMarketingOptIn.setSwitchOn(false);
                }
                itemMarketingOptIn.setShowProgressBar(false);
            }
        }


        items.add(separator);

        // The name rows' subtitles are later read by the OK handler to send the unchanged name
        // alongside the edited one.
        EntryItem firstNameEntryItem = new EntryItem(getResourceString(R.string.personal_info_label_first_name), VuezoneModel.getUserFirstName());
        items.add(firstNameEntryItem);
        mapProperty.put(getResourceString(R.string.personal_info_label_first_name), VuezoneModel.UserPropertyType.FIRST_NAME);
        mapItem.put(VuezoneModel.UserPropertyType.FIRST_NAME, firstNameEntryItem);

        EntryItem lastNameEntryItem = new EntryItem(getResourceString(R.string.personal_info_label_last_name), VuezoneModel.getUserLastName());
        items.add(lastNameEntryItem);
        mapProperty.put(getResourceString(R.string.personal_info_label_last_name), VuezoneModel.UserPropertyType.LAST_NAME);
        mapItem.put(VuezoneModel.UserPropertyType.LAST_NAME, lastNameEntryItem);

        // A new adapter over the same items list is created on every rebuild, and both listeners
        // are wired again.
        adapter = new EntryAdapter(getActivity(), items);
        adapter.setOnSwitchClickedListener(this);
        itemsListView.setAdapter(adapter);
        itemsListView.setOnItemClickListener(this);
        // Hiding the progress bar marks the list as populated for onResume's check.
        progressBar.setVisibility(View.GONE);
        itemsListView.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean fingerpintManagerHasPermissionWithHardware(FingerprintManager fingerprintManager){

        // True only when the manager is non-null, USE_FINGERPRINT is granted to the application
        // context, and hardware is detected; the null check short-circuits before either call.
        boolean bHasSensor = (
                (fingerprintManager != null)
                        &&
                        (ContextCompat.checkSelfPermission(AppSingleton.getInstance(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
                        &&
                        (fingerprintManager.isHardwareDetected())
        );

        return bHasSensor;

    }

    @Override
    public void onTextCmdClick(String strTextCmd) {

        // Header commands arrive as their label strings; the back label is compared with
        // getBackString.
        if (strTextCmd.equals(getBackString())) {
            onBack();
        }else if (strTextCmd.equals("Test")){
            try {
                Thread.sleep(1000, 0);
                Toast.makeText(getActivity(), "TEST", Toast.LENGTH_SHORT).show();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public SetupScreen getSetupScreen() {

        // Supplies the title string resource and the settings_personal layout; the remaining slots
        // are null.
        return new SetupScreen(null, null, null, R.string.account_settings_label_personal, R.layout.settings_personal, null, null);
    }

    @Override
    public void setupHeader(View view) {
        View barView = null;

        barView = view.findViewById(R.id.settings_bar_fragment_personal);

        // Without the header bar in the layout there is nothing to set up.
        if (barView == null) {
            return;
        }

        // Header labels: back on the left, the screen title, and no right command; taps come back
        // to onTextCmdClick through this.
        String[] arrHeaderTextCmd = new String[]{getBackString(), getResourceString(R.string.account_settings_label_personal), null};
        bar.setup(barView, arrHeaderTextCmd, null, this);
    }

    @Override
    public void onSwitchClick(EntryItemSwitch item) {

        // isUserAMonkey is true while the UI is being driven by the monkey test tool; switch taps
        // are ignored then.
        if(!ActivityManager.isUserAMonkey()) {

            // The item already holds the toggled state, which is sent as the new value; on failure
            // it is flipped back so the switch shows the previous value again.
            if (item.equals(itemMarketingOptIn)) {
                AppSingleton.getInstance().startWaitDialog(getActivity());
                // Uses the application context rather than the fragment's.
                HttpApi.getInstance().manageOneCloudUserProfile(true, itemMarketingOptIn.isSwitchOn(), AppSingleton.getInstance(), new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                        AppSingleton.getInstance().stopWaitDialog();
                        if (!bSuccess) {
                            itemMarketingOptIn.setSwitchOn(!itemMarketingOptIn.isSwitchOn());
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            // Redraws the list for any switch tap, whether or not a request was sent.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only when no refresh is pending and the spinner still shows, e.g. after onPause
        // cancelled a refresh before the list was filled.
        if (mRefreshTask == null && progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            refreshInfo();
        }
    }

    @Override
    public void onPause() {
        // cancel(true) also interrupts the running task; clearing the field lets onResume start a
        // new one.
        if(mRefreshTask != null){
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
        // The send-confirmation request is dropped on pause, and the wait dialog started for it is
        // closed here.
        if(confirmUserEmailTask != null){
            confirmUserEmailTask.cancel(true);
            confirmUserEmailTask = null;
            AppSingleton.getInstance().stopWaitDialog();
        }
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose type is not entryItem, such as separators, do nothing when tapped.
        if(items.get(position).getType() == ITEM_TYPE.entryItem){
            String strTitle = ((EntryItem)items.get(position)).getTitle();
            String strSubtitle = ((EntryItem)items.get(position)).getSubtitle();
            // Rows with a null title or subtitle are ignored; the confirm row's subtitle is an
            // empty string, so it still passes.
            if(strTitle != null && strSubtitle != null){
                VuezoneModel.UserPropertyType propertyType = null;
                // Rows are told apart by comparing localized strings. The fingerprint screen opens
                // only when the status is not unavailable.
                if(strTitle.contentEquals(getResourceString(R.string.system_settings_fingerprint_label_fingerprint)) && !strSubtitle.contentEquals(getResourceString(R.string.system_settings_sd_storage_label_card_status_unavailable))) {
                    startNextFragment(new SupportFragmentKlassBundle(null, SettingsTouchIDFragment.class));
                }else if(strTitle.contentEquals(getResourceString(R.string.login_label_password))) {
                    showPasswordChangeDialog();
                }else if((propertyType = mapProperty.get(strTitle)) != null || strTitle.contentEquals(getResourceString(R.string.status_confirm_email))){

                    if(strTitle.contentEquals(getResourceString(R.string.status_confirm_email))){
                        // Replacing the subtitle with the confirm title is how showInputAlert
                        // recognises this case, since it compares strInitialValue with the same
                        // string.
                        strSubtitle = getResourceString(R.string.status_confirm_email);
                    }
                    // Re-arms the single-submit guard for the new dialog.
                    bPasswordSubmitted = false;
                    showInputAlert(propertyType, strSubtitle);

                }
            }
        }
    }

    /**
     * Get string of "*" character of the specific length
     * @param length count of * characters
     * @return result string
     */
    public String getStarsString(int length){
        // The array length sets the count, e.g. 5 gives "*****" and 0 gives an empty string.
        char[] charArray = new char[length];
        Arrays.fill(charArray, '*');
        return new String(charArray);
    }

    /**
     * Get default string of "*" characters
     * @return result string
     */
    public String getStarsString(){
        // Uses the stored password length when it is above zero, e.g. 12 gives 12 stars; otherwise
        // shows eight stars.
        return (VuezoneModel.getPasswordLengthPreference()>0)?getStarsString(VuezoneModel.getPasswordLengthPreference()):"********";
    }

    private void showInputAlert(final VuezoneModel.UserPropertyType propertyType, String strInitialValue) {

        // Only email and password edits send an analytics event; names and confirmation do not.
        if (propertyType == VuezoneModel.UserPropertyType.EMAIL) {
            AppSingleton.getInstance().sendEventGA("Settings_Profile", "EmailChange", null);
        } else if (propertyType == VuezoneModel.UserPropertyType.PASSWORD) {
            AppSingleton.getInstance().sendEventGA("Settings_Profile", "PasswordChange", null);
        }

        // For the confirm row propertyType is null, and HashMap allows a null key, so item is just
        // null there and that branch does not use it.
        final EntryItem item = mapItem.get(propertyType);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // All three fields are inflated on every call, but which ones get added to the layout
        // depends on the property type.
        final AlertDialogEditTextVerified etCurrentPassword = (AlertDialogEditTextVerified)LayoutInflater.from(getContext()).inflate(R.layout.default_alert_dialog_edit_text_verified, null);
        AppseeUtils.markViewAsSensitive(etCurrentPassword);
        etCurrentPassword.setMaxLines(1);

        final AlertDialogEditTextVerified etInputUserProperty = (AlertDialogEditTextVerified)LayoutInflater.from(getContext()).inflate(R.layout.default_alert_dialog_edit_text_verified, null);
        AppseeUtils.markViewAsSensitive(etInputUserProperty);
        // Prefilled with the tapped row's subtitle; the email/password branch clears it again
        // below.
        etInputUserProperty.setText(strInitialValue);
        etInputUserProperty.setMaxLines(1);

        final AlertDialogEditTextVerified etInputUserPropertyConfirm = (AlertDialogEditTextVerified)LayoutInflater.from(getContext()).inflate(R.layout.default_alert_dialog_edit_text_verified, null);
        AppseeUtils.markViewAsSensitive(etInputUserPropertyConfirm);
        etInputUserPropertyConfirm.setMaxLines(1);


        final ArloTextView tvCurrentPasswordLabel = new ArloTextView(this.getActivity());
        tvCurrentPasswordLabel.setMaxLines(1);
        tvCurrentPasswordLabel.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_Medium);
        final ArloTextView tvUserPropertyLabel = new ArloTextView(this.getActivity());
        tvUserPropertyLabel.setMaxLines(1);
        tvUserPropertyLabel.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_Medium);
        final ArloTextView tvUserPropertyConfirmLabel = new ArloTextView(this.getActivity());
        tvUserPropertyConfirmLabel.setMaxLines(1);
        tvUserPropertyConfirmLabel.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_Medium);

        etCurrentPassword.setSingleLine(true);
        etInputUserProperty.setSingleLine(true);
        etInputUserPropertyConfirm.setSingleLine(true);
        // The confirm-email case shows a message with Cancel and Send instead of input fields.
        if (strInitialValue.contentEquals(getResourceString(R.string.status_confirm_email))){
            String confirmationMessage;
            String sendEmailConfirmationText = this.getString(R.string.label_send_email_confirmation_to);
            SpannableString spannedEmailConfirmText;
            // With no known email, the literal placeholder is stripped instead of formatted, and
            // an error is logged.
            if (Utils.isNullOrEmpty(VuezoneModel.getUserEmail())) {
                sendEmailConfirmationText  = sendEmailConfirmationText.replace("%1$s", "");
                spannedEmailConfirmText = new SpannableString(sendEmailConfirmationText);
                Log.e(TAG, "Could not find default email to send confirmation");
            }
            else {
                // The email replaces the placeholder and is then set in italics within the
                // message.
                confirmationMessage = String.format(sendEmailConfirmationText, VuezoneModel.getUserEmail());
                spannedEmailConfirmText = new SpannableString(confirmationMessage);
                VuezoneModel.applyStyleSpan(spannedEmailConfirmText, VuezoneModel.getUserEmail(), Typeface.ITALIC);
            }
            builder.setMessage(spannedEmailConfirmText)
                    .setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.setPositiveButton(getResourceString(R.string.activity_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A second Send tap while a request is pending does nothing.
                    if(confirmUserEmailTask == null){
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                        confirmUserEmailTask = HttpApi.getInstance().confirmUserEmail(new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int responseCode, String strError) {

                                AppSingleton.getInstance().stopWaitDialog();
                                confirmUserEmailTask = null;

                                // getActivity is null once the fragment is detached; toasts are
                                // skipped then. On success the host activity is cast to
                                // SettingsFragmentsActivity so the main settings screen can
                                // refresh.
                                if (getActivity() != null) {
                                    if(success) {
                                        ((SettingsFragmentsActivity)getActivity()).updateMainSettingsFragment();
                                        Toast.makeText(getActivity(), getResourceString(R.string.status_email_confirm_succeeded), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The failure toast appends the server's error text after
                                        // a colon.
                                        Toast.makeText(getActivity(), getResourceString(R.string.status_email_confirm_failed) + ":" + strError, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        }
                    }
                });

            final AlertDialog dialog = builder.create();
            dialog.show();

            VuezoneModel.setArloTheme(dialog);

        }
        else {

            // The fields sit in a vertical LinearLayout inside a ScrollView so they stay reachable
            // when space runs short.
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // 10 dp padding on all sides; the password branch replaces it with 5 dp.
            int iPadding = PixelUtil.dpToPx(getActivity(), 10);
            linearLayout.setPadding(iPadding, iPadding, iPadding, iPadding);

            // Email and password changes both need the current password plus a new value typed
            // twice.
            if (propertyType == VuezoneModel.UserPropertyType.EMAIL || propertyType == VuezoneModel.UserPropertyType.PASSWORD) {
                // protection from Exception, when monkey is used
                if(ActivityManager.isUserAMonkey())
                    return;
                // The prefilled row value is dropped so all three fields start empty.
                etCurrentPassword.setText("");
                etInputUserProperty.setText("");
                etInputUserPropertyConfirm.setText("");

                LinearLayout linearLayoutConfirm = new LinearLayout(getActivity());
                linearLayoutConfirm.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutConfirm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayoutConfirm.addView(tvUserPropertyConfirmLabel);

                // Hidden until the first edit of the confirm field; only the password branch adds
                // it to the label row.
                ivCheck = new ImageView(getActivity());
                ivCheck.setImageResource(R.drawable.ic_small_green_validation_check);
                ivCheck.setVisibility(View.GONE);
                ivCheck.setPadding(PixelUtil.dpToPx(getActivity(), 4), PixelUtil.dpToPx(getActivity(), 4), 0, 0);

                // All three fields hide their text and share the password regular expression.
                if (propertyType == VuezoneModel.UserPropertyType.PASSWORD) {
                    //set password

                    etCurrentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etCurrentPassword.setRegExp(getResourceString(R.string.regexpr_password));
                    etCurrentPassword.setHint(getResourceString(R.string.personal_info_placeholder_password));


                    etInputUserProperty.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etInputUserProperty.setRegExp(getResourceString(R.string.regexpr_password));
                    etInputUserProperty.setHint(getResourceString(R.string.password_reset_label_new_password));

                    int iPaddingCurrentPasswordEditText = PixelUtil.dpToPx(getActivity(), 5);
                    linearLayout.setPadding(iPaddingCurrentPasswordEditText,iPaddingCurrentPasswordEditText,iPaddingCurrentPasswordEditText,iPaddingCurrentPasswordEditText);

                    etInputUserPropertyConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etInputUserPropertyConfirm.setRegExp(getResourceString(R.string.regexpr_password));
                    etInputUserPropertyConfirm.setHint(getResourceString(R.string.personal_info_placeholder_password_verify));
                    linearLayoutConfirm.addView(ivCheck);
                    tvCurrentPasswordLabel.setText(getResourceString(R.string.personal_info_placeholder_password));
                    tvUserPropertyLabel.setText(getResourceString(R.string.password_reset_label_new_password));
                    tvUserPropertyConfirmLabel.setText(getResourceString(R.string.personal_info_label_retype_password));

                } else {
                    //set email

                    etCurrentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etCurrentPassword.setRegExp(getResourceString(R.string.regexpr_password));
                    etCurrentPassword.setHint(getResourceString(R.string.personal_info_placeholder_password));


                    etInputUserProperty.setRegExp(getResourceString(R.string.regexpr_email));
                    etInputUserProperty.setHint(getResourceString(R.string.personal_info_placeholder_username));


                    etInputUserPropertyConfirm.setRegExp(getResourceString(R.string.regexpr_email));
                    etInputUserPropertyConfirm.setHint(getResourceString(R.string.personal_info_placeholder_username_verify));

                    tvCurrentPasswordLabel.setText(getResourceString(R.string.personal_info_placeholder_password));
                    tvUserPropertyLabel.setText(getResourceString(R.string.personal_info_label_username));
                    tvUserPropertyConfirmLabel.setText(getResourceString(R.string.personal_info_label_retype_username));

                }

                // Layout order: current-password label and field, new-value label and field,
                // retype label row (with the check for passwords), retype field.
                linearLayout.addView(tvCurrentPasswordLabel);
                linearLayout.addView(etCurrentPassword);
                linearLayout.addView(tvUserPropertyLabel);
                linearLayout.addView(etInputUserProperty);
                linearLayout.addView(linearLayoutConfirm);
                linearLayout.addView(etInputUserPropertyConfirm);

            } else {
                // Name edits show a single field; both names share one regular expression.
                if (propertyType == VuezoneModel.UserPropertyType.FIRST_NAME) {
                    tvUserPropertyLabel.setText(getResourceString(R.string.personal_info_label_first_name));
                    etInputUserProperty.setHint(getResourceString(R.string.personal_info_placeholder_first_name));
                    etInputUserProperty.setRegExp(getResourceString(R.string.regexpr_first_or_last_name));
                } else if (propertyType == VuezoneModel.UserPropertyType.LAST_NAME) {
                    tvUserPropertyLabel.setText(getResourceString(R.string.personal_info_label_last_name));
                    etInputUserProperty.setHint(getResourceString(R.string.personal_info_placeholder_last_name));
                    etInputUserProperty.setRegExp(getResourceString(R.string.regexpr_first_or_last_name));
                }
                linearLayout.addView(tvUserPropertyLabel);
                linearLayout.addView(etInputUserProperty);
            }

            scrollView.addView(linearLayout);

            builder.setView(scrollView);
            builder.setTitle(getResourceString(R.string.account_settings_label_personal))
                    .setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })

                    .setPositiveButton(getResourceString(android.R.string.ok),null);

            final AlertDialog dialog = builder.create();

            etCurrentPassword.setDialog(dialog);
            etInputUserProperty.setDialog(dialog);
            etInputUserPropertyConfirm.setDialog(dialog);

            if (propertyType == VuezoneModel.UserPropertyType.PASSWORD) {

                // Green check only when both fields are equal and both match the password
                // expression; equal text that fails the expression, or any mismatch, shows the red
                // cross.
                etInputUserPropertyConfirm.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // The indicator first appears on the first edit of the retype field.
                        ivCheck.setVisibility(View.VISIBLE);
                        Drawable drawableResource;

                        if ( etInputUserProperty.getText().toString().contentEquals(s.toString())
                                && etInputUserProperty.getText().toString().matches(getResourceString(R.string.regexpr_password))
                                && s.toString().matches(getResourceString(R.string.regexpr_password))
                                ) {
                            drawableResource = ContextCompat.getDrawable(getActivity(), R.drawable.ic_small_green_validation_check);
                        }
                        else {
                            drawableResource = ContextCompat.getDrawable(getActivity(), R.drawable.ic_small_red_validation_cross);
                        }
                        ivCheck.setImageDrawable(drawableResource);
                    }
                });
            }

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton only returns a button once the dialog is shown, which is why the
                    // handler is set in onShow.
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE );
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String strOldValue = null;

                            // For email and password, the current password must pass the field
                            // check and be non-empty before anything else is looked at.
                            if ((propertyType == VuezoneModel.UserPropertyType.EMAIL) || (propertyType == VuezoneModel.UserPropertyType.PASSWORD)) {

                                if(AppSingleton.getInstance().CheckFieldForNullAndDisplayError(getActivity(), etCurrentPassword, null)) {
                                    strOldValue = etCurrentPassword.getText().toString();
                                    if (strOldValue.isEmpty()) {
                                        Toast.makeText(getContext(), getResourceString(R.string.error_generic_field_cannot_be_blank), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }else{
                                    return;
                                }
                            }

                            // Each failed check shows a message and returns, leaving the dialog
                            // open for correction.
                            if(AppSingleton.getInstance().CheckFieldForNullAndDisplayError(getActivity(), etInputUserProperty, null)) {
                                String strValue = etInputUserProperty.getText().toString();
                                if (strValue.length() == 0) {
                                    Toast.makeText(getContext(), getResourceString(R.string.error_generic_field_cannot_be_blank), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (propertyType == VuezoneModel.UserPropertyType.EMAIL || propertyType == VuezoneModel.UserPropertyType.PASSWORD) {

                                    // The retyped value must match exactly; the message names
                                    // email or password according to the type.
                                    if (!etInputUserPropertyConfirm.getText().toString().equals(strValue)) {
                                        Toast.makeText(getActivity(), getResourceString(propertyType == VuezoneModel.UserPropertyType.EMAIL ? R.string.error_validation_email_mismatch : R.string.error_validation_password_mismatch), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }

                                // Only email and password go through validateInput; a non-null
                                // result is the error text, shown in an Alert.
                                if (propertyType != VuezoneModel.UserPropertyType.LAST_NAME && propertyType != VuezoneModel.UserPropertyType.FIRST_NAME) {
                                    String validationError = propertyType.validateInput(strValue);
                                    if (validationError != null) {
                                        new Alert(getContext(), Alert.ALERT_TYPE.ERROR).show(getString(android.R.string.dialog_alert_title), validationError);
                                        return;
                                    }
                                }

                                // Password is sent only while the single-submit flag is still
                                // clear.
                                if(propertyType == VuezoneModel.UserPropertyType.EMAIL) {
                                   setNewEmail(strOldValue, strValue, dialog, item);

                                }else if(propertyType == VuezoneModel.UserPropertyType.PASSWORD && !bPasswordSubmitted){

                                    bPasswordSubmitted = true;
                                    setNewPassword(strOldValue, strValue, dialog, item);

                                }else if (propertyType == VuezoneModel.UserPropertyType.FIRST_NAME) {

                                    // The profile update carries both names, so the other one is
                                    // taken from its row's current subtitle.
                                    setNewUserNames(strValue, mapItem.get(VuezoneModel.UserPropertyType.LAST_NAME).getSubtitle(), dialog);

                                } else if (propertyType == VuezoneModel.UserPropertyType.LAST_NAME) {

                                    setNewUserNames(mapItem.get(VuezoneModel.UserPropertyType.FIRST_NAME).getSubtitle(), strValue, dialog);

                                }
                            }

                        }
                    });
                }
            });
            // Opens the soft keyboard together with the dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            VuezoneModel.setArloTheme(dialog);
        }
    }

    /**
     * On success it updates the model's email and user name, the stored email preference, the row
     * and the account manager, then closes the dialog; on failure only the wait dialog closes.
     */
    public void setNewEmail(String strPassword, final String strNewEmail, final AlertDialog dialog, final EntryItem item){
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().changeEmail(strPassword, strNewEmail, getContext(), new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                AppSingleton.getInstance().stopWaitDialog();
                if(bSuccess){

                    VuezoneModel.setUserEmail(strNewEmail);
                    VuezoneModel.setUserName(strNewEmail);
                    SharedPreferences sp =  AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
                    // The saved email is overwritten only when one was already stored, so none is
                    // added if absent.
                    if(sp.getString(Constants.PREFERENCES_NAMES.email.name(), null)!= null) {
                        sp.edit().putString(Constants.PREFERENCES_NAMES.email.name(), strNewEmail).apply();
                    }
                    updateEntryItem(item, strNewEmail);
                    UserAccountManager.getInstance().onEmailChange(strNewEmail);

                    dialog.dismiss();
                    Toast.makeText(getContext(), getResourceString(R.string.personal_info_email_change_confirmed), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * AlertDialog variant: on success it tells the account manager and closes the dialog; the row
     * and stored length are left as they were. Failure is reported through reportUIError.
     */
    public void setNewPassword(String strOldPassword, final String strNewPassword, final AlertDialog dialog, EntryItem item){
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().changePassword(strOldPassword, strNewPassword, getContext(), new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                AppSingleton.getInstance().stopWaitDialog();
                if(bSuccess){

                    UserAccountManager.getInstance().onPasswordChange(strNewPassword);
                    dialog.dismiss();
                }else{
                    VuezoneModel.reportUIError("", strError);
                }
            }
        });
    }

    /**
     * Changes the password entered in a dialog fragment and refreshes the list on success
     * @param strOldPassword
     * @param strNewPassword
     * @param dialogFragment
     */
    public void setNewPassword(String strOldPassword, final String strNewPassword, final DialogFragment dialogFragment){
        // The new length is stored before refreshInfo rebuilds the list, so a 10-character
        // password then shows as 10 stars.
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().changePassword(strOldPassword, strNewPassword, getContext(), new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                AppSingleton.getInstance().stopWaitDialog();
                if(bSuccess){

                    VuezoneModel.setPasswordLengthPreference(strNewPassword.length());
                    UserAccountManager.getInstance().onPasswordChange(strNewPassword);
                    dialogFragment.dismiss();
                    refreshInfo();

                }else{
                    VuezoneModel.reportUIError("", strError);
                }
            }
        });
    }

    /**
     * Both name rows are refreshed from the model and the dialog closes whatever the request's
     * outcome.
     */
    public void setNewUserNames(String strFirstName, String strLastName, final AlertDialog dialog){
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().manageUserProfile(true, strFirstName, strLastName, getContext(), new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bSuccess, int responseCode, String strError) {
                AppSingleton.getInstance().stopWaitDialog();
                updateEntryItem(mapItem.get(VuezoneModel.UserPropertyType.FIRST_NAME), VuezoneModel.getUserFirstName());
                updateEntryItem(mapItem.get(VuezoneModel.UserPropertyType.LAST_NAME), VuezoneModel.getUserLastName());
                dialog.dismiss();
            }
        });
    }

    /**
     * Replaces the row's subtitle, then redraws the list so the change shows.
     */
    private void updateEntryItem(EntryItem item, String strValue){
        item.setSubtitle(strValue);
        adapter.notifyDataSetChanged();
    }

    private void showPasswordChangeDialog() {
        // A new dialog is created for each tap and kept for onPasswordChange.
        mPasswordChangeDialog = new PasswordChangeDialog();
        mPasswordChangeDialog.setCallback(this);
        mPasswordChangeDialog.show(getFragmentManager(), "PASSWORD_CHANGE");
    }

    @Override
    public void onPasswordChange(String currentPassword, String newPassword) {
        // Routes to the DialogFragment overload, which dismisses this dialog and refreshes the
        // list on success.
        setNewPassword(currentPassword, newPassword, mPasswordChangeDialog);
    }
}
