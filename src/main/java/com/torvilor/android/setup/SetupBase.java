/*
 * Serves as the base activity for setup screens. Each subclass supplies a SetupScreen descriptor
 * through getSetupScreen, and onCreate uses it in order to set the layout, attach regex rules to
 * verified text fields, wire the next button, hide the keyboard on outside touches and make the
 * fields single-line. Forward navigation starts setupScreen.next through openIntent, and backward
 * navigation goes through onBackPressed. exitSetup ends the flow: when logged in it opens the main
 * screen, optionally after initializing a session behind a wait dialog, and otherwise it opens the
 * main activity.
 */
package com.torvilor.android.setup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

public abstract class SetupBase extends RequestPermissionsCompatActivity {
    private final static String TAG_LOG = SetupBase.class.getName();

    public static Integer hasNotBeenGarbageCollected = 1;
    /**
     * Result code that exitSetup passes to setResult on the logged-in path, so the calling
     * activity can tell the setup was closed on purpose.
     */
    public static int FINISH_ME = 2;
    /**
     * Static, so it holds the state of whichever SetupBase instance last ran onResume or onPause.
     */
    public static boolean bIsVisible; // indicates if SetupBase is visible on screen

    /**
     * Assigned first thing in onCreate. setupRules, setupNavigation, onContinue and both title
     * methods dereference it, so they must not run before onCreate.
     */
    public SetupScreen setupScreen;

    /**
     * Pixel size of the default display, read at the end of onCreate.
     */
    public int mwidthScreen;
    public int mheightScreen;
    /**
     * Tracked through onActionModeStarted and onActionModeFinished so that onPause can close an
     * open action mode, such as a text selection bar.
     */
    private ActionMode mActionMode;

    /**
     * Called once in onCreate. The result must be non-null because onCreate reads its layoutXmlId
     * directly.
     */
    abstract public SetupScreen getSetupScreen();

    /**
     * Gives each verified field the regex string named by its fieldRegExpId. The view for fieldId
     * must be in the content layout and must be an EditTextVerified, because the lookup result is
     * cast and used without a check. A null fields array means there are no rules.
     */
    void setupRules() {
        if (setupScreen.fields == null) {
            return;
        }

        for (SetupField field : setupScreen.fields) {
            // Skips entries that lack a view id or a pattern id, such as a field that carries only
            // help ids.
            if ((field == null) || (field.fieldId == null) || (field.fieldRegExpId == null)) {
                continue;
            }

            ((EditTextVerified) findViewById(field.fieldId))
                    .setRegExp(getResources().getString(field.fieldRegExpId));
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onHelp(View view) {

    }


    /**
     * Hiding keyboard if user touches outside of EditText
     */
    protected void setupFocuses() {
        // A touch listener on the root content view only receives touches that no child consumed,
        // so taps on an EditText do not hide the keyboard but taps on empty space do.
        View contentView = findViewById(android.R.id.content);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(SetupBase.this);

                // Returning false leaves the event unconsumed, so normal touch handling continues
                // after the keyboard is hidden.
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        bIsVisible = false;
        // Closes any open action mode so it does not stay on screen after the activity leaves the
        // foreground.
        finishActionMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bIsVisible = true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before every later step, because they all read setupScreen.
        setupScreen = getSetupScreen();

        //set orientation locked
        if (!AppSingleton.getInstance().isTablet()) {
            // Phones are locked to portrait, while tablets keep the default orientation behavior.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (setupScreen.layoutXmlId != null) {
            // Must come before setupRules, setupNavigation and setupFocuses, because they find
            // views in this layout.
            setContentView(setupScreen.layoutXmlId);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the Up arrow; onOptionsItemSelected routes its clicks to onBack.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setupRules();

        setupNavigation();

        setupFocuses();

        setAllTextFieldsToSingleLine();

        // Stores the display size in pixels for subclasses. For example, a 1080x1920 portrait
        // phone gives mwidthScreen 1080 and mheightScreen 1920.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mwidthScreen = size.x;
        mheightScreen = size.y;
    }

    private void finishActionMode() {
        if (this.mActionMode != null) {
            this.mActionMode.finish();
        }
    }

    @Override
    public void onActionModeFinished(final ActionMode actionMode) {
        super.onActionModeFinished(actionMode);
        // Clearing the reference stops finishActionMode from acting on a mode that has already
        // ended.
        this.mActionMode = null;
    }

    @Override
    public void onActionModeStarted(final ActionMode actionMode) {
        super.onActionModeStarted(actionMode);
        this.mActionMode = actionMode;
    }

    /**
     * The view for nextButtonId must exist in the content layout. A click calls onContinue, which
     * subclasses can override to validate input first.
     */
    public void setupNavigation() {
        if (setupScreen.nextButtonId != null) {
            final View viewContinue = findViewById(setupScreen.nextButtonId);
            viewContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    System.out.println("Next");
                    onContinue(viewContinue);
                }
            });
        }
    }

