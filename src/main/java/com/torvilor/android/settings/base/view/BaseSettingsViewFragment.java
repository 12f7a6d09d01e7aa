/*
 * Base for full-screen settings fragments that own the action bar. It creates a presenter from the
 * fragment arguments in onCreate, binds it when the view is created and unbinds it in
 * onDestroyView. Between onStart and onStop it reports visibility and listens for server-sent
 * notifications and data model changes. Bar text clicks become presenter onBack or onAction calls.
 * Loading uses the application wait dialog, errors go to the model's UI error report, and the
 * Navigator it returns starts activities or next fragments from this fragment.
 */
package com.torvilor.android.settings.base.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.EventObject;

public abstract class BaseSettingsViewFragment extends SettingsBaseFragment implements SettingsView, DataModelEventClassListener {

    //Fields
    //*******************************************************
    private SettingsPresenter mPresenter;

    //Public Methods
    //*******************************************************
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null presenter triggers onBack, which queues a back press. The view lifecycle methods
        // and the notification and data model handlers then check for null, so the fragment can
        // come down without calling into a presenter.
        mPresenter = createPresenter(getArguments());
        if(mPresenter == null){
            onBack();
        }
    }

    @Override
    @CallSuper
    public void onTextCmdClick(String tag) {
        // The tag is compared first with the back label and then with the current right-bar text,
        // so the action is matched by its displayed string, and the back branch wins if both are
        // equal. On back, the presenter is told first and then the activity performs its back
        // press. Overrides must call this method, as @CallSuper requires.
        if(tag.equals(getBackString())){
            mPresenter.onBack();
            getActivity().onBackPressed();
        } else if (tag.equals(bar.getTextView(ThreeActionsBar.COMMAND.RIGHT).getText().toString())) {
            mPresenter.onAction();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mPresenter != null) {
            mPresenter.bind(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SseUtils.addSSEListener(this);
        VuezoneModel.addDataModelListener(this);
        if(mPresenter != null) {
            mPresenter.onViewVisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
        VuezoneModel.removeDataModelListener(this);
        if(mPresenter != null) {
            mPresenter.onViewInvisible();
        }
    }

    @Override
    public void setBarTitle(String title) {
        bar.setCenterText(title);
    }

    @Override
    public void setBarActionEnabled(boolean enabled) {
        bar.setRightEnabled(enabled);
    }

    @Override
    public void setBarActionText(String string) {
        bar.setRightText(string);
    }

    @Override
    public void startLoading(){
        // The wait dialog is started on the current activity through the application singleton
        // instead of being held by this fragment.
        AppSingleton.getInstance().startWaitDialog(getActivity());
    }

    @Override
    public void stopLoading(){
        AppSingleton.getInstance().stopWaitDialog();
    }

    @Override
    public void finish() {
        delayedFinish();
    }

    @Override
    public void displayDialog(DialogFragment dialog) {
        // The dialog is tagged with its own simple class name in this fragment's FragmentManager.
        dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
    }

    @Override
    public void displayError(String errorMessage) {
        // The error goes to the model's UI error report with a null first argument instead of
        // being shown here.
        VuezoneModel.reportUIError(null, errorMessage);
    }

    @Override
    public ImageView getAlertView(){
        return super.getAlertView();
    }

    @Override
    public SettingsRouter.Navigator getNavigator() {

        // A new Navigator is built on every call. Each of its methods looks up the activity when
        // invoked, so once the fragment is detached getContext returns null and startActivity does
        // nothing.
        return new SettingsRouter.Navigator() {
            @Override
            public Context getContext() {
                return BaseSettingsViewFragment.this.getActivity();
            }

            @Override
            public void startActivity(Intent intent) {
                if(getActivity() != null) {
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void startFragment(SupportFragmentKlassBundle bundle) {
                startNextFragment(bundle);
            }

        };
    }

    protected SettingsPresenter getPresenter(){
        return mPresenter;
    }

    @Override
    public void post(@NonNull Runnable runnable) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public void onBack(){
        // The activity is checked again inside the runnable, because the fragment may have been
        // detached by the time a queued back press runs.
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // The superclass handler runs first, whether or not there is a presenter.
        super.onNotification(notification);
        if (!isAdded() || mPresenter == null) {
            return;
        }
        mPresenter.onNotification((DeviceNotification) notification);
    }

    @Override
    public void handleDataModelChange(EventObject eventClass) {
        if (!isAdded() || mPresenter == null) {
            return;
        }
        mPresenter.onDataModelChange((DataModelEventClass) eventClass);
    }

    @Override
    public void displayAlertDialog(AlertModel alert) {
        new AlertCreator(alert).createAndShowAlert(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Unbinding happens before super.onDestroyView, so the presenter lets go of the view
        // before the view is torn down. The next onViewCreated binds it again.
        if(mPresenter != null) {
            mPresenter.unbind();
        }
        super.onDestroyView();
    }
}
