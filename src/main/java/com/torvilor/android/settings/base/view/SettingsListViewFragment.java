/*
 * Base list settings screen that gives BaseSettingsListViewFragment the default list layout and
 * list id. It fills the header bar from getHeaderTexts, which subclasses can override.
 */
package com.torvilor.android.settings.base.view;

import android.view.View;

import com.torvilor.android.R;

/**
 * Settings list view fragment.
 * <p/>
 */
public abstract class SettingsListViewFragment extends BaseSettingsListViewFragment {

	@Override
	protected ListViewBundle getListViewBundle() {
		return new ListViewBundle(R.layout.settings_default_listview, R.id.settings_listview);
	}

    @Override
    public void setupHeader(View layout) {
        View barLayout = layout.findViewById(R.id.settings_bar);
        // Layouts without a settings bar are allowed, and the header step is then skipped.
        if (barLayout == null) {
            return;
        }

        String[] labels = getHeaderTexts();
        bar.setup(barLayout, labels, null, this);
    }

    protected String[] getHeaderTexts() {
        // Three header slots: the back label, an empty middle title and no third action.
        return new String[]{getBackString(), "", null};
    }

}