    /**
     * Open next screen on button.
     *
     * @param view
     */
    public void onContinue(View view) {
        // When next is null, openIntent only logs and nothing opens.
        openIntent(setupScreen.next);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves like the system back key, because onBack calls onBackPressed.
            onBack(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Open previous screen on back button.
     *
     * @param view
     */
    public void onBack(View view) {
        // Go back to previous screen irrespectable of the fact that which activity
        // was previous one.
        onBackPressed();
    }

    /**
     * Open given activity class, clearing any activities above it on the back stack.
     *
     * @param activityClass
     */
    void openIntent(Class activityClass) {
        // A null class ends the call after logging, so screens without a next or previous screen
        // simply stay put.
        if (activityClass == null) {
            Log.d(TAG_LOG, "openIntent.Class is null");
            return;
        }

        Log.d(TAG_LOG, "openIntent.Opening Intent " + activityClass.getName());

        Intent i = new Intent(this, activityClass);
        // If an instance of the target activity is already in the task, the activities above it
        // are finished and it comes to the front. For example, with the stack A, B, C, opening A
        // finishes B and C.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     *
     * @param bar
     */
    public void setActionBarTitleCentered(ActionBar bar, String title) {
        // Replaces the standard home icon and title with the custom centered-title layout.
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setCustomView(R.layout.setup_title_centered);

        View layout = bar.getCustomView();

        // The custom layout must contain setup_title_view, setup_title_back2 and
        // setup_title_button, because each is used without a null check; only the back image is
        // checked.
        ArloTextView textView = (ArloTextView) layout.findViewById(R.id.setup_title_view);
        textView.setText(title);
        textView.setTypeface(AppTypeface.REGULAR);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));

        ImageView backImage = (ImageView) layout.findViewById(R.id.setup_title_back);
        if (backImage != null) {
            backImage.setImageResource(R.drawable.img_header_arlologo);
        }

        ArloTextView textBack = (ArloTextView) layout.findViewById(R.id.setup_title_back2);
        textBack.setTypeface(AppTypeface.REGULAR);
        textBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));
        textBack.setTextColor(getResources().getColor(R.color.arlo_green));
        // The back text works like the system back key.
        textBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // With no previous screen, the back image is hidden.
        if (setupScreen.prev == null) {
            layout.findViewById(R.id.setup_title_back).setVisibility(View.GONE);
        }

