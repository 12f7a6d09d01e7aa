/*
 * Keeps the library screen's action-bar menu in step with two pieces of state: whether the list is
 * in selection mode and whether a library filter is set. Menu items are looked up once in
 * onCreateOptionsMenu and cached in fields, and later updates check those fields for null first.
 * Filter changes from the filter dialog come back through onFilterUpdate, which forwards them to a
 * registered listener and then recomputes the menu. Select-all, deselect-all and back are passed
 * on to the LibraryNewFragment found by its tag.
 */
package com.torvilor.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torvilor.android.R;
import com.torvilor.android.camera.FilterDialogFragment;
import com.torvilor.android.camera.HistoryAdapter;
import com.torvilor.android.camera.LibFilter;
import com.torvilor.android.library.LibraryNewFragment;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppSingleton;

public class LibraryBaseActivity extends SharingActivity implements LibFilter.OnFilterUpdateListener, HistoryAdapter.OnSelectionChangeListener {
    /**
     * Optional second receiver of filter changes, set by setOnFilterUpdateListener; while it is
     * null, onFilterUpdate only refreshes the menu.
     */
    private LibFilter.OnFilterUpdateListener onFilterUpdateListener;
    /**
     * Package-visible so LibraryOfflineActivity can decide in onBackPressed whether back leaves
     * selection mode or closes the screen.
     */
    boolean isSelectionMode=false;
    /**
     * Cached menu items stay null until onCreateOptionsMenu runs; updateMenuActions treats a null
     * menuItemFilter as meaning none are cached yet.
     */
    MenuItem menuItemFilter = null;
    MenuItem menuItemSelectAll= null;
    MenuItem menuItemDeselectAll= null;
    MenuItem menuItemMultipleAction= null;

    /**
     * Holds the requested visibility of the multiple-action item, so a show or hide call made
     * before the menu exists still takes effect when it is created.
     */
    private boolean isMultipleActionShouldBeEnabled;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_new_style, menu);
        menuItemFilter = menu.findItem(R.id.action_filter);
        menuItemSelectAll = menu.findItem(R.id.action_select_all);
        menuItemDeselectAll = menu.findItem(R.id.action_deselect_all);
        menuItemMultipleAction = menu.findItem(R.id.action_multiple);
        // Applies the stored flag, because onShowMultipleAction or onHideMultipleAction may have
        // run before the menu existed.
        menuItemMultipleAction.setVisible(isMultipleActionShouldBeEnabled);
        return true;
    }

    @Override
    public void onFilterUpdate() {
        if (onFilterUpdateListener != null) {
            onFilterUpdateListener.onFilterUpdate();
        }
        // Runs after the listener so the filter icon reflects the filter state held in
        // AppSingleton.
        updateMenuActions();
    }

    @Override
    public void onHideFilter() {
        if (menuItemFilter != null) {
            menuItemFilter.setVisible(false);
        }
    }

    @Override
    public void onShowFilter() {
        if (menuItemFilter != null) {
            // onFilterUpdate does nothing to the menu until the items are cached, which is why it
            // is only called inside this check.
            onFilterUpdate();
            menuItemFilter.setVisible(!isSelectionMode);
        }
    }

    /**
     * Single selections need no menu change; only mode changes, in onSelectionModeChanged, affect
     * the menu.
     */
    @Override
    public void onRecordingSelected(DayRecordingItem item, boolean isSelected) {
    }

    public void setOnFilterUpdateListener (LibFilter.OnFilterUpdateListener onFilterUpdateListener){
        this.onFilterUpdateListener = onFilterUpdateListener;
    }

    @Override
    public void onSelectionModeChanged(boolean isSelectionMode) {
        this.isSelectionMode = isSelectionMode;
        updateMenuActions();
    }

    public void onHideMultipleAction() {
        if (menuItemMultipleAction != null) menuItemMultipleAction.setVisible(false);
        isMultipleActionShouldBeEnabled = false;
    }

    public void onShowMultipleAction() {
        if (menuItemMultipleAction != null) menuItemMultipleAction.setVisible(true);
        isMultipleActionShouldBeEnabled = true;
    }

    /**
     * Selection mode shows select-all and deselect-all and hides the filter; otherwise the reverse
     * happens. The filter icon is then ic_filter_1 when the shared LibFilter reports a filter set,
     * and ic_filter_0 when it is null or unset. Checking menuItemFilter alone covers all four
     * items, since onCreateOptionsMenu assigns them together.
     */
    private void updateMenuActions() {
        if (menuItemFilter==null) return;
        if (isSelectionMode) {
            menuItemFilter.setVisible(false);
            menuItemDeselectAll.setVisible(true);
            menuItemSelectAll.setVisible(true);
        } else {
            menuItemDeselectAll.setVisible(false);
            menuItemSelectAll.setVisible(false);
            menuItemFilter.setVisible(true);
            LibFilter libFilter = AppSingleton.getInstance().getLibFilter();
            if (libFilter!=null && libFilter.isFilterSet()) {
                menuItemFilter.setIcon(R.drawable.ic_filter_1);
            } else {
                menuItemFilter.setIcon(R.drawable.ic_filter_0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            AppSingleton.getInstance().sendEventGA("Library","Filter", null);

            // Any Throwable from creating or showing the dialog is logged, together with its
            // message when there is one, and then swallowed.
            try {
                FilterDialogFragment mFilterDialogFragment = new FilterDialogFragment();
                // The dialog reports back to this activity's onFilterUpdate, which refreshes the
                // filter icon.
                mFilterDialogFragment.setOnFilterUpdateListener(this);
                mFilterDialogFragment.show(getSupportFragmentManager(), FilterDialogFragment.TAG);
            } catch (Throwable e) {
                Log.e(TAG, "Error Bringing up Filter Dialog");
                if (e.getMessage()!=null) Log.e(TAG, e.getMessage());
            }
        } else if (item.getItemId() == R.id.action_deselect_all){
            // Both select branches look up the fragment by the tag it was added under; if it is
            // not attached, the tap has no effect.
            if (getSupportFragmentManager() != null && (getSupportFragmentManager().findFragmentByTag(LibraryNewFragment.TAG) != null) ) {
                LibraryNewFragment libraryNewFragment = (LibraryNewFragment) getSupportFragmentManager().findFragmentByTag(LibraryNewFragment.TAG);
                if (libraryNewFragment != null) {
                    libraryNewFragment.deselectAll();
                }
            }
        } else  if (item.getItemId() == R.id.action_select_all){
            if (getSupportFragmentManager() != null && (getSupportFragmentManager().findFragmentByTag(LibraryNewFragment.TAG) != null) ) {
                LibraryNewFragment libraryNewFragment = (LibraryNewFragment) getSupportFragmentManager().findFragmentByTag(LibraryNewFragment.TAG);
                if (libraryNewFragment != null) {
                    libraryNewFragment.selectAll();
                }
            }

        }

        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Outside selection mode this method does nothing, since super.onBackPressed is not
        // called; subclasses decide what back means then.
        if (isSelectionMode){
            onSelectionModeChanged(false);
            LibraryNewFragment libraryNewFragment = (LibraryNewFragment) getSupportFragmentManager().findFragmentByTag(LibraryNewFragment.TAG);
            if (libraryNewFragment !=null){
                libraryNewFragment.turnOffSelectionMode();
            }
        }
    }
}
