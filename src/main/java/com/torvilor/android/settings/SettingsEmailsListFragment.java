/*
 * Shows the account's email addresses as checkable rows and stores the checked ones as a rule's
 * recipient set. onCreate picks the rule, and onCreateView fills `items` from the account
 * addresses plus the rule's own, checking those already in the rule. In edit mode each row gets a
 * delete icon and an add row is appended; adds and deletes go through HttpApi and then rebuild the
 * rows from `allEmails` and `emails`. Header commands copy the checked titles back into the rule
 * with populateEmails before closing, moving on or going back.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.RuleSimple;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class SettingsEmailsListFragment extends SetupBaseFragment implements ISwitchClicked, ICheckClickedListener {

    public static final String TAG = "SettingsEmailsListFragment";
    private static final String TAG_LOG = SettingsEmailsListFragment.class.getName();
    EntryAdapter adapter;
    /**
     * Backing list for the adapter; rebuilt in place so the same list object stays bound to the
     * ListView.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    ListView listview = null;
    /**
     * Starts true, so the screen opens with delete icons and the add row showing.
     */
    boolean isEditMode = true;
    RuleSimple rule;
    /**
     * The rule's temporary email set, read in onCreateView; it holds the addresses currently
     * checked.
     */
    Set<String> emails;
    EntryItem addEmailItem;
    Button btnAdd;
    private BaseStation bs;
    private boolean isModeWizard = false;
    /**
     * Every address shown as a row: the account addresses plus any extra addresses the rule
     * already had.
     */
    Set<String> allEmails;

    @Override
    public SetupScreen getSetupScreen() {
        return SetupScreens.screens[25];
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be present, since it is read without a null check.
        isModeWizard = getArguments().getBoolean("com.torvilor.android.MODE_WIZARD", false);
        if(isModeWizard) {
            bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            rule = bs.getCreatingRule();
        }else{
            rule = AppSingleton.getInstance().getTempRule();
        }
        // With no rule the fragment finishes; onCreateView then returns before touching `emails`,
        // which stays null.
        if (rule == null) {
            Log.e(TAG_LOG, "Rule is not defined for email edit");
            finish();
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck myCheck) {
        setItemChecked(myCheck, myCheck.isSelected);
        Log.d(TAG_LOG, "Turn checked email " + myCheck.getTitle() + " to:" + myCheck.isSelected);
        String email = myCheck.getTitle();
        manageEmail(email, myCheck.isSelected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new EntryAdapter(getActivity(), items);
        adapter.setOnCheckClickedListener(this);
        listview = (ListView) v.findViewById(R.id.listView_setting_emails_list);
        listview.setClickable(true);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Item item = items.get(position);
                // Taps on the add row are ignored; every other row is assumed to be an
                // EntryItemCheck, and its title is added to or removed from the rule's set.
                if (addEmailItem == null || (!addEmailItem.equals((EntryItem) item))) {
                    if (!((EntryItemCheck) item).isSelected) {
                        setItemChecked((EntryItemCheck) item, true);
                        emails.add(((EntryItem) item).getTitle());
                    } else {
                        setItemChecked((EntryItemCheck) item, false);
                        emails.remove(((EntryItem) item).getTitle());
                    }
                }
            }
        });
        listview.setAdapter(adapter);

        if (rule == null) {
            return v;
        }
        emails = rule.getTempEmails();
        allEmails = AppSingleton.getInstance().getAccountEmails();
        // Adds the rule's addresses into the set returned by getAccountEmails, so a rule address
        // that is not an account address still gets a row.
        allEmails.addAll(emails);
        items.clear();
        for (String email : allEmails) {
            EntryItemCheck checkItem = new EntryItemCheck(email, null);
            checkItem.setClickable(true);
            items.add(checkItem);
        }
        addEmailItem = new EntryItem(null, null);
        addEmailItem.setDrawableId(R.drawable.ic_action_new);
        adapter.setOnSettingsItemImageClicked(new OnSettingsItemImageClicked() {
            @Override
            public void imageClicked(EntryItem i) {
                String email = i.getTitle();
                // Only rows for listed addresses other than the signed-in user's own can be
                // deleted; the user's row has no minus icon either (see updateList). The add row
                // has a null title and falls through to the input dialog.
                if ((email != null) && allEmails.contains(email) && !email.equals(VuezoneModel.getUserEmail())) {
                    deleteEmail((EntryItemCheck) i);
                } else if ((addEmailItem != null) && (i.equals(addEmailItem))) {
                    showInputAlert(addEmailItem);
                }
            }
        });
        for (Item item : items) {
            if (emails.contains(((EntryItem) item).getTitle())) {
                setItemChecked((EntryItemCheck) item, true);
            }
        }

        // Appends the add row and sets the row icons according to the current edit mode.
        updateList();

        return v;
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_fragment_emails_list);
        if (view != null) {
            String text[] = new String[3];
            text[0] = getBackString();
            text[1] = getResourceString(R.string.rule_label_send_email_list_title);
            // The right-hand header command is "next" only inside the wizard; otherwise it is left
            // empty.
            text[2] = isModeWizard ? getNextString() : null;
            bar.setup(view, text, null, this);
        }
    }

    /**
     * Every call notifies the adapter, so the ListView must already hold its adapter.
     */
    private void setItemChecked(EntryItemCheck item, boolean isChecked) {
        if (isChecked) {
            item.setSelected(true);
        } else {
            item.setSelected(false);
        }
        ((ArrayAdapter) listview.getAdapter()).notifyDataSetChanged();
    }

    void addEmail(final String email, final AlertDialog alertDialog) {
        // The dialog is passed in so it is dismissed only after the server accepts the address; on
        // failure the user can correct the text and retry.
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().manageAccountEmails(getActivity(), HttpApi.EMAIL_ACTION.add, email, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {
                if (success) {
                    emails.add(email);
                    allEmails.add(email);
                    updateItemContainers();
                } else {
                    Log.e(TAG_LOG, "Failed to add to the server");
                    // The dialog stays open with the typed address, and the rule is not marked edited.
                    AppSingleton.getInstance().stopWaitDialog();
                    if (errMessage != null) {
                        Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // After a success the dialog closes, the wait spinner stops and the rule is
                // marked edited. The new address is checked.
                alertDialog.dismiss();
                AppSingleton.getInstance().stopWaitDialog();
                rule.SetRuleWasEdited(true);
            }
        });
    }

    void deleteEmail(final EntryItemCheck item) {
        final String email = item.getTitle();
        // A null title means the add row, which has nothing to delete.
        if (email != null) {
            String caption = "";
            String msg = getResourceString(R.string.rule_label_delete_email_confirm);
            new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(caption, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The address leaves the local sets and the list before the server answers,
                    // and returns to them if the remove fails. Only a successful remove marks the
                    // rule as edited.
                    final boolean wasChecked = emails.contains(email);
                    emails.remove(email);
                    allEmails.remove(email);
                    updateItemContainers();
                    HttpApi.getInstance().manageAccountEmails(getActivity(), HttpApi.EMAIL_ACTION.remove, email, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int id, String errMessage) {
                            if (success) {
                                rule.SetRuleWasEdited(true);
                            } else {
                                Log.e(TAG_LOG, "Failed to remove from the server");
                                allEmails.add(email);
                                if (wasChecked) {
                                    emails.add(email);
                                }
                                updateItemContainers();
                                if (errMessage != null) {
                                    Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }, null);
        }
    }

    /**
     * Detaching and re-attaching the fragment rebuilds its view through onCreateView on the next
     * looper pass; any failure, such as having no attached activity, is only printed.
     */
    public void update() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getActivity().getFragmentManager().beginTransaction().detach(SettingsEmailsListFragment.this).attach(SettingsEmailsListFragment.this).commit();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onTextCmdClick(String text) {
        hideSoftKeyboard(getActivity());
        Log.d(TAG_LOG, "clicked on " + text);
        // Save leaves edit mode, stores the checked addresses and closes the screen. Edit only
        // switches icons back on and changes the header command; it does not store anything.
        if (text.equals(getSaveString())) {
            isEditMode = false;
            updateList();
            bar.setRightText(getEditString());
            populateEmails();
            finish();
        } else if (getEditString().equals(text)) {
            isEditMode = true;
            updateList();
            bar.setRightText(getSaveString());
        } else if(isModeWizard && getNextString().equals(text)){
            populateEmails();
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.BASESTATION", bs.getDeviceId());
            args.putBoolean("com.torvilor.android.MODE_WIZARD", true);
            activityMain.nextFragment(new SettingsFragmentKlassBundle(args,SettingsRuleEditorFragment.class));
        } else {
            // Any other command, such as back, still stores the current checks before going back.
            populateEmails();
            getActivity().onBackPressed();
        }
    }

    private void populateEmails() {
        try {
            // LinkedHashSet keeps the list order, so the rule's addresses follow the order of the
            // rows.
            Set<String> setEmails = new LinkedHashSet<String>();
            setEmails.clear();
            for (Item item : items) {
                // The add row is skipped here, because only check rows with a title and a set
                // selection become recipients.
                if (item instanceof EntryItemCheck) {
                    EntryItemCheck checkItem = (EntryItemCheck) item;
                    String email = ((EntryItem) item).getTitle();
                    if ((email != null) && checkItem.isSelected()) {
                        setEmails.add(email);
                    }
                }
            }
            // Replaces the rule's set, so `emails` may no longer be the set the rule holds
            // afterwards.
            rule.setTempEmails(setEmails);
        } catch (Throwable th) {
            // On any error the rule keeps its previous addresses and the failure is only logged.
            if (th.getLocalizedMessage() != null) {
                Log.e(TAG_LOG, th.getLocalizedMessage());
            } else {
                Log.e(TAG_LOG, "populateEmails() unknown error!");
            }
        }
    }

    /*****************************************************
     * Switch toggle have been pressed
     ************************************************/
    @Override
    public void onSwitchClick(EntryItemSwitch mySwitchItem) {
        Log.d(TAG_LOG, "Turn email " + mySwitchItem.getTitle() + " to:" + mySwitchItem.isSwitchOn());
        String email = mySwitchItem.getTitle();
        // Uses the switch's new position: on adds the address to the rule's set, off removes it.
        manageEmail(email, mySwitchItem.isOn);
    }

    /**
     * Changes only the local set; the server is not called, and the set reaches the rule through
     * populateEmails.
     */
    private void manageEmail(String email, boolean isAdd) {
        if(isAdd) {
            emails.add(email);
        }
        else {
            emails.remove(email);
        }
    }

    /**
     * Creates fresh row objects from `allEmails`, each checked only if it is in `emails`. For
     * example, with allEmails {a, b} and emails {b}, two rows are made and only b is checked,
     * followed by the add row when in edit mode.
     */
    private void updateItemContainers() {
        items.clear();
        for (String email : allEmails) {
            EntryItemCheck checkItem = new EntryItemCheck(email, null);
            checkItem.setClickable(true);
            setItemChecked(checkItem, emails.contains(email));
            items.add(checkItem);
        }
        updateList();
    }

    private void updateList() {
        if (addEmailItem != null) {
            // Drops the old add row first, so the title loop below never reaches a row with a null
            // title and at most one add row is present.
            items.remove(addEmailItem);
        }

        if (isEditMode) {
            // A new add row object is made each time; the image-click handler compares against
            // this field, so it always matches the row in the list.
            addEmailItem = new EntryItem(null, null);
            addEmailItem.setDrawableId(R.drawable.ic_action_new);
            for (Item item : items) {
                EntryItem entryItem = (EntryItem) item;
                // The signed-in user's own address gets an empty icon so it cannot be deleted;
                // every other row gets the minus icon.
                if (entryItem.getTitle().equals(VuezoneModel.getUserEmail())) {
                    entryItem.setDrawableId(R.drawable.ic_drawable_empty);
                } else entryItem.setDrawableId(R.drawable.minus_icon);
            }
            // The add row always goes last, after the address rows.
            items.add(addEmailItem);
        } else {
            // Outside edit mode the add row is removed and every row loses its icon.
            items.remove(addEmailItem);
            for (Item item : items) {
                ((EntryItem) item).setDrawableId(null);
            }
        }
        ((ArrayAdapter) listview.getAdapter()).notifyDataSetChanged();
    }

    private void showInputAlert(EntryItem item) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        String title = null;
        // For the add row the title is null, so the field starts empty.
        if (item != null)
            title = item.getTitle();

        LinearLayout parentLayout = new LinearLayout(getActivity());
        parentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = AppSingleton.getInstance().getPixelsForDp(10);
        parentLayout.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditTextVerified inputEditText = new EditTextVerified(getActivity());
        // The regular expression comes from a string resource; the same resource is checked again
        // when OK is pressed.
        inputEditText.setRegExp(getResourceString(R.string.regexpr_email));
        inputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputEditText.setText(title == null ? "" : title);
        parentLayout.addView(inputEditText, lParams);

        alertDialogBuilder.setTitle(getResourceString(R.string.personal_info_label_username))
                .setView(parentLayout)
                .setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResourceString(android.R.string.ok), null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The positive button exists only once the dialog is shown, which is why its
                // listener is attached here.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String newEmail = inputEditText.getText().toString();
                        // An address that fails the pattern only shows a toast, and the dialog
                        // stays open for editing.
                        if (!AppSingleton.getInstance().isValidString(newEmail, R.string.regexpr_email))
                            Toast.makeText(getActivity(), getResourceString(R.string.error_validation_email), Toast.LENGTH_SHORT).show();
                        else
                            addEmail(inputEditText.getText().toString(), alertDialog);
                    }
                });
            }
        });

        // Asks for the soft keyboard to appear with the dialog, so typing can start straight away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        // The theme is applied after show, when the dialog's views exist.
        VuezoneModel.setArloTheme(alertDialog);
    }
}
