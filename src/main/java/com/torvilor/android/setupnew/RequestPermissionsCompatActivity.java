/*
 * Base activity for setup screens that adds runtime-permission requests, keyboard hiding on touch,
 * orientation locking and fullscreen switching. A permission request stores one listener in
 * mListener and asks the platform under a single request code, optionally after a rationale
 * dialog. onRequestPermissionsResult then reports granted or denied to that listener and clears
 * it. checkPermissionsAndRun builds on this to run an action either at once or after the grant.
 * While resumed, the activity also listens to the data model and offers update dialogs after
 * login.
 */
package com.torvilor.android.setupnew;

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
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.account.AccountUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.EventObject;

public abstract class RequestPermissionsCompatActivity extends AppCompatActivity implements IPermissionChecker, DataModelEventClassListener {
    /**
     * Shared by both request methods; results with any other code go to the superclass and are not
     * reported to mListener.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 124;

    /**
     * Only one pending request is tracked, so a second request made before the first result
     * arrives replaces this listener.
     */
    private OnPermissionRequestListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeatureAvailability.isSwrveEnabled();
        // Subclasses can override isScreenOrientationShouldBeRequested to keep their own
        // orientation.
        if (isScreenOrientationShouldBeRequested()) {
            setDefaultScreenOrientation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FeatureAvailability.isSwrveEnabled();
        // Paired with the registration in onResume, so model events reach the activity only while
        // it is in the foreground.
        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FeatureAvailability.isSwrveEnabled();
        VuezoneModel.addDataModelListener(this);
        // Skipped when the update dialogs are already showing, so coming back to the activity does
        // not stack another set.
        if (!AccountUtils.isDialogsShown()) {
            AccountUtils.checkAndShowUpdateDialogs(this);
        }
    }

    @Override
    protected void onDestroy() {
        FeatureAvailability.isSwrveEnabled();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FeatureAvailability.isSwrveEnabled();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FeatureAvailability.isSwrveEnabled();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
                // An empty results array, which the platform delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0) {
                    boolean isAllGranted = true;
                    for (int grantResult : grantResults) {
                        // A single denial makes the whole request denied; for example, results
                        // GRANTED and DENIED leave isAllGranted false.
                        isAllGranted = isAllGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
                    }
                    if (isAllGranted) {
                        if (mListener != null) {
                            mListener.onPermissionsGranted();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onPermissionsDenied();
                        }
                    }
                } else {
                    if (mListener != null) {
                        mListener.onPermissionsDenied();
                    }
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, including results for other codes, so a listener fires at
        // most once.
        mListener = null;
    }

