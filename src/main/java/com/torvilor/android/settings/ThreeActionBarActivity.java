/*
 * Base screen for activities that show a three-button bar above their own content. onCreate sets a
 * shared layout and builds the bar from the subclass's texts and optional drawables. It then
 * inflates the subclass layout into the container. Any running action mode is tracked so that
 * pausing ends it.
 */
package com.torvilor.android.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.View;
import android.widget.FrameLayout;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.ThreeActionsBar;

public abstract class ThreeActionBarActivity extends RequestPermissionsCompatActivity implements IActionClick {

    private static String TAG = ThreeActionBarActivity.class.getName();
    protected ThreeActionsBar mBar;
    private ActionMode mActionMode;


    // Hides the soft keyboard whenever the content area is touched
    protected void setupFocuses() {
        final ThreeActionBarActivity activity = this;
        findViewById(android.R.id.content).setOnTouchListener((view, motionEvent) -> {
            activity.hideSoftKeyboard(activity);
            // Returning false leaves the touch unconsumed, so views in the content still get it
            // after the keyboard is hidden.
            return false;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any action mode still open when the activity is paused.
        finishActionMode();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only tablets may rotate; every other device is fixed to portrait.
        if (!AppSingleton.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.three_action_bar_activity);

        mBar = new ThreeActionsBar();
        View barBackground = findViewById(R.id.three_action_bar);
        // The activity passes itself as the IActionClick receiver, so subclasses get the bar's
        // clicks.
        mBar.setup(barBackground, getActionBarTexts(), getActionBarDrawableIds(), this);
        FrameLayout container = findViewById(R.id.container);
        // Subclass content is inflated into the container frame of the shared layout.
        View.inflate(this, getLayoutResource(), container);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // getSupportActionBar can return null depending on the theme, hence the check.
            actionBar.hide();
        }

        setupFocuses();
    }
    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        this.mActionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        mActionMode = null;
    }
    public abstract int getLayoutResource();

    public abstract String[] getActionBarTexts();

    /**
     * Default for bars without icons; subclasses override it to supply drawable ids.
     */
    public Integer[] getActionBarDrawableIds(){
        return null;
    }

    private void finishActionMode() {
        if (mActionMode != null) mActionMode.finish();
    }

}
