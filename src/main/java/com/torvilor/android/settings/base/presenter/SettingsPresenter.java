/*
 * Base presenter for settings screens. It resolves strings and colors through the application
 * singleton and passes loading and error display on to the bound view. The event methods are empty
 * hooks for subclasses; the view fragments call them for bar actions, back presses, data model
 * changes and device notifications.
 */
package com.torvilor.android.settings.base.presenter;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.settings.base.view.SettingsView;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.mvp.BasePresenter;

public abstract class SettingsPresenter<V extends SettingsView> extends BasePresenter<V> {

    //Protected Methods
    //*******************************************************
    protected String getString(@StringRes int id) {
        return AppSingleton.getInstance().getString(id);
    }

    protected String getString(@StringRes int id, Object... args) {
        return AppSingleton.getInstance().getString(id, args);
    }

    /**
     * Uses the theme-less Resources.getColor, which is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    protected int getColor(@ColorRes int id) {
        return AppSingleton.getInstance().getResources().getColor(id);
    }

    /**
     * The null check lets a late callback arriving with no view bound do nothing instead of
     * failing.
     */
    public void stopLoading(){
        if(getView() != null){
            getView().stopLoading();
        }
    }

    //Events
    //*******************************************************
    public void onAction(){}

    public void onBack(){}

    public void displayError(String errorMessage) {
        if(getView() != null){
            getView().displayError(errorMessage);
        }
    }

    public void onDataModelChange(DataModelEventClass eventClass) { }

    public void onNotification(DeviceNotification notification) { }

}
