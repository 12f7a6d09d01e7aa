/*
 * Builds a test settings screen that shows a fixed list of five pet trackers in a vertical
 * RecyclerView, all tied to the first base station in the app's base station info. Each row is a
 * PetTrackerWidget, and the fragment passes attach, detach, pause, resume and low-memory events on
 * to the widgets whose rows currently have view holders. When a widget asks for focus, the
 * fragment scrolls that row to the top, remembers its id and stops vertical scrolling. While an id
 * is remembered, a back press asks that widget to leave focused mode.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.tracker.OnTrackerFocusRequestedListener;
import com.torvilor.android.tracker.PetTrackerInfo;
import com.torvilor.android.tracker.PetTrackerWidget;
import com.torvilor.android.tracker.PetTrackerWidgetAdapter;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;

public class SettingsTestFragment extends SetupBaseFragment implements OnTrackerFocusRequestedListener {
    public final static String LOG_TAG = SettingsTestFragment.class.getName();
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private PetTrackerWidgetAdapter mAdapter;
    /**
     * Id of the tracker now in focused mode, or null. It is set and cleared only by
     * onTrackerFocusRequested and read by exitFocusedMode.
     */
    private String mFocusedTrackerId;
    private ArrayList<PetTrackerInfo> mTrackers = new ArrayList<>();
    /**
     * Read by the layout manager's canScrollVertically override. It is false while a tracker is
     * focused, so the list stays pinned on that row.
     */
    private boolean isScrollable = true;

    public SetupScreen getSetupScreen() {
        // The screen has only a title and the settings_test layout; the empty SetupField array
        // means it has no input fields.
        return new SetupScreen(null, null, null, R.string.settings_label_title, R.layout.settings_test, null,
                new SetupField[0]);
    }

    @Override
    public void setupHeader(View contentView) {
        View headerView = contentView.findViewById(R.id.settings_bar_fragment_about_list);

        if (headerView != null) {
            // The first label is the back string, which onTextCmdClick compares against to trigger
            // back navigation.
            String[] rightSideLabels = new String[]{getBackString(), "Test", ""};
            bar.setup(headerView, rightSideLabels, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String v) {
        // Only the back label is acted on; a click on any other label, such as "Test", does
        // nothing.
        if (v.equals(getBackString()))
            activity.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.settings_list);

        // mTrackers is a field and outlives the view, so it is cleared before refilling; otherwise
        // each recreation of the view would add another five entries.
        mTrackers.clear();
        BaseStation basestation = AppSingleton.getInstance().getBaseStationInfo()
                .getBasestations()[0];
        mTrackers.add(new PetTrackerInfo("1", basestation, "Bailey", "https://pets.example/profile_images/pet1.jpg"));
        mTrackers.add(new PetTrackerInfo("2", basestation, "Max", "https://www.what-dog.net/Images/faces2/scroll0015.jpg"));
        mTrackers.add(new PetTrackerInfo("3", basestation, "Charlie", "https://pets.example/profile_images/pet3.jpg"));
        mTrackers.add(new PetTrackerInfo("4", basestation, "Jake", "http://barkpost-assets.s3.amazonaws.com/wp-content/uploads/2013/11/grumpy-dog-11.jpg"));
        mTrackers.add(new PetTrackerInfo("5", basestation, "Toby", "https://pets.example/profile_images/pet5.jpg"));

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                // Both conditions must hold, so scrolling stays off while a tracker is focused
                // even when the rows overflow the screen.
                return isScrollable && super.canScrollVertically();
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new PetTrackerWidgetAdapter(getActivity(), mTrackers, mRecyclerView);
        mAdapter.setFocusListener(this);
        mRecyclerView.setAdapter(mAdapter);

        // Rows are recycled rather than destroyed, so this listener hands RecyclerView attach and
        // detach events to each widget's own methods as rows scroll in and out. The casts need
        // every child view to be a PetTrackerWidget.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                PetTrackerWidget widget = (PetTrackerWidget) view;
                widget.onAttachedToWindow();
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                PetTrackerWidget widget = (PetTrackerWidget) view;
                widget.onDetachedFromWindow();
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // findViewHolderForAdapterPosition returns null for positions with no laid-out holder, so
        // only bound rows are released; with five items and three rows on screen, two iterations
        // are skipped.
        for (int i = 0; i < mRecyclerView.getAdapter().getItemCount(); i++) {
            PetTrackerWidgetAdapter.ViewHolder viewHolder = (PetTrackerWidgetAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                viewHolder.mPetTrackerWidget.release();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: rows that still have holders get onAttachedToWindow again, reversing
        // the release done on pause.
        for (int i = 0; i < mRecyclerView.getAdapter().getItemCount(); i++) {
            PetTrackerWidgetAdapter.ViewHolder viewHolder = (PetTrackerWidgetAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                viewHolder.mPetTrackerWidget.onAttachedToWindow();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        for (int i = 0; i < mRecyclerView.getAdapter().getItemCount(); i++) {
            PetTrackerWidgetAdapter.ViewHolder viewHolder = (PetTrackerWidgetAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                viewHolder.mPetTrackerWidget.onLowMemory();
            }
        }
    }

    @Override
    public void onTrackerFocusRequested(String trackerId, boolean isFocused) {
        // Linear search by case-insensitive id, and the first match is scrolled to offset 0 so its
        // row sits at the top edge. If no id matches, nothing scrolls, but the focus state below
        // still changes.
        for (int i = 0; i < mTrackers.size(); i++) {
            if (trackerId.equalsIgnoreCase(mTrackers.get(i).getId())) {
                mLayoutManager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }

        if (isFocused) {
            mFocusedTrackerId = trackerId;
        } else {
            mFocusedTrackerId = null;
        }

        isScrollable = !isFocused;
    }

    /**
     * Looks only at attached children, not at every adapter item, so it finds the focused widget
     * only if its row is on screen. Returns true once that widget has been told to exit focused
     * mode, and false when nothing is focused or no row matches.
     */
    private boolean exitFocusedMode() {
        if (mFocusedTrackerId != null) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                PetTrackerWidget widget = (PetTrackerWidget) mRecyclerView.getChildAt(i);

                if (mFocusedTrackerId.equalsIgnoreCase(widget.getTrackerInfo().getId())) {
                    widget.exitFocusedMode();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onBackPressed() {
        // The result tells the caller whether leaving focused mode consumed the back press.
        return exitFocusedMode();
    }

}
