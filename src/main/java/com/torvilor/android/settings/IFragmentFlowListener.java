package com.torvilor.android.settings;

import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

/** interface which contain functionality to go to the next fragment
 *
 */
public interface IFragmentFlowListener {
    /**
     * Moves to the fragment described by the given class and bundle.
     */
    void nextFragment(SupportFragmentKlassBundle nextFragmentKlassBundle);
    void onBack();
    void clearFragmentsBackStack();
}