        ArloTextView button = (ArloTextView) layout.findViewById(R.id.setup_title_button);
        button.setTypeface(AppTypeface.REGULAR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));
        // This overload always hides the right-hand text button.
        button.setVisibility(View.GONE);
    }

    /**
     *
     * @param bar
     * @param title
     * @param customTextButton
     * @param onCustomTextButtonClick
     */
    public void setActionBarTitleCentered(ActionBar bar, String title, String customTextButton, final Runnable onCustomTextButtonClick) {
        // Builds the same centered header as the two-argument version, and can also show a text
        // button with a click action. Unlike that version, it sets no click handler on the back
        // text.
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setCustomView(R.layout.setup_title_centered);

        View layout = bar.getCustomView();

        ArloTextView textView = (ArloTextView) layout.findViewById(R.id.setup_title_view);
        textView.setText(title);
        textView.setTypeface(AppTypeface.REGULAR);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));

        ImageView backImage = (ImageView) layout.findViewById(R.id.setup_title_back);
        if (backImage != null) {
            backImage.setImageResource(R.drawable.img_header_arlologo);
        }

        ArloTextView textBack = (ArloTextView) layout.findViewById(R.id.setup_title_back2);
        textBack.setTypeface(AppTypeface.REGULAR);
        textBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));

        if (setupScreen.prev == null) {
            layout.findViewById(R.id.setup_title_back).setVisibility(View.GONE);
        }

        ArloTextView button = (ArloTextView) layout.findViewById(R.id.setup_title_button);
        button.setTypeface(AppTypeface.REGULAR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));
        button.setTextColor(ContextCompat.getColor(this, R.color.arlo_green));
        // The button is shown only for non-empty text. An empty string hides it, and text with a
        // null runnable shows the button with no click action.
        if (customTextButton != null && !customTextButton.isEmpty()) {
            button.setVisibility(View.VISIBLE);
            button.setText(customTextButton);
            if (onCustomTextButtonClick != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCustomTextButtonClick.run();
                    }
                });
            }
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Sets single line mode on all verified text fields of the setup screen.
     */
    public void setAllTextFieldsToSingleLine() {
        // Returns early when called before onCreate has set setupScreen, or when the screen has no
        // fields.
        if (setupScreen == null) {
            return;
        }

        if (setupScreen.fields == null) {
            return;
        }

        for (SetupField setupField : setupScreen.fields) {
            if (setupField != null && setupField.fieldId != null) {
                View childView = findViewById(setupField.fieldId);
                // Only EditTextVerified views are changed; any other view with the id is left
                // alone.
                if (childView instanceof EditTextVerified) {
                    EditTextVerified editTextVerified = (EditTextVerified) childView;

                    if (editTextVerified != null) {
                        // Makes the field one line, so Enter does not insert a line break.
                        editTextVerified.setSingleLine();
                    }
                }
            }
        }
    }

    /**
     * Leaves the setup and opens the main screen or, if not logged in, the main activity.
     *
     * @param context     application, activity or service
     * @param bWithResult indicate if the session is initialized before
     *                    starting the main screen
     */
    public void exitSetup(Context context, boolean bWithResult) {
        // Same as the three-argument form, with no extras.
        exitSetup(context, bWithResult, null);
    }

    /**
     * Leaves the setup and opens the main screen or, if not logged in, the main activity.
     *
     * @param context     application, activity or service
     * @param bWithResult indicate if the session is initialized before
     *                    starting the main screen
     * @param extras      extras passed to the started activity
     */
    public void exitSetup(Context context, boolean bWithResult, Bundle extras) {
        //only if we are already logged in go to main window
        if (VuezoneModel.isLoggedIn()) {
            Intent intent = new Intent(context, MainScreenActivity.class);
            // NEW_TASK allows an intent built from a non-activity context, and CLEAR_TOP reuses an
            // existing main screen instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (extras != null) {
                intent.putExtras(extras);
            }
            if (bWithResult) {
                // The wait dialog stays up until initializeSession calls back. The callback
                // ignores status, sessionCreated and errorMessage, so the main screen opens
                // whatever the outcome.
                AppSingleton.getInstance().startWaitDialog(SetupBase.this);

                AppSingleton.getInstance()
                        .initializeSession((status, sessionCreated, errorMessage) -> {
                            AppSingleton.getInstance().stopWaitDialog();
                            // setResult is called before finish so the result reaches the caller.
                            setResult(FINISH_ME);
                            startActivity(intent);
                            finish();
                        });

            } else {
                setResult(SetupBase.FINISH_ME);
                startActivity(intent);
                finish();
            }
        }

            //if we are not yet logged in go to the main activity
        else {
            // When not logged in, MainActivity is started with no flags. This activity is neither
            // finished nor given a result.
            Intent intent = new Intent(context, MainActivity.class);

            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
        }
    }
}
