/*
 * Routes settings screens by passing activity and fragment launches to the Navigator given at
 * construction. toDevices builds an intent for MainScreenActivity that replaces the current task.
 * runAfterDeviceSupportInitialized defers a Runnable until DeviceSupport reports that it is
 * initialized, and relays load start and finish to an optional listener.
 */
package com.torvilor.android.settings.base;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.DeviceSupport;

public class SettingsRouter {

    //Fields
    //*******************************************************
    private Navigator navigator;

    //Constructors
    //*******************************************************
    public SettingsRouter(@NonNull Navigator navigator){
        this.navigator = navigator;
    }

    //Public Methods
    //*******************************************************
    public void toDevices(){
        Intent intent = new Intent(getContext(), MainScreenActivity.class);
        // NEW_TASK together with CLEAR_TASK makes the main screen the root of a fresh task, so the
        // settings screens beneath it are discarded.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    //Protected Methods
    //*******************************************************
    protected void startActivity(Intent intent){
        navigator.startActivity(intent);
    }

    protected void startFragment(SupportFragmentKlassBundle bundle){
        navigator.startFragment(bundle);
    }

    protected Context getContext(){
        return navigator.getContext();
    }

    /**
     * The listener may be null, and the anonymous callback checks it before each notification. It
     * passes true when loading starts and false when loading finishes, and the runnable itself
     * only runs through the callback's run method.
     */
    protected void runAfterDeviceSupportInitialized(@NonNull Runnable runnable, @Nullable OnLoadingListener listener){
        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void onLoadStarted() {
                if(listener != null){
                    listener.onLoading(true);
                }
            }

            @Override
            public void onLoadFinished() {
                if(listener != null){
                    listener.onLoading(false);
                }
            }

            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    //Interfaces
    //*******************************************************
    public interface Navigator {
        void startActivity(Intent intent);
        void startFragment(SupportFragmentKlassBundle bundle);
        Context getContext();
    }

    public interface OnLoadingListener {
        void onLoading(boolean isLoading);
    }

}
