/*
 * Base fragment for flow screens. It inflates the layout named by getSetupScreen(), builds the
 * header through setupHeader, and sends back and next navigation to the host activity when that
 * activity implements IFragmentFlowListener. Permission checks are also passed to the host
 * activity. Static helpers read strings, colors, drawables and integers from the application's
 * resources, so they work without an attached fragment. delayedFinish posts a single back step
 * onto the main thread and needs onCreateView to have run, because the main-thread handler is
 * created there.
 */
package com.torvilor.android.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.modes.SteadyWizard;
import com.torvilor.android.settings.IFragmentFlowListener;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.ThreeActionsBar;

public abstract class CommonFlowBaseFragment extends Fragment implements IActionClick,
        INotificationListener,
        IPermissionChecker,
        SteadyWizard {
    static public final String TAG_LOG = CommonFlowBaseFragment.class.getName();

    //new bar for 3 actions
    protected ThreeActionsBar bar = new ThreeActionsBar();

    /**
     * Set only in onAttach, and only when the host implements IFragmentFlowListener; otherwise it
     * stays null, and onBack and startNextFragment just log an error.
     */
    private IFragmentFlowListener fragmentFlowHandler;
    private Handler mainLooperHandler;

    /**
     * Guards isFinishing so that concurrent delayedFinish calls from different threads post at
     * most one back step.
     */
    private Object lockFinishing = new Object();
    /**
     * Set by delayedFinish and never cleared in this class, so each fragment instance finishes at
     * most once.
     */
    private boolean isFinishing = false;


    /**
     * @return true if going back is allowed.
     */
    public boolean allowBackPressed() {
        return true;
    }

    /**
     * Override this if on back pressed needs to execute fragment specific code.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Override this if the wizard should be kept when returning to this screen.
     */
    @Override
    public boolean shouldKeepWizardOnReturn() {
        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hosts that do not implement IFragmentFlowListener are accepted; delayedFinish then falls
        // back to the activity's onBackPressed.
        if (context instanceof IFragmentFlowListener) {
            fragmentFlowHandler = (IFragmentFlowListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getSetupScreen().layoutXmlId, container, false);
        // Created here rather than in onAttach, so delayedFinish must not be called before the
        // view exists.
        mainLooperHandler = new Handler(Looper.getMainLooper());
        // Runs after inflation so subclasses can find their header views inside v.
        setupHeader(v);

        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());

        return v;
    }

    /**
     * Hides the soft keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            // A null activity is logged and skipped, nothing is hidden when no view has focus, and
            // any Throwable from the system calls is caught and logged at debug level.
            if (activity == null) {
                Log.e(TAG_LOG, "hideSoftKeyboard - activity is null");
                return;
            }
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        focusView.getWindowToken(), 0);
            }

        } catch (Throwable t) {
            if (t.getLocalizedMessage() != null)
                Log.d(TAG_LOG, t.getLocalizedMessage());
            Log.d(TAG_LOG, "Error Hiding Keyboard");
        }
    }

    public void delayedFinish() {
        // The check and the set happen under one lock, so two callers cannot both see false and
        // both post.
        synchronized (lockFinishing) {
            if (isFinishing) {
                return;
            }

            isFinishing = true;
        }

        // Posting sends the back step to the main thread after its current work, whichever thread
        // called delayedFinish.
        mainLooperHandler.post(() -> {
            // With a flow listener, back goes through onBack; otherwise the activity's own back
            // handling is used, and nothing happens if the fragment is detached by then.
            if (fragmentFlowHandler != null)
                onBack();
            else if (getActivity() != null)
                getActivity().onBackPressed();
        });
    }

    public abstract SetupScreen getSetupScreen();

    public void onOrientationChange() {
        // to be overridden
    }

    public abstract void setupHeader(View v);

    //just for Header
    public void updateHeader() {
        // Before onCreateView, or after the view is destroyed, getView() is null, so the header is
        // not rebuilt and an error is logged instead.
        if (getView() != null)
            setupHeader(getView());
        else
            Log.e(TAG_LOG, "getView() returns null when trying to updateHeader()");
    }

    @Override
    public void onTextCmdClick(String cmd) {

    }

    protected void refreshSaveButton(boolean enabled) {
        // SettingsBaseFragment's bar is this same one, the bar shown.
        if (bar != null) {
            bar.setRightEnabled(enabled);
        }
    }

    public String getCancelString() {
        return getResourceString(R.string.activity_cancel);
    }

    public String getDoneString() {
        return getResourceString(R.string.activity_done);
    }

    public String getBackString() {
        return getResourceString(R.string.activity_back);
    }

    public String getEditString() {
        return getResourceString(R.string.title_edit);
    }

    public String getSaveString() {
        return getResourceString(R.string.activity_save);
    }

    public String getNextString() {
        return getResourceString(R.string.activity_next);
    }

    /**
     * Reads through AppSingleton's resources instead of the fragment's context, so these helpers
     * work even when the fragment is not attached.
     */
    public static final String getResourceString(int resID) {
        return AppSingleton.getInstance().getResources().getString(resID);
    }

    /**
     * formatArgs fill the resource's format placeholders, as in Resources.getString(int,
     * Object...).
     */
    public static final String getResourceString(int resId, Object... formatArgs) {
        return AppSingleton.getInstance().getResources().getString(resId, formatArgs);
    }

    public static final int getResourceColor(int resID) {
        return AppSingleton.getInstance().getResources().getColor(resID);
    }

    public static final Drawable getResourceDrawable(int resId) {
        return ContextCompat.getDrawable(AppSingleton.getInstance().getApplicationContext(), resId);
    }

    public static final Integer getResourceInteger(int resId) {
        return AppSingleton.getInstance().getResources().getInteger(resId);
    }

    protected ImageView getAlertView() {
        ImageView view = new ImageView(getContext());
        view.setImageResource(R.drawable.ic_alert);
        return view;
    }

    /**
     * Both navigation methods delegate to the flow listener captured in onAttach; without one they
     * log an error and do nothing.
     */
    public void onBack() {
        if(fragmentFlowHandler != null) {
            fragmentFlowHandler.onBack();
        } else {
            Log.e(TAG_LOG, "No fragmentFlowHandler provided");
        }
    }

    public void startNextFragment(SupportFragmentKlassBundle fragmentKlassBundle) {
        if(fragmentFlowHandler != null) {
            fragmentFlowHandler.nextFragment(fragmentKlassBundle);
        } else {
            Log.e(TAG_LOG, "No fragmentFlowHandler provided");
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {

    }

    @Override
    public boolean isPermissionsGranted(String... permission) {
        // Throws UnsupportedOperationException, rather than returning false, when the fragment is
        // detached or the host activity does not implement IPermissionChecker.
        if (getActivity() != null && getActivity() instanceof IPermissionChecker) {
            return ((IPermissionChecker) getActivity()).isPermissionsGranted(permission);
        } else {
            throw new UnsupportedOperationException("No IPermissionChecker implementation found");
        }
    }

    @Override
    public void checkPermissionsAndRun(String customRationaleTitle, Runnable onAllPermissionsGranted, RequestPermissionsCompatActivity.OnPermissionDeniedListener onPermissionDenied, @NonNull String... neededPermissions) {
        // Uses the same delegation and throws the same exception as isPermissionsGranted; the
        // callbacks run only through the activity's implementation.
        if (getActivity() != null && getActivity() instanceof IPermissionChecker) {
            ((IPermissionChecker) getActivity()).checkPermissionsAndRun(customRationaleTitle, onAllPermissionsGranted, onPermissionDenied,
                    neededPermissions);
        } else {
            throw new UnsupportedOperationException("No IPermissionChecker implementation found");
        }
    }
}
