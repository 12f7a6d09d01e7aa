/*
 * Runs after DeviceSupport has finished initialising. It looks up the knowledge-base article for
 * VIDEOS_TO_SD_CARD_4K and shows it in a web support dialog, using the given rule editor
 * fragment's fragment manager.
 */
package com.torvilor.android.settings;

import com.torvilor.android.setup.ArloSmartArticles;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;

class SettingsRuleEditorVideosSupportRunnable extends DeviceSupport.AfterInitializedRunnable {

    final SettingsRuleEditorFragment fragment;

    SettingsRuleEditorVideosSupportRunnable(SettingsRuleEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        PopupWebSupportDialog dialog = PopupWebSupportDialog.newInstance(null,
                DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.VIDEOS_TO_SD_CARD_4K.toString()));
        dialog.show(fragment.getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
    }
}
