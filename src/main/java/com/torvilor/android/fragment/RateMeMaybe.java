/*
 * Keeps its counters in a private SharedPreferences file and does all its work from run: run
 * counts the launch, stores the counts, checks whether a prompt is due and, when it is, records
 * the prompt before showing the dialog built by showPrompt. setPromptMinimums must be called
 * before run; with the default zeros, every run is due until the user answers Rate or Never.
 */
package com.torvilor.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;

/**
 * Asks the user now and then to rate the app. Each run counts a launch; the first prompt comes
 * once both the launch and the day minimums since the first launch are reached, later prompts
 * once the "next" minimums since the last prompt are reached. "Never" stops the prompts for
 * good, "Rate" opens the app's store page.
 */
public class RateMeMaybe {

    private static final String TAG = RateMeMaybe.class.getSimpleName();

    private static final String PREFERENCES = "RateMeMaybe";
    private static final String PREF_LAUNCHES = "launches";
    private static final String PREF_FIRST_LAUNCH = "firstLaunch";
    private static final String PREF_LAST_PROMPT = "lastPrompt";
    private static final String PREF_LAUNCHES_SINCE_PROMPT = "launchesSincePrompt";
    private static final String PREF_DONT_SHOW_AGAIN = "dontShowAgain";

    /**
     * Day minimums are multiplied by this long, so the product is computed in long and large day
     * counts cannot overflow int.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity mActivity;
    private int mMinLaunchesUntilInitialPrompt = 0;
    private int mMinDaysUntilInitialPrompt = 0;
    private int mMinLaunchesUntilNextPrompt = 0;
    private int mMinDaysUntilNextPrompt = 0;
    private boolean mRunWithoutPlayStore = false;

    public RateMeMaybe(Activity activity) {
        mActivity = activity;
    }

    public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
                                  int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        mMinLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
        mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
        mMinLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
        mMinDaysUntilNextPrompt = minDaysUntilNextPrompt;
    }

    /**
     * With false, no prompt is shown on a device without the Play Store app.
     */
    public void setRunWithoutPlayStore(boolean runWithoutPlayStore) {
        mRunWithoutPlayStore = runWithoutPlayStore;
    }

    public void run() {
        if (mActivity == null) {
            return;
        }
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        // Both Rate and Never set this flag, and returning here also stops the launch counts from
        // growing.
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }
        // This return comes before the counting too, so runs on a device without the store app are
        // not counted.
        if (!mRunWithoutPlayStore && !isPlayStoreInstalled()) {
            return;
        }

        long now = System.currentTimeMillis();
        int launches = prefs.getInt(PREF_LAUNCHES, 0) + 1;
        int launchesSincePrompt = prefs.getInt(PREF_LAUNCHES_SINCE_PROMPT, 0) + 1;
        // On the first counted run nothing is stored yet, so now becomes the first launch and the
        // day count starts from it.
        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, now);
        long lastPrompt = prefs.getLong(PREF_LAST_PROMPT, 0);
        prefs.edit().putInt(PREF_LAUNCHES, launches)
                .putInt(PREF_LAUNCHES_SINCE_PROMPT, launchesSincePrompt)
                .putLong(PREF_FIRST_LAUNCH, firstLaunch).apply();

        boolean isDue;
        // A stored prompt time of 0 means no prompt has been shown, so the initial minimums apply.
        // With 5 launches and 3 days, a fifth launch 2 days after the first is not due, but a
        // sixth launch on day 4 is.
        if (lastPrompt == 0) {
            isDue = launches >= mMinLaunchesUntilInitialPrompt
                    && now - firstLaunch >= mMinDaysUntilInitialPrompt * DAY_MILLIS;
        } else {
            isDue = launchesSincePrompt >= mMinLaunchesUntilNextPrompt
                    && now - lastPrompt >= mMinDaysUntilNextPrompt * DAY_MILLIS;
        }
        if (isDue) {
            // The prompt is recorded before the dialog shows, so the neutral button or a dismissal
            // still waits for the next minimums; the counter goes to 0, so the next run counts as
            // 1.
            prefs.edit().putLong(PREF_LAST_PROMPT, now).putInt(PREF_LAUNCHES_SINCE_PROMPT, 0).apply();
            showPrompt(prefs);
        }
    }

    private void showPrompt(final SharedPreferences prefs) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.rmm_dialog_title)
                .setMessage(R.string.rmm_dialog_message)
                .setPositiveButton(R.string.rmm_dialog_positive, (dialog, which) -> {
                    // The flag is set before the store page opens, so prompts stop even when no
                    // app can open it.
                    prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    openStorePage();
                })
                .setNeutralButton(R.string.rmm_dialog_neutral, null)
                .setNegativeButton(R.string.rmm_dialog_negative, (dialog, which) ->
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply())
                .show();
    }

    private void openStorePage() {
        String packageName = mActivity.getPackageName();
        try {
            // The market: link is tried first; the web address is the fallback, and when neither
            // can be opened the error is only logged.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "No app can open the store page");
            }
        }
    }

    private boolean isPlayStoreInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException when the Play Store package is not
            // installed, which becomes false.
            mActivity.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
