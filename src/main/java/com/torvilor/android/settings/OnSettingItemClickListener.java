/*
 * Declares callbacks for moving to a next settings fragment, recording a modified flag and
 * clearing the back stack.
 */
package com.torvilor.android.settings;

import com.torvilor.android.utils.SettingsFragmentKlassBundle;

public interface OnSettingItemClickListener {
    void nextFragment(SettingsFragmentKlassBundle klassBundle);
    void setModifiedFlag(boolean modified);
    void clearFragmentsBackStack();
}