    public void requestPermissions(String rationale, RequestPermissionsCompatActivity.OnPermissionRequestListener listener, @NonNull String... permissions) {
        mListener = listener;
        // Rationale handling needs API 23 (M); below it, or with a null rationale, the request is
        // sent straight away.
        if (rationale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isShowRationale = false;
            for (String permission : permissions) {
                // One permission that the platform advises explaining is enough to show the
                // rationale for the whole set.
                if (shouldShowRequestPermissionRationale(permission)) {
                    isShowRationale = true;
                    break;
                }
            }
            if (isShowRationale) {
                // The dialog has only an OK button, and the platform request is sent when that
                // button is pressed.
                new AlertDialog.Builder(this)
                        .setMessage(rationale)
                        .setPositiveButton(getString(R.string.activity_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(RequestPermissionsCompatActivity.this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        })
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(RequestPermissionsCompatActivity.this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    /**
     * Like requestPermissions, but shows the rationale whenever one is given on API 23 and up,
     * without asking the platform whether to.
     */
    public void requestPermissionsWithDialog(String rationale, OnPermissionRequestListener listener, @NonNull String... permissions) {
        mListener = listener;
        if (rationale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(getString(R.string.activity_ok),
                            (dialog, which) -> ActivityCompat.requestPermissions(
                                    RequestPermissionsCompatActivity.this, permissions, REQUEST_CODE_ASK_PERMISSIONS
                            )
                    )
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override
    public boolean isPermissionsGranted(String... permissions) {
        // Returns false at the first permission not held; an empty list counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void checkPermissionsAndRun(String rationale, Runnable onPermissionsGranted, OnPermissionDeniedListener listener, @NonNull String... permissions) {
        // When everything is already granted, the action runs synchronously here; otherwise it
        // runs later from onRequestPermissionsResult, and a denial goes to the optional listener.
        if (isPermissionsGranted(permissions)) {
            onPermissionsGranted.run();
        } else {
            requestPermissions(rationale, new OnPermissionRequestListener() {
                @Override
                public void onPermissionsGranted() {
                    onPermissionsGranted.run();
                }

                @Override
                public void onPermissionsDenied() {
                    if (listener != null) {
                        listener.onPermissionDenied();
                    }
                }
            }, permissions);
        }
    }

    @Override
    public void handleDataModelChange(EventObject e) {

        // Only LOGIN_FINISHED is acted on, by checking again whether update dialogs should be
        // shown.
        DataModelEventClass dEvent = (DataModelEventClass) e;
        switch (dEvent.getEventType()) {

            case LOGIN_FINISHED: {
                AccountUtils.checkAndShowUpdateDialogs(this);
                break;
            }
            default: {
                //no action
                break;
            }
        }
    }

    /**
     * Method for handling touch events on some views.
     *
     * @param view view from parent view
     */
    public void setupUI(View view) {
        // Exact class match, so subclasses of Button fall through to the instanceof checks below.
        if (view.getClass() == Button.class) { // don't hide keyboard for plain buttons
            return;
        }
        // don't hide keyboard on text views, edit fields and buttons
        if (!(view instanceof ArloTextView)
                && !(view instanceof EditText)
                && !(view instanceof EditTextVerified)
                && !(view instanceof Button)) {
            // Replaces any touch listener already on the view; returning false leaves the touch
            // unconsumed, so the view still handles it.
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(RequestPermissionsCompatActivity.this);
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Enables hiding software keyboard after click on screen.
     */
    public void enableKeyboardHidingOnTouch() {
        setupUI(this.findViewById(android.R.id.content));
    }

    /**
     * Hides currently displayed keyboard from screen.
     *
     * @param activity current activity
     */
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to use, so nothing is done.
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    // Calculates the correct Screen Orientation
    public int getActivityInfoOrientation() {
        // Combines the configured orientation with the display rotation to tell normal from
        // reversed. For example, landscape with rotation 270 gives reverse landscape, and portrait
        // with rotation 90 gives reverse portrait.
        int orientation = this.getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int screenOrient = orientation;

        // For Portrait
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_270) {
                screenOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                screenOrient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        // For Landscape
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_90) {
                screenOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                screenOrient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }

        return screenOrient;
    }

    /**
     * Sets Activity orientation to correct Landscape/Portrait orientation.
     * @param setFixedOrientation should LOCK orientation to current state.
     */
    public void setOrientationLock(boolean setFixedOrientation) {

        // True pins the activity to the way the device is held now, keeping a reversed orientation
        // reversed; false returns to the default from setDefaultScreenOrientation.
        if (setFixedOrientation) {
            //lock info
            int currOrientation = this.getResources().getConfiguration().orientation;
            if (currOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (getActivityInfoOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (currOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getActivityInfoOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        } else {
            setDefaultScreenOrientation();
        }
    }

    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // Returns the theme's action bar size in pixels, or 0 when there is no support action bar
        // or the attribute does not resolve.
        if (getSupportActionBar() != null && getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Change view to fullscreen mode (whole screen).
     *
     * @param setFullscreen if true, set full screen mode, else enable status bar
     */
    public void setFullscreen(boolean setFullscreen) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        if (setFullscreen) {
            // The flag is set or cleared on the current attributes and takes effect only when they
            // are written back by setAttributes below.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (getSupportActionBar() != null)
                getSupportActionBar().show();

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        getWindow().setAttributes(attrs);
    }


    /**
     * Sets Activity orientation to correct Landscape/Portrait orientation.
     */
    public void setDefaultScreenOrientation() {
        try {
            // Tablets follow the user's rotation setting, and phones are held in portrait; an
            // IllegalStateException from the platform is logged and the orientation left as it
            // was.
            if (AppSingleton.getInstance().isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (IllegalStateException e) {
            Log.d(this.getClass().getSimpleName(), e.getMessage());
        }
    }

    public String getPermissionLabels(String... permissions) {
        // Joins the labels with a comma and a space, dropping nulls; for example, two permissions
        // give their two labels separated by ", ".
        return Stream.of(permissions)
                .map(this::getPermissionLabel)
                .withoutNulls()
                .collect(Collectors.joining(", "));
    }

    private CharSequence getPermissionLabel(String permission) {
        try {
            // If the package manager cannot find the name, the raw permission string serves as its
            // label.
            return getPackageManager().getPermissionGroupInfo(permission, 0).loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return permission;
        }
    }

    /**
     * Hook for subclasses: returning false keeps onCreate from requesting any orientation.
     */
    protected boolean isScreenOrientationShouldBeRequested() {
        return true;
    }

    public interface OnPermissionRequestListener {
        void onPermissionsGranted();

        void onPermissionsDenied();
    }

    public interface OnPermissionDeniedListener {
        void onPermissionDenied();
    }

}
