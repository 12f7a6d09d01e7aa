/*
 * Base for settings fragments nested inside a parent fragment that implements SettingsView. It
 * creates its presenter from the fragment arguments through createPresenter and binds it once the
 * view exists. Between onStart and onStop it listens for server-sent notifications and data model
 * changes and passes both to the presenter. Loading, dialogs, errors, alerts, navigation and back
 * are delegated to the parent, while calls that set the bar title, action text or action state are
 * ignored.
 */
package com.torvilor.android.settings.base.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.EventObject;

public abstract class BaseSettingsChildViewFragment extends Fragment implements SettingsView, INotificationListener, DataModelEventClassListener {

    //Fields
    //*******************************************************
    private final static String TAG = BaseSettingsChildViewFragment.class.getSimpleName();

    private SettingsPresenter mPresenter;
    private SettingsView parent;

    //Public Methods
    //*******************************************************
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter(getArguments());
        if(mPresenter == null){
            Log.e(TAG, "Presenter not found");
            onBack();
        }

        // The parent must be the direct parent fragment and must implement SettingsView. A child
        // hosted by an activity, or by any other fragment, gets the exception below and fails
        // during creation.
        Fragment fragment = getParentFragment();
        if(fragment != null && fragment instanceof SettingsView){
            parent = (SettingsView)fragment;
        }

        if(parent == null){
            throw new IllegalArgumentException("Should be added to a fragment implementing SettingsView");
        }
    }

    protected SettingsView getParent(){
        return parent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until onCreateView has returned, so presenter calls made after bind find
        // the layout inflated.
        mPresenter.bind(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listeners are added here and removed in onStop, so events reach the presenter only
        // while the fragment is started. onViewVisible and onViewInvisible mark the same window.
        SseUtils.addSSEListener(this);
        VuezoneModel.addDataModelListener(this);
        mPresenter.onViewVisible();
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
        VuezoneModel.removeDataModelListener(this);
        mPresenter.onViewInvisible();
    }

    @Override
    public void finish() {
        //Not supported
    }

    @Override
    public void setBarTitle(String title) {
    }

    @Override
    public void setBarActionEnabled(boolean enabled) {
    }

    @Override
    public void setBarActionText(String string) {
    }

    @Override
    public void startLoading(){
        parent.startLoading();
    }

    @Override
    public void stopLoading(){
        parent.stopLoading();
    }

    @Override
    public void displayDialog(DialogFragment dialog) {
        parent.displayDialog(dialog);
    }

    @Override
    public void displayError(String errorMessage) {
        parent.displayError(errorMessage);
    }

    @Override
    public ImageView getAlertView(){
        return parent.getAlertView();
    }

    @Override
    public SettingsRouter.Navigator getNavigator() {
        return parent.getNavigator();
    }

    @Override
    public void onBack(){
        parent.onBack();
    }

    @Override
    public void post(@NonNull Runnable runnable) {
        // The runnable is dropped while the fragment has no activity. Otherwise runOnUiThread runs
        // it at once when already on the UI thread and queues it when called from another thread.
        if(getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // The isAdded check skips events that arrive after the fragment has left its activity. The
        // cast expects every SSE event to be a DeviceNotification, just as the data model handler
        // below expects a DataModelEventClass; any other type throws ClassCastException.
        if (!isAdded()) {
            return;
        }
        mPresenter.onNotification((DeviceNotification) notification);
    }

    @Override
    public void handleDataModelChange(EventObject eventClass) {
        if (!isAdded()) {
            return;
        }
        mPresenter.onDataModelChange((DataModelEventClass) eventClass);
    }

    @Override
    public void displayAlertDialog(AlertModel alert) {
        parent.displayAlertDialog(alert);
    }
}
