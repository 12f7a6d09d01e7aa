/*
 * Base activity that asks for runtime permissions, with an optional rationale dialog, and hands
 * the result to one pending listener. It forwards lifecycle events to the Swrve SDK when that
 * feature is enabled. It listens to the data model only while resumed, so update dialogs can
 * appear on resume or after login. It also offers helpers for orientation locking, fullscreen
 * mode, action bar height and hiding the soft keyboard on touch.
 */
package com.torvilor.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.account.AccountUtils;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.widget.ArloTextView;
import com.swrve.sdk.SwrveSDK;

import java.util.EventObject;

public abstract class RequestPermissionsActivity extends Activity implements DataModelEventClassListener {

    /**
     * Every request made here uses this code, and onRequestPermissionsResult only handles results
     * that carry it.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 124;

    /**
     * Only one request can be pending: each requestPermissions call overwrites this, and any
     * permission result clears it, so an earlier listener is dropped if a second request starts
     * first.
     */
    private OnPermissionRequestListener mListener;

    public interface OnPermissionRequestListener {

        void onPermissionsGranted();

        void onPermissionsDenied();
    }

    public interface OnPermissionDeniedListener {

        void onPermissionDenied();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In this build the window gets FLAG_FULLSCREEN during creation, before any content is
        // shown.
        if (VuezoneModel.LOLA_BUILD) {
            if (!AppModeManager.getInstance().isClientOnCloud()) {
                WindowManager.LayoutParams lp = this.getWindow().getAttributes();
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                this.getWindow().setAttributes(lp);
            }
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (FeatureAvailability.isSwrveEnabled()) SwrveSDK.onCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (FeatureAvailability.isSwrveEnabled()) SwrveSDK.onPause();
        // Removing the listener here pairs with adding it in onResume, so handleDataModelChange
        // only runs while the activity is in the foreground.
        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (FeatureAvailability.isSwrveEnabled()) SwrveSDK.onResume(this);
        VuezoneModel.addDataModelListener(this);

        // Update dialogs are shown on resume only until AccountUtils reports them shown; after a
        // login they are checked again through handleDataModelChange.
        if (!AccountUtils.isDialogsShown()) {
            AccountUtils.checkAndShowUpdateDialogs(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (FeatureAvailability.isSwrveEnabled()) SwrveSDK.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (FeatureAvailability.isSwrveEnabled()) SwrveSDK.onLowMemory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (FeatureAvailability.isSwrveEnabled()) SwrveSDK.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0) {

                    // Stays true only while every result is GRANTED; the first non-granted result
                    // sets it false, and the && keeps it false. Example: [GRANTED, DENIED,
                    // GRANTED] gives true, false, false, so the listener is told the permissions
                    // were denied.
                    boolean someDenied = true;
                    for (int grantResult : grantResults) {
                        if (someDenied && grantResult == PackageManager.PERMISSION_GRANTED) {
                            someDenied = true;
                        } else {
                            someDenied = false;
                        }
                    }
                    if (someDenied) {
                        if (mListener != null) mListener.onPermissionsGranted();
                    } else {
                        if (mListener != null) mListener.onPermissionsDenied();
                    }
                } else {
                    if (mListener != null) mListener.onPermissionsDenied();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including results for other request codes, so a later result
        // never reaches a stale listener.
        mListener = null;
    }

    /**
     * Stores the listener, then either asks the system straight away or first shows the
     * explanation. The rationale check is only made on API 23 and above, where
     * shouldShowRequestPermissionRationale exists on Activity. The dialog has only an OK button,
     * so if it is dismissed another way, no request is made and the listener is not called.
     */
    public void requestPermissions(final String explanation, final OnPermissionRequestListener listener, @NonNull final String... permissions) {
        mListener = listener;
        if (explanation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean showDialog = false;
            // A single permission that needs a rationale is enough to show the dialog for the
            // whole set.
            for (String perm : permissions) {
                if (shouldShowRequestPermissionRationale(perm)) {
                    showDialog = true;
                    break;
                }
            }
            if (showDialog) {
                new AlertDialog.Builder(this)
                        .setMessage(explanation)
                        .setPositiveButton(getString(R.string.activity_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(RequestPermissionsActivity.this,
                                                permissions,
                                                REQUEST_CODE_ASK_PERMISSIONS);
                                    }
                                })
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        permissions,
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    /**
     * Returns false at the first permission that is not granted. It returns true for an empty list
     * because the loop never runs.
     */
    public boolean isPermissionsGranted(String... permissions) {
        boolean hasPermissions = false;
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    perm) != PackageManager.PERMISSION_GRANTED) {
                return hasPermissions;
            }
        }
        hasPermissions = true;
        return hasPermissions;
    }

    /**
     * If the permissions are already granted, runnable runs at once on the caller's thread.
     * Otherwise it runs later from the result callback, and only if every permission was granted.
     * The denial listener may be null, but runnable must not be.
     */
    public void checkPermissionsAndRun(final String explanation, final Runnable runnable, final OnPermissionDeniedListener listener, @NonNull final String... permissions) {
        if (isPermissionsGranted(permissions)) {
            runnable.run();
        } else {
            requestPermissions(explanation, new OnPermissionRequestListener() {

                @Override
                public void onPermissionsGranted() {
                    runnable.run();
                }

                @Override
                public void onPermissionsDenied() {
                    if (listener != null) listener.onPermissionDenied();
                }
            }, permissions);
        }
    }

    /**
     * Locking pins the current orientation, keeping the reverse variant reported by
     * getActivityInfoOrientation. If the configuration is neither portrait nor landscape, the
     * requested orientation is left unchanged. Unlocking lets tablets follow the user's setting
     * and forces portrait elsewhere.
     */
    @SuppressWarnings("deprecation")
    public void setOrientationLock(boolean locked) {
        if (locked) {

            int orientation = getResources().getConfiguration().orientation; //portrait or landscape
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int activityPortraitOrientation = getActivityInfoOrientation();
                if (activityPortraitOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int activityLandscapeOrientation = getActivityInfoOrientation();
                if (activityLandscapeOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        } else {
            if (AppSingleton.getInstance().isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public int getActivityInfoOrientation() {
        int result;

        int orientation = getResources().getConfiguration().orientation; // portrait or landscape
        int rotation = getWindowManager().getDefaultDisplay().getRotation(); // rotation: 0 -> 90 -> 180 -> 270

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else { //Surface.ROTATION_180 || Surface.ROTATION_270
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else { //Surface.ROTATION_180 || Surface.ROTATION_270
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            result = orientation;
        }

        return result;
    }

    @Override
    public void handleDataModelChange(EventObject e) {
        // The cast assumes every event from the data model is a DataModelEventClass; any other
        // EventObject throws ClassCastException.
        DataModelEventClass vuezoneEvent = (DataModelEventClass) e;

        if (vuezoneEvent.getEventType() == DataModelEventClass.ChangeType.LOGIN_FINISHED) {
            AccountUtils.checkAndShowUpdateDialogs(this);
        }
    }


    /**
     * Makes touches on the view and its children hide the soft keyboard, skipping buttons and text inputs.
     */
    public void setupUI(View view) {
        // This compares the exact class, so only a plain Button returns early. Button subclasses
        // skip the touch listener through the instanceof checks below, but they still go through
        // the ViewGroup branch.
        if (view.getClass() == Button.class) return;
        //for any view except a few ones, we want to hide the keyboard
        if (!(view instanceof ArloTextView) && !(view instanceof EditText) && !(view instanceof EditTextVerified) &&
                !(view instanceof Button)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(RequestPermissionsActivity.this);
                    // Returning false leaves the touch unconsumed, so the view still handles its
                    // own clicks and scrolling.
                    return false;
                }
            });
        }
        // Recursion walks the whole subtree, so calling this once on the root view covers every
        // descendant.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Loop through all of the views
                View innerView = ((ViewGroup) view).getChildAt(i);
                // Recursive call to set up the child views
                setupUI(innerView);
            }
        }
    }

    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (v == null) return;
        inputMethodManager.
                hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Gives 0 when there is no action bar or the theme does not resolve actionBarSize. Otherwise
     * the theme dimension is converted to pixels with the display metrics.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (null != getActionBar()) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return actionBarHeight;
    }

    /**
     * The flag changes are made on a copy of the attributes and applied together at the end. When
     * leaving fullscreen, FLAG_FULLSCREEN is cleared only for a client on the cloud, so in other
     * modes the status bar stays hidden while the action bar and navigation return.
     */
    public void setFullscreen(boolean value) {

        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        if (value) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (null != getActionBar()) getActionBar().hide();
            // Sticky immersive lets a swipe show the navigation bar for a short time without
            // leaving this mode.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            if (AppModeManager.getInstance().isClientOnCloud()) {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            if (null != getActionBar()) getActionBar().show();
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        this.getWindow().setAttributes(attrs);
    }

}
