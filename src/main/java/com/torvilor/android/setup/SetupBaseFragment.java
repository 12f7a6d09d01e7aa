/*
 * Serves as the base fragment for setup and settings screens inside different host activities.
 * onCreateView reads the SetupScreen from getSetupScreen and records whether the host is a
 * settings activity, the main screen or another activity. When the parent view has a right
 * container, it inflates the screen layout into it, then runs setupHeader, setupHelp, setupRules
 * and setupFocuses in that order. The fragment registers as an SSE notification listener on attach
 * and removes itself on detach and on destroy. Input validation matches setupScreen.fields to the
 * widgets array by index. finish and delayedFinish share a lock-guarded flag, so only the first
 * close request acts. Static helpers read resources through AppSingleton.
 */
package com.torvilor.android.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.ValidationUtils;

public abstract class SetupBaseFragment extends ArloFragment implements
        IActionClick,
        INotificationListener {
    public final static String TAG_LOG = SetupBaseFragment.class.getName();

    /**
     * Root view returned by onCreateView, kept so that updateHeader can rebuild the header later.
     */
    View view;
    /**
     * Action bar helper whose right action refreshSaveButton enables or disables.
     */
    protected ThreeActionsBar bar = new ThreeActionsBar();
    /**
     * onCreateView assigns at most one of these three host references, based on the host's type,
     * and the other two stay null.
     */
    protected SettingsFragmentsActivity activity;
    protected MainScreenActivity activityMain;
    protected Activity activityGeneric;
    /**
     * Parallel to setupScreen.fields: slot i holds the field i view, or null when that field was
     * skipped in setupRules.
     */
    EditTextVerified widgets[];
    /**
     * Main-thread handler created in onCreateView. delayedFinish posts to it, so it needs
     * onCreateView to have run.
     */
    Handler uiHandler;
    SetupScreen setupScreen;
    /**
     * Lock for isFinishing, which makes finish and delayedFinish act only once.
     */
    private Object lockFinishing = new Object();
    private boolean isFinishing = false;

    abstract public SetupScreen getSetupScreen();

    /**
     * Called from onCreateView with the inflated root, and again from updateHeader.
     */
    abstract public void setupHeader(View view);

    public void OnOrientationChange() {

    }

    /**
     * Returns false by default; subclasses may override it.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void refreshSaveButton(boolean active) {
        if (bar != null) {
            bar.setRightEnabled(active);
        }
    }

    @Override
    public void onTextCmdClick(String string) {

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        getActivity();
        // Removing the listener before adding it avoids a second registration if the fragment is
        // attached again while still registered.
        SseUtils.removeSSEListener(this);
        SseUtils.addSSEListener(this);

    }


    /**
     * Fills widgets by index. For example, with the fields {email with regex, help-only, password
     * with regex}, widgets becomes {email view, null, password view}. A null fields array leaves
     * widgets unset.
     */
    protected void setupRules(View parent) {
        if (setupScreen.fields == null) {
            return;
        }

        widgets = new EditTextVerified[setupScreen.fields.length];

        for (int i = 0; i < setupScreen.fields.length; ++i) {
            SetupField field = setupScreen.fields[i];
            if ((field == null) || (field.fieldId == null) || (field.fieldRegExpId == null)) {
                continue;
            }

            // We might have custom items on list not related to setup.
            if (parent.findViewById(field.fieldId) == null) {
                continue;
            }

            // Assumes the found view is an EditTextVerified.
            EditTextVerified e = (EditTextVerified) parent.findViewById(field.fieldId);
            if (e != null) {
                e.setRegExp(getResources().getString(field.fieldRegExpId));
                widgets[i] = e;
            }
        }
    }

    protected void setupHelp() {

    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view from the superclass may hold a right container that the screen layout is
        // inflated into.
        View parent = super.onCreateView(inflater, container, savedInstanceState);

        setupScreen = getSetupScreen();
        uiHandler = new Handler(Looper.getMainLooper());

        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof SettingsFragmentsActivity) {
            activity = (SettingsFragmentsActivity) getActivity();
        } else if ((hostActivity instanceof MainScreenActivity)) {
            activityMain = (MainScreenActivity) getActivity();
        } else {
            this.activityGeneric = getActivity();
        }

        if (setupScreen.layoutXmlId != null) {
            FrameLayout constainer = null;
            if (parent != null) {
                // When the parent view is null or has no such container, the layout is inflated
                // with no root. In that case inflate returns the layout's own root view.
                constainer = (FrameLayout) parent.findViewById(R.id.settings_frgm_right_container);
            }
            // With a non-null container, inflate attaches the layout and returns the container
            // itself, so parent then refers to that FrameLayout rather than to the view from the
            // superclass.
            parent = inflater.inflate(setupScreen.layoutXmlId, constainer);
        }
        // Stored before setupHeader runs, so updateHeader can later rebuild the header on the same
        // view.
        this.view = parent;
        setupHeader(parent);
        setupHelp();

        // Runs after inflation, because it looks up the field views under parent.
        setupRules(parent);

        setupFocuses(inflater);

        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(this.getActivity());

        return parent;
    }

    /**
     * Before onCreateView has run, view is null, and that null is passed to setupHeader.
     */
    public void updateHeader() {
        setupHeader(view);
    }

    protected void setupFocuses(LayoutInflater inflater) {

    }

    /**
     * Here nextButtonId is used as a layout resource to inflate, not as the id of a view already
     * on screen. The inflated view gets a listener that calls onContinue.
     */
    public void setupNavigation(LayoutInflater inflater) {
        if (setupScreen.nextButtonId != null) {
            final View view = inflater.inflate(setupScreen.nextButtonId, null);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    System.out.println("Next");
                    onContinue(view);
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
        // When next is null, openIntent only logs.
        openIntent(setupScreen.next);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the action bar's Up button to take us back
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Unlike the activity version, Up here opens setupScreen.prev instead of performing a
            // system back.
            onBack(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onHelp(View view) {

    }

    /**
     * Open previous screen on back button.
     *
     * @param view
     */
    public void onBack(View view) {
        // When there is no previous class, nothing opens.
        openIntent(setupScreen.prev);
    }

    /**
     * Open given activity class, clearing any activities above it on the back stack.
     *
     * @param activityClass
     */
    public void openIntent(final Class activityClass) {
        if (activityClass == null) {
            Log.d(TAG_LOG, "openIntent.Class is null");
            return;
        }

        Log.d(TAG_LOG, "openIntent.Opening Intent " + activityClass.getName());

        // Uses the host activity as the context, so the fragment must be attached when this runs.
        Intent i = new Intent(getActivity(), activityClass);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    public void onChoice(String selection, String title) {

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Hides the keyboard using the token of the currently focused view; with no focused view it
     * does nothing. Any Throwable is logged and swallowed, so hiding the keyboard never throws to
     * the caller.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            if (activity == null) {
                Log.e(TAG_LOG, "hideSoftKeyboard - activity is null");
                return;
            }

            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);

            View currentView = activity.getCurrentFocus();
            if (currentView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        currentView.getWindowToken(),
                        0);
            }
        } catch (Throwable e) {
            if (e.getLocalizedMessage() != null) {
                Log.d(TAG_LOG, e.getLocalizedMessage());
            }
            Log.d(TAG_LOG, "Error Hiding Keyboard");
        }

    }

    /**
     * @param inflater
     * @return
     */
    public boolean checkInputData(LayoutInflater inflater) {
        // Checks each field that has a regex against the text of its widget at the same index, and
        // returns false at the first mismatch. It requires setupRules to have run with non-null
        // fields, and a widget to exist for every field that has a regex.
        SetupField fields[] = setupScreen.fields;

        for (int i = 0; i < fields.length; ++i) {
            SetupField field = fields[i];
            if (field.fieldRegExpId != null) {

                String text = widgets[i].getText().toString();
                if (!ValidationUtils.isValidString(text, field.fieldRegExpId)) {
                    return false;
                }
            }
        }

        return true;
    }

    public String getCancelString() {
        // These label getters read strings through AppSingleton, so they do not need the fragment
        // to be attached.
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

    public void finish() {
        // Only the first caller gets past the lock. Later calls to finish or delayedFinish return
        // at once while the flag is set.
        synchronized (lockFinishing) {
            if (isFinishing) {
                return;
            }
            isFinishing = true;
        }

        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                try {
                    // Pops the top entry of the host's fragment back stack. If this throws, the
                    // flag is cleared so that another finish attempt can run.
                    fragmentManager.popBackStack();
                } catch (Throwable e) {
                    // if that happens set the flag that allows further attempts to finish.
                    synchronized (lockFinishing) {
                        isFinishing = false;
                    }

                    if (e.getLocalizedMessage() != null) {
                        Log.e(TAG_LOG, e.getLocalizedMessage());
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    public void delayedFinish() {
        synchronized (lockFinishing) {
            if (isFinishing) {
                return;
            }
            isFinishing = true;
        }

        // Posted to the main thread, where it calls onBackPressed. It prefers the settings host,
        // otherwise it uses whatever getActivity returns when the runnable runs.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.onBackPressed();
                } else {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * @param listContent
     * @param currentText
     * @param actionTitle
     */
    public void showChoiceDialogClick(String[] listContent, String currentText,
                                      final String actionTitle) {
        final CharSequence[] choiceList = listContent;
        // A local holder class is used because anonymous listeners can only capture effectively
        // final locals, so the changing selected index has to live in a field.
        class MyInteger {
            public int buff; // buffer for the selected item
        }
        final MyInteger buffKey = new MyInteger();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(actionTitle);

        int selection = 0;

        // Preselects the entry equal to currentText, or index 0 when currentText is null or not
        // found. For example, with {"Low","High"} and "High", the selection is 1.
        for (int i = 0; i < listContent.length; ++i) {
            if (currentText != null && currentText.equals(listContent[i])) {
                selection = i;
                break;
            }
        }
        buffKey.buff = selection;

        builder.setSingleChoiceItems(listContent, selection, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                buffKey.buff = item;
            }
        }).setCancelable(true)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Done reports the last-tapped entry, or the preselected one if nothing
                        // was tapped, together with the dialog title to onChoice. Cancel only
                        // closes the dialog.
                        onChoice(choiceList[buffKey.buff].toString(), actionTitle);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Get a String resource using the passed in id through AppSingleton
     *
     * @param resourceId to use to get the resource object
     * @return the resource string
     */
    public final static String getResourceString(int resourceId) {
        // Static, so it works without a fragment or activity, using the AppSingleton resources.
        return AppSingleton.getInstance().getResources()
                .getString(resourceId);
    }

    /**
     * Get a Color resource using the passed in id through AppSingleton
     *
     * @param resourceId to use to get the resource object
     * @return the resource color
     */
    @SuppressWarnings("deprecation")
    public final static int getResourceColor(int resourceId) {
        return AppSingleton.getInstance().getResources()
                .getColor(resourceId);
    }

    /**
     * Get a Drawable resource using the passed in id through AppSingleton
     *
     * @param resourceId to use to get the resource object
     * @return the resource drawable
     */
    @SuppressWarnings("deprecation")
    public final static Drawable getResourceDrawable(int resourceId) {
        Context appContext = AppSingleton.getInstance().getApplicationContext();
        // ContextCompat picks the drawable loading call that suits the platform version.
        return ContextCompat.getDrawable(appContext, resourceId);
    }

    public final static Integer getResourceInteger(int resourceId) {
        return AppSingleton.getInstance().getResources().getInteger(resourceId);
    }

    protected ImageView getAlertView() {
        ContextWrapper context;
        // Prefers the settings host, then the main-screen host, then AppSingleton as the context;
        // the generic host is not used here.
        if (activity != null) {
            context = activity;
        } else if (activityMain != null) {
            context = activityMain;
        } else {
            context = AppSingleton.getInstance();
        }
        ImageView alertImage = new ImageView(context);
        alertImage.setImageResource(R.drawable.ic_alert);
        return alertImage;
    }


    /**
     * Interface implementation to receive SSE notifications
     *
     * @param notification that holds all the information about received notification
     */
    @Override
    public void onNotification(IBSNotification notification) {
        // By default only logs; subclasses override it to react to notifications.
        Log.d(TAG_LOG, "====== new SSE notification received in Setting Fragments class " + this.getClass().getName());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also removed here, as a second call, in case the fragment is destroyed without passing
        // through onDetach first.
        SseUtils.removeSSEListener(this);
    }


    /**
     * Returns true by default; subclasses may override it.
     */
    public boolean allowBackPressed() {
        return true;
    }
}
