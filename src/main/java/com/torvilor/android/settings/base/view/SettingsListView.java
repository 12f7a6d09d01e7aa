/*
 * Contract for a settings screen that shows a list of Item rows. A presenter hands it the rows
 * through setItems and registers a separate listener for each kind of row interaction: seek bar,
 * edit, radio, check, switch and plain row click.
 */
package com.torvilor.android.settings.base.view;

import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;

import java.util.List;

/**
 * Settings list view
 * <p/>
 */
public interface SettingsListView extends SettingsView {
    void setItems(List<Item> items);

    void setOnSeekbarChangeListener(ISeekBarChangedListener listener);
    void setOnEditClickListener(OnSettingEditClickListener listener);
    void setOnRadioClickListener(IRadioClickedListener listener);
    void setOnCheckClickListener(ICheckClickedListener listener);
    void setOnItemClickListener(OnItemClickListener listener);
    void setOnSwitchClickListener(ISwitchClicked listener);

    /**
     * Callback for a tap on a whole row, receiving the Item behind it rather than a position.
     */
    interface OnItemClickListener {
        void onItemClick(Item item);
    }
}
