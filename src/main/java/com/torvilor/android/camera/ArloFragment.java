package com.torvilor.android.camera;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torvilor.android.utils.KeyboardUtils;

/**
 * Base of the fragments shown in the main screen's tabs. The tab listener tells a fragment when
 * its tab is selected or left, so it can start and stop its work.
 */
public class ArloFragment extends Fragment {

    /**
     * Called when this fragment's tab becomes the selected one.
     */
    public void onTabSelected() {
    }

    /**
     * Called when another tab is selected in place of this fragment's tab.
     */
    public void onTabUnselected() {
    }

    /**
     * Hides the soft keyboard of the view that has focus, if any.
     */
    public static void hideSoftKeyboard(Activity activity) {
        KeyboardUtils.hideSoftKeyboard(activity);
    }

    /**
     * Every view under view that is not a text field hides activity's soft keyboard when touched.
     */
    public void setupUI(View view, Activity activity) {
        KeyboardUtils.setHideOnTouch(view, activity);
    }
}
