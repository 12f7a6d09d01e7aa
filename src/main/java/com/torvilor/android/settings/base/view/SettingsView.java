/*
 * Operations a settings screen offers its presenter. These cover back navigation and the
 * navigator, building the presenter from arguments, showing alerts, dialogs and errors, a loading
 * indicator, and control of the header bar's title and action text.
 */
package com.torvilor.android.settings.base.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.utils.alert.AlertModel;
import com.torvilor.android.utils.mvp.BaseView;

public interface SettingsView extends BaseView {
    void onBack();
    SettingsRouter.Navigator getNavigator();
    SettingsPresenter createPresenter(Bundle args);
    void displayAlertDialog(AlertModel alertModel);
    void displayDialog(DialogFragment fragment);
    void displayError(String message);
    void startLoading();
    void stopLoading();
    void setBarTitle(String title);
    void setBarActionText(String title);
    void setBarActionEnabled(boolean enabled);
    ImageView getAlertView();
}
