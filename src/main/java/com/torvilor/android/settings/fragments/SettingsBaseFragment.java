/*
 * Adds settings-container access on top of CommonFlowBaseFragment. onAttach keeps the host as an
 * ISettingsContainer when it implements that interface, and the selection, refresh and
 * modified-flag helpers forward to that container. Without a container each helper logs an error
 * and does nothing, and getCurrentSelection returns null.
 */
package com.torvilor.android.settings.fragments;

import android.content.Context;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.settings.ISettingsContainer;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.ThreeActionsBar;

/**
 * Base class for settings related fragments with some common functionality.
 */
public abstract class SettingsBaseFragment extends CommonFlowBaseFragment implements IActionClick,
        INotificationListener,
        IPermissionChecker {
    static public final String TAG_LOG = SettingsBaseFragment.class.getName();

    //new bar for 3 actions: CommonFlowBaseFragment's own, so its refreshSaveButton changes the bar shown
    protected ThreeActionsBar bar = super.bar;

    private ISettingsContainer settingsContainer;

    @Override
    public void onAttach(Context context) {
        // super.onAttach runs first, so the flow listener is captured before this class configures
        // the bar.
        super.onAttach(context);
        // The left command is hidden on tablets and shown elsewhere, as decided by
        // shouldShowLeftBarCommand.
        bar.setLeftCommandVisibility(shouldShowLeftBarCommand());

        if (context instanceof ISettingsContainer) {
            settingsContainer = (ISettingsContainer) context;
        }
    }

    @Override
    protected ImageView getAlertView() {
        ImageView view = new ImageView(getContext());
        view.setImageResource(R.drawable.ic_alert);
        return view;
    }

    /**
     * A null result means either that no container exists or that the container itself returned
     * null; callers cannot tell these cases apart.
     */
    protected Integer getCurrentSelection() {
        if (settingsContainer != null)
            return settingsContainer.getCurrentSelection();
        else {
            Log.e(TAG_LOG, "No ISettingsContainer implementation found");
            return null;
        }
    }

    protected void setCurrentSelection(Integer selection) {
        if (settingsContainer != null)
            settingsContainer.setCurrentSelection(selection);
        else
            Log.e(TAG_LOG, "No ISettingsContainer implementation found");
    }

    protected void refreshSettingsItems() {
        if (settingsContainer != null)
            settingsContainer.refreshSettingsItems();
        else
            Log.e(TAG_LOG, "No ISettingsContainer implementation found");
    }

    protected void setModifiedFlag(boolean modified) {
        if (settingsContainer != null)
            settingsContainer.setModifiedFlag(modified);
        else
            Log.e(TAG_LOG, "No ISettingsContainer implementation found");
    }

    /**
     * Subclasses can override this to force the left command on or off; it is read once per
     * attach.
     */
    protected boolean shouldShowLeftBarCommand() {
        return !AppSingleton.getInstance().isTablet();
    }
}
