/*
 * Shows the saved friend contacts in a button list dialog and dials the phone number of the one
 * the user picks. The activity sets no layout of its own. It finishes when the dialog is
 * dismissed, when a contact is picked, or when there are no contacts.
 */
package com.torvilor.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.widget.ArloButtonListDialog;

import java.util.ArrayList;
import java.util.List;

public class CallFriendListActivity extends RequestPermissionsCompatActivity
        implements DialogInterface.OnDismissListener, ArloButtonListDialog.OnItemClickListener {

    private static final int BUTTON_MAX_LINES = 2;
    private List<FriendContact> mContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DatabaseModelController db = new DatabaseModelController();
        mContacts = db.getFriendsContacts();
        // The database is closed right after reading, so later code uses only mContacts.
        db.CloseDatabase();

        // With no contacts the activity closes at once, without showing a dialog.
        if (mContacts.isEmpty()) {
            finish();
        } else {
            // Names are mapped in list order, so a clicked position indexes straight into
            // mContacts.
            ArloButtonListDialog dialog = ArloButtonListDialog.getInstance(
                    Stream.of(mContacts).map(FriendContact::getContactName).collect(Collectors.toCollection(ArrayList::new)),
                    getString(R.string.settings_nsp_caf_title),
                    BUTTON_MAX_LINES);
            dialog.setOnDismissListener(this);
            dialog.setOnItemClickListener(this);
            dialog.show(getFragmentManager(), "CALL_FRIEND");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onItemClick(int position) {
        FriendContact contact = mContacts.get(position);
        new Dialer(this).dial(contact.getPhoneNumber());
        finish();
    }
}
