/*
 * Contract the action step presenter uses to drive its screen: set or hide a message, supply or
 * hide one legacy alarm entry, and register the listener that receives that entry's check and edit
 * taps.
 */
package com.torvilor.android.modes.action;

import android.support.annotation.Nullable;
import android.text.Spannable;

import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.base.view.SettingsListView;

public interface ModeWizardActionView extends SettingsListView {

    interface LegacyAlarmActionListener {
        void onLegacyAlarmChecked(boolean checked);
        void onLegacyAlarmEditClicked();
    }

    void setMessage(@Nullable Spannable msg);

    void setLegacyAlarmActionListener(LegacyAlarmActionListener listener);
    void setLegacyAlarmItem(@Nullable EntryItem item);

}
