/*
 * Shows the account's friends in a settings list and opens the friend editor, either blank for a
 * new friend or filled for a tapped row. onCreateView reads the current service plan into spm,
 * builds the header bar, attaches the adapter over the shared items list and calls refresh.
 * refresh hides the list behind a spinner, fetches friends over HTTP and, on success, rebuilds
 * items from the app-wide friend library. Whether spm is null decides both whether the add command
 * is shown and whether it is enabled. The running fetch is kept in mFriendsTask so onDestroy can
 * cancel it.
 */
package com.torvilor.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.Friend;
import com.torvilor.android.camera.FriendLibrary;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

public class SettingsFriendsFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener {
    public final static String TAG = "SettingsFriendsFragment";

    EntryAdapter adapter;

    /**
     * The adapter holds this same list, so it is refilled in place and the adapter is then
     * notified, rather than being replaced.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    ListView listview = null;
    View viewNoFriends;
    ProgressBar spinner;
    private AsyncTask mFriendsTask;

    ServicePlanModel spm = null;

    /**
     * The third title is the empty string, and onTextCmdClick treats a click with an empty title
     * as the add-friend command.
     */
    public void setupHeader(View view) {
        View barView = view.findViewById(R.id.settings_bar_fragment_friends);

        Log.d(TAG, "is view null "+barView);
        if (barView == null)
            return;

        String[] titles = new String[]{getBackString(), getResourceString(R.string.account_settings_label_friends), ""};

        if (!isSharingEnabled()) {

            bar.setup(barView, titles, null, this);
            bar.setRightEnabled(false);
        } else {

            boolean canAddFriend = canAddFriend();
            Integer[] icons = new Integer[]{null, null, canAddFriend ? R.drawable.ic_action_new : R.drawable
                    .ic_action_new_disabled};
            bar.setup(barView, titles, icons, this);
            bar.setRightEnabled(canAddFriend);
        }
    }

    public void onTextCmdClick(String s) {
        // An empty string is the right command's title from setupHeader, so it starts the editor
        // with a null bundle, meaning no friend is preselected.
        if (s.equals(getBackString()))
            onBack();
        else if (s.isEmpty()) {
            AppSingleton.getInstance().sendEventGA("Settings_Friends", "AddFriend", null);
                startNextFragment(new SupportFragmentKlassBundle(null, SettingsFriendsEditFragment.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSingleton.getInstance().sendViewGA("Settings_Friends");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // This must come before setupHeader, because isSharingEnabled and canAddFriend read spm.
        spm = VuezoneModel.getCurrentServicePlan();
        setupHeader(v);

        viewNoFriends = v.findViewById(R.id.settings_friends_no_friends_layout);
        listview = (ListView) v.findViewById(R.id.settings_friends_listview);
        spinner = (ProgressBar) v.findViewById(R.id.settings_friends_progress_bar);

        adapter = new EntryAdapter(getActivity(), items);
        listview.setAdapter(adapter);

        EntryGroup group = new EntryGroup(0, adapter);
        adapter.addEntryGroup(group);

        refresh();

        listview.setOnItemClickListener(this);

        return v;
    }

    /**
     * Appends to items without clearing it, so callers clear first. Rows follow the order of
     * getFriendsArray, and onItemClick relies on that order to turn a position into a friend.
     */
    private void setItems() {
        Friend[] friends = AppSingleton.getInstance().getFriendLibrary().getFriendsArray();
        if (friends.length == 0) {
            viewNoFriends.setVisibility(View.VISIBLE);
        }
        else {
            viewNoFriends.setVisibility(View.GONE);
        }
        for (Friend f : friends) {
            Friend.Status status = f.getStatus();
            // Any status other than ACCEPTED or PENDING gets the expired label.
            String statusString = status == Friend.Status.ACCEPTED ? getString(R.string.friends_label_accepted) : (status == Friend.Status.PENDING ? getString(R.string.friends_label_pending) : getString(R.string.friends_label_expired));

            EntryItem ei = new EntryItem(f.getFirstName() + " " + f.getLastName(), statusString);

            items.add(ei);

            // Only expired entries get a red subtitle; other rows keep the plain status text.
            if (status == Friend.Status.EXPIRED) {
                Spannable subTitle = new SpannableString(statusString);
                subTitle.setSpan(new ForegroundColorSpan(getResourceColor(R.color.arlo_alert_red)), 0, subTitle.length
                        (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ei.setSubtitleSpannable(subTitle);
            }
        }
    }

    /**
     * Keeps the add command disabled while loading, so a friend cannot be added against a list
     * that is still out of date.
     */
    void refresh() {
        listview.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        if (isSharingEnabled()) {
            bar.changeWidget(ThreeActionsBar.COMMAND.RIGHT, "", R.drawable.ic_action_new_disabled);
            bar.setRightEnabled(false);
        }

        mFriendsTask = HttpApi.getInstance().getFriends(getContext(), new IAsyncResponseProcessor() {
            public void onHttpFinished(boolean success, int httpCode, String message) {
                listview.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);

                // On failure the list is shown again with its previous rows, and the add command
                // stays disabled.
                if (success) {
                    items.clear();
                    setItems();
                    adapter.notifyDataSetChanged();

                    if (isSharingEnabled()) {
                        bar.changeWidget(ThreeActionsBar.COMMAND.RIGHT, "", canAddFriend() ? R.drawable.ic_action_new : R.drawable.ic_action_new_disabled);
                        bar.setRightEnabled(canAddFriend());
                    }
                }
                mFriendsTask = null;
            }

        });
    }


    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, SettingsFragmentsActivity.class, R.string.account_settings_label_friends, R.layout.settings_friends, null, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FriendLibrary db = AppSingleton.getInstance().getFriendLibrary();
        // Drops taps whose position has no matching friend, for example after the library shrank.
        if (db == null || db.getFriendsArray() == null || db.getFriendsArray().length <= position)
            return;

        AppSingleton.getInstance().sendEventGA("Settings_Friends", "EditFriend", null);
            Bundle b = new Bundle();
            // Passes the friend's email so the editor can find that friend again.
            b.putString("email", AppSingleton.getInstance().getFriendLibrary().getFriendsArray()[position].getEmail());
            startNextFragment(new SupportFragmentKlassBundle(b, SettingsFriendsEditFragment.class));
    }

    public void updateItemsList() {
        items.clear();
        setItems();
    }


    /**
     * The result depends only on spm: true exactly when a service plan was found.
     */
    private boolean canAddFriend() {
        AppSingleton.getInstance().getFriendLibrary().getFriendsCount();
        if (!isSharingEnabled())
            return false;
        return (spm != null);
    }


    private boolean isSharingEnabled() {
        return spm != null;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Stops the friends request so its callback does not touch views that no longer exist.
        if(mFriendsTask != null) {mFriendsTask.cancel(true);}
    }
}
