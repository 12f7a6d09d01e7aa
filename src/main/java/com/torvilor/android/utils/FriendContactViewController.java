package com.torvilor.android.utils;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.e911.FriendContact;

/**
 * One friend contact slot of the call-a-friend settings: the name and phone fields of a
 * custom_view_call_a_friend_contact view and its delete button, shown in edit mode. Typing tells
 * the listener that the contacts changed; the delete button asks it to delete this slot.
 */
public class FriendContactViewController {

    private final View root;
    private final EditText nameView;
    private final EditText phoneView;
    private final View deleteView;

    private FriendContact friendContact;
    private OnContactChangedListener listener;
    /**
     * Set while the fields are filled from a contact, so that filling is not taken for typing.
     */
    private boolean isBinding;

    public FriendContactViewController(View root) {
        this.root = root;
        nameView = root.findViewById(R.id.call_a_friend_contact_name);
        phoneView = root.findViewById(R.id.call_a_friend_contact_phone);
        deleteView = root.findViewById(R.id.call_a_friend_contact_delete);

        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!isBinding && listener != null) {
                    listener.onContactChanged();
                }
            }
        };
        nameView.addTextChangedListener(watcher);
        phoneView.addTextChangedListener(watcher);
        deleteView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onContactDelete(this);
            }
        });
        setIsEditMode(false);
    }

    public void setOnContactChangedListener(OnContactChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the contact; null empties the slot.
     */
    public void setFriendContact(FriendContact contact) {
        friendContact = contact;
        isBinding = true;
        nameView.setText(contact != null ? contact.getContactName() : null);
        phoneView.setText(contact != null ? contact.getPhoneNumber() : null);
        isBinding = false;
    }

    /**
     * The slot's contact with the name and phone number as they are in the fields now.
     */
    public FriendContact getFriendContact() {
        if (friendContact == null) {
            friendContact = new FriendContact();
        }
        friendContact.setContactName(nameView.getText().toString().trim());
        friendContact.setPhoneNumber(phoneView.getText().toString().trim());
        return friendContact;
    }

    /**
     * A slot without a phone number holds no contact that can be called.
     */
    public boolean isEmptyContact() {
        return phoneView.getText().toString().trim().isEmpty();
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setPhone(String phone) {
        phoneView.setText(phone);
    }

    public void clearFieldsView() {
        setFriendContact(null);
    }

    public void setVisible(boolean visible) {
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The delete button shows in edit mode only.
     */
    public void setIsEditMode(boolean isEditMode) {
        deleteView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }

    public interface OnContactChangedListener {
        void onContactChanged();

        void onContactDelete(FriendContactViewController controller);
    }
}
