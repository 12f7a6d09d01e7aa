package com.torvilor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Call-a-friend: the contacts the settings screen saves for the user are read back in order by the
 * call list, and picking one dials its number; with none saved the call list closes at once.
 */
public class CallFriendListActivityTest extends CloudTestBase {

    private static FriendContact contact(String name, String number) {
        FriendContact c = new FriendContact();
        c.setContactName(name);
        c.setPhoneNumber(number);
        return c;
    }

    private static void save(List<FriendContact> contacts) {
        DatabaseModelController db = new DatabaseModelController();
        db.saveFriendsContacts(contacts);
        db.CloseDatabase();
    }

    @Test
    public void savedContactsAreOfferedAndThePickedOneIsDialled() throws Exception {
        logIn();

        List<FriendContact> contacts = new ArrayList<>();
        contacts.add(contact("Ann", "5550101"));
        contacts.add(contact("Bob", "5550102"));
        save(contacts);

        CallFriendListActivity activity = Robolectric.buildActivity(CallFriendListActivity.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("CALL_FRIEND") != null);
        activity.onItemClick(1);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550102", dial.getData().toString());
        assertTrue(activity.isFinishing());

        save(new ArrayList<>());
        assertTrue(Robolectric.buildActivity(CallFriendListActivity.class).setup().get().isFinishing());
    }
}
