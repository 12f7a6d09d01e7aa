/*
 * Lets the user keep up to three friend contacts. onCreateView loads the saved contacts from the
 * database and inflates one row per slot, and each row's FriendContactViewController calls back
 * into this fragment on edits and delete requests. A contact picker fills the first empty row, and
 * onContactChanged marks the list as changed. The right header command cycles between Edit, Done
 * and Save; Save or Done collects the non-empty rows, rewrites the stored list and slides a status
 * message in and out. updateUI must run after every change to isEditMode or to row contents,
 * because it recomputes the header label, the top section's visibility and whether the right
 * command is enabled.
 */
package com.torvilor.android.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.FriendContactViewController;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsCallAFriendFragment extends SettingsBaseFragment implements FriendContactViewController.OnContactChangedListener {

    /**
     * Number of contact rows built, and the count shown in the info text; rows beyond the stored
     * contacts stay empty.
     */
    private static final int MAX_CONTACTS_COUNT = 3;
    private static final int CONTACTS_REQUEST_CODE = 100;
    /**
     * When true, rows are editable, empty rows are hidden and the top section is gone. The Edit
     * command sets it; a save, or deleting the last contact, resets it.
     */
    private boolean isEditMode = false;

    private View topSection;
    private View topSectionChooseFromContacts;
    /**
     * Set by onContactChanged and cleared after saving; while true the right header command reads
     * Save instead of Edit or Done.
     */
    private boolean isContactsChanged = false;
    /**
     * One controller per row, in row order; updateContactsViews pairs index i with
     * contacts.get(i).
     */
    private List<FriendContactViewController> contactViewsControllers = new ArrayList<>();
    /**
     * Contacts as last loaded or saved; saveContacts refills this same list in place, so its order
     * follows the rows.
     */
    private List<FriendContact> contacts;
    /**
     * Package-visible because SnackbarSlideUpListener reads and animates it directly.
     */
    ArloTextView snackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may return no view, and then there is nothing to bind.
        if(root == null){
            return null;
        }
        topSection = root.findViewById(R.id.settings_call_a_friend_top_section);
        topSectionChooseFromContacts = root.findViewById(R.id.settings_call_a_friend_top_section_choose_from_contacts);
        ArloTextView infoText = (ArloTextView) root.findViewById(R.id.settings_call_a_friend_information);
        // The info string takes the maximum count as its argument, so it reads with "3".
        infoText.setText(getString(R.string.settings_nsp_caf_info_add_phone, String.valueOf(MAX_CONTACTS_COUNT)));
        snackbar = (ArloTextView) root.findViewById(R.id.settings_call_a_friend_snackbar);

        View chooseFromContactsButton = root.findViewById(R.id.settings_call_a_friend_choose_from_contacts);
        if (chooseFromContactsButton != null) {
            // The picker starts only after the READ_CONTACTS permission check passes; its result
            // comes back to onActivityResult under CONTACTS_REQUEST_CODE.
            chooseFromContactsButton.setOnClickListener(v -> SettingsCallAFriendFragment.this.checkPermissionsAndRun(null, () -> {
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI); // Show user only contacts w/ phone numbers
                startActivityForResult(pickContactIntent, CONTACTS_REQUEST_CODE);
            }, null, Manifest.permission.READ_CONTACTS));
        }


        // The database is opened, read and closed on the view-creation path.
        DatabaseModelController controller = new DatabaseModelController();
        contacts = controller.getFriendsContacts();
        controller.CloseDatabase();

        LinearLayout contactsContainer = (LinearLayout) root.findViewById(R.id.settings_call_a_friend_container);
        for (int i = 0; i < MAX_CONTACTS_COUNT; i++) {
            View contactView = inflater.inflate(R.layout.custom_view_call_a_friend_contact, null, false);
            FriendContactViewController contactController = new FriendContactViewController(contactView);
            // With two stored contacts, rows 0 and 1 are bound and row 2 stays empty for a new
            // entry.
            if (contacts.size() > i) { //  bind contact to view
                contactController.setFriendContact(contacts.get(i));
            }
            contactViewsControllers.add(contactController);
            contactController.setOnContactChangedListener(this);
            contactsContainer.addView(contactView);
            // The first row keeps its layout spacing, and each later row gets a top margin.
            // addView gave the row LinearLayout params, which is why the cast holds.
            if (i > 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contactView.getLayoutParams();
                params.topMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_margin_left);
                contactView.setLayoutParams(params);
            }
        }
        // false, because the rows were bound just above and need no rebinding.
        updateUI(false);
        return root;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is used; this screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_call_a_friend, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View root) {
        View barView = root.findViewById(R.id.settings_bar_call_a_friend);
        // The right label is Save while there are unsaved edits, otherwise Done in edit mode and
        // Edit outside it; onTextCmdClick dispatches on these same strings.
        this.bar.setup(barView,
                new String[]{getBackString(), getString(R.string.settings_nsp_caf_title), isContactsChanged ? getSaveString() : (isEditMode ? getDoneString() : getEditString())
                },
                null,
                this
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (requestCode == CONTACTS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
            if (cursor != null) {
                // The picker returns a single phone row, so only the first row is read.
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Only the first empty row is filled; if all three rows are full, the picked
                // contact is dropped.
                for (FriendContactViewController c : contactViewsControllers) {
                    if (c != null && c.isEmptyContact()) {
                        String name = cursor.getString(nameIndex);
                        // Names of 64 or more characters are cut to their first 64; a 70-character
                        // name keeps 64.
                        if (name != null && name.length() >= 64) {
                            name = name.substring(0, 64);
                        }
                        c.setName(name);
                        c.setPhone(cursor.getString(numberIndex));
                        break;
                    }
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Commands are matched by their displayed label, ignoring case, so the labels must stay
        // distinct.
        if (text.equalsIgnoreCase(getBackString())) {
            onBack();
        } else if (text.equalsIgnoreCase(getEditString())) {
            isEditMode = true;
            updateUI(true);
        } else if (text.equalsIgnoreCase(getSaveString()) || text.equalsIgnoreCase(getDoneString())) {
            hideSoftKeyboard(getActivity());
            // Whether nothing was stored before this save. Going from 0 stored to 2 filled rows
            // shows the LONG "setup complete" message; with 1 already stored, the SHORT "change
            // saved" message is shown.
            boolean newInitialValue = (contacts.size() == 0);
            saveContacts();
            if (newInitialValue & (contacts.size() > 0)) {
                showMessage(getString(R.string.settings_nsp_caf_status_setup_complete), MESSAGE_DISPLAY_DURATION.LONG);
            } else {
                showMessage(getString(R.string.settings_nsp_caf_status_change_saved), MESSAGE_DISPLAY_DURATION.SHORT);
            }
            isEditMode = false;
            isContactsChanged = false;
            // true, so the rows are rebound from the freshly saved list as they leave edit mode.
            updateUI(true);
        }
        // The base class still receives every command after the local handling.
        super.onTextCmdClick(text);
    }

    /**
     * Rebuilds contacts from the non-empty rows in row order, so gaps collapse: filled rows 0 and
     * 2 become entries 0 and 1. The whole list is then written to the database.
     */
    private void saveContacts() {
        contacts.clear();
        for (FriendContactViewController c : contactViewsControllers) {
            if (c != null && !c.isEmptyContact()) {
                contacts.add(c.getFriendContact());
            }
        }

        DatabaseModelController controller = new DatabaseModelController();
        controller.saveFriendsContacts(contacts);
        controller.CloseDatabase();
    }

    private void updateUI(boolean alsoUpdateContacts) {
        boolean isAllEmpty = true;
        // Emptiness is only counted outside edit mode. In edit mode isAllEmpty stays true, but
        // isEditMode alone enables the right command.
        if (!isEditMode) {
            boolean isAllFull = true;
            for (FriendContactViewController c : contactViewsControllers) {
                boolean hasEmptyContacts = c.isEmptyContact();
                isAllEmpty &= hasEmptyContacts;
                isAllFull &= !hasEmptyContacts;
            }
            // set visibility to "Autofill contact from Contacts book" title
            topSectionChooseFromContacts.setVisibility(isAllFull ? View.GONE : View.VISIBLE);
        }
        // Outside edit mode, Edit is disabled while all three rows are empty.
        bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, isEditMode || !isAllEmpty);
        topSection.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        updateHeader();

        if (alsoUpdateContacts) {
            updateContactsViews();
        }
    }

    /**
     * In edit mode, empty rows are hidden. Outside it, every row is shown and rebound from
     * contacts by index, which discards unsaved row edits and clears rows past the end of the
     * list.
     */
    private void updateContactsViews() {
        for (int i = 0; i < contactViewsControllers.size(); i++) {
            FriendContactViewController c = contactViewsControllers.get(i);
            if (c != null) {
                c.setVisible(!isEditMode || !c.isEmptyContact());
                c.setIsEditMode(isEditMode);
                if (!isEditMode) {
                    FriendContact contact = contacts.size() > i ? contacts.get(i) : null;
                    c.setFriendContact(contact);
                }
            }
        }
    }

    @Override
    public void onContactChanged() {
        // Any edit in a row turns the header command into Save; the rows themselves are not
        // rebound.
        isContactsChanged = true;
        updateUI(false);
    }

    @Override
    public void onContactDelete(FriendContactViewController controller) {
        // Asks for confirmation before clearing the row.
        new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM)
                .show(null, getString(R.string.settings_nsp_caf_dialog_title_confirm_delete_contact), (dialog, which) -> {
                    // The cleared row is only hidden here, not saved.
                    controller.clearFieldsView();
                    controller.setVisible(false);

                    boolean allEmpty = true;
                    for (FriendContactViewController c : contactViewsControllers) {
                        if (!c.isEmptyContact()) {
                            allEmpty = false;
                            break;
                        }
                    }
                    // Only when every row is now empty is the empty list saved and edit mode left;
                    // otherwise the removal is stored at the next Save or Done.
                    if (allEmpty) {
                        saveContacts();
                        isEditMode = false;
                        isContactsChanged = false;
                        updateUI(true);
                    }
                }, (dialog, which) -> {
                    // Nothing need to be done on CANCEL
                });
    }

    enum MESSAGE_DISPLAY_DURATION {
        LONG,
        SHORT
    }


    /**
     * Shows text in the snackbar strip by sliding it up, holding it, then sliding it down; returns
     * early when the layout has no snackbar.
     */
    private void showMessage(String text, final MESSAGE_DISPLAY_DURATION duration) {
        if (snackbar == null) {
            return;
        }
        // After the slide-up ends, LONG holds the strip for 1500 ms and SHORT for 900 ms.
        long millisecondsToStay = 0;
        switch (duration) {
            case LONG:
                millisecondsToStay = 1500;
                break;
            case SHORT:
                millisecondsToStay = 900;
                break;
        }

        snackbar.setText(text);
        // Cancels any running animation so that a new message restarts the sequence.
        snackbar.clearAnimation();
        Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        final Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

        // This listener shows the strip and, after the hold, starts slideDown, whose listener
        // below hides it again.
        slideUp.setAnimationListener(new SnackbarSlideUpListener(this, slideDown, millisecondsToStay) );

        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // hide the snackbar strip once animation ends
                snackbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        snackbar.startAnimation(slideUp);
    }

}
