/*
 * Counts activity lifecycle callbacks across the whole process to decide whether the application
 * is visible (more starts than stops) or in the foreground (more resumes than pauses), and tells
 * registered listeners when either answer flips. The four counters are static, so every handler
 * instance reads and changes the same totals, while each instance keeps its own listener map keyed
 * by activity class name. Activities that implement the listener interface register themselves on
 * creation and are removed on destruction, and the activities in the ignored list never touch the
 * counters.
 */
package com.torvilor.android.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.activity.AnswerCallActivity;
import com.torvilor.android.activity.DoorbellCallActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.TransparentPermissionActivity;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Extension for application class to track
 application's visibility and application's activities
 resumed state.
 */

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = MyLifecycleHandler.class.getName();

    /**
     * Activities of these classes are left out of all four counters, so showing or leaving them
     * never changes visibility or foreground state.
     */
    private static final Class[] IGNORED_ACTIVITIES = {AnswerCallActivity.class, DoorbellCallActivity.class};

    /**
     * Counters only ever grow and state comes from comparing pairs: resumed 3 and paused 2 means
     * foreground, and one more pause makes it 3 and 3, so background.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    /**
     * Keyed by activity class name, so there is at most one listener per class; putIfAbsent keeps
     * the first one and ignores later instances of the same class.
     */
    private ConcurrentMap<String,IChangeListener> listeners = null;

    /**
     * Tracked listener interface
     */

    public interface IChangeListener {
        void foregroundChanged(boolean isForeground);

        void visibilityChanged(boolean isVisible);
    }

    public void addListener(Activity activity, IChangeListener listener){
        listeners.putIfAbsent(activity.getClass().getName(), listener);
    }

    public void addListener(String activity, IChangeListener listener){
        listeners.putIfAbsent(activity, listener);
    }
    
    /**
     * Removes whatever listener is stored under this activity's class name, whichever instance
     * added it.
     */
    public void removeListener(Activity activity){
        listeners.remove(activity.getClass().getName());
    }

    public MyLifecycleHandler() {
        listeners = new ConcurrentHashMap<String, IChangeListener>(10);
    }

    ///// Application's lifecycle changes

    private void notifyAboutForegroundChanges(boolean isInForeground) {
        // A listener removed during the loop can make get return null; that exception, like any
        // thrown by a listener, is swallowed so one failure does not stop the rest being notified.
        Iterator<String> iterator = listeners.keySet().iterator();
        while (iterator.hasNext()) {
            try{
                String name = iterator.next();
                listeners.get(name).foregroundChanged(isInForeground);
            }catch (Throwable t){
                // ignore
            }
        }
    }

    private void notifyAboutVisibilityChanges(boolean isVisible) {
        Iterator<String> iterator = listeners.keySet().iterator();
        while (iterator.hasNext()) {
            try{
                String name = iterator.next();
                listeners.get(name).visibilityChanged(isVisible);
            }catch (Throwable t){
                // ignore
            }
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(LOG_TAG,"============application activity created. onActivityCreated: " + activity.getClass().getName());
        // While the permission activity reports itself as in use, every other activity being
        // created launches it again in a new task; the permission activity itself is excluded so
        // its own creation does not start another copy.
        if (!(activity instanceof TransparentPermissionActivity) && TransparentPermissionActivity.isUsed()) {
            Intent intent = new Intent(AppSingleton.getInstance().getApplicationContext(), TransparentPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        // Activities subscribe just by implementing the listener interface; registration happens
        // here and is undone in onActivityDestroyed.
        if (activity instanceof IChangeListener) {
            addListener(activity, (IChangeListener) activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(LOG_TAG,"============application activity created. onActivityDestroyed: " + activity.getClass().getName());
        removeListener(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isActivityIgnored(activity.getClass())) return;

        // Listeners are told only when the before and after answers differ. Because Android pauses
        // the old activity before resuming the new one, switching between two counted activities
        // reports false and then true.
        boolean beforeState = isApplicationInForeground();
        ++resumed;
        boolean afterState = isApplicationInForeground();
        Log.d(LOG_TAG,"============application is in foreground. onActivityResumed: " + afterState + " activity:" + activity.getClass().getName());
        if (beforeState != afterState) {
            notifyAboutForegroundChanges(afterState);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isActivityIgnored(activity.getClass())) return;

        boolean beforeState = isApplicationInForeground();
        ++paused;
        boolean afterState = isApplicationInForeground();
        Log.d(LOG_TAG,"============application is in foreground. onActivityPaused: " + afterState + " activity:" + activity.getClass().getName());
        if (beforeState != afterState) {
            notifyAboutForegroundChanges(afterState);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d(LOG_TAG,"============application activity saved instance. onActivitySaveInstanceState: " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isActivityIgnored(activity.getClass())) return;
        // The new activity starts before the old one stops, so moving between counted activities
        // keeps started above stopped and sends no visibility change.
        boolean beforeState = isApplicationVisible();
        ++started;
        boolean afterState = isApplicationVisible();
        Log.d(LOG_TAG,"============application is visible. onActivityStarted: " + afterState + " activity:" + activity.getClass().getName());
        if (beforeState != afterState) {
            notifyAboutVisibilityChanges(afterState);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isActivityIgnored(activity.getClass())) return;

        boolean beforeState = isApplicationVisible();
        ++stopped;
        boolean afterState = isApplicationVisible();
        Log.d(LOG_TAG,"============application is visible. onActivityStopped: " + afterState + " activity:" + activity.getClass().getName());
        if (beforeState != afterState) {
            notifyAboutVisibilityChanges(afterState);
        }
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public static boolean isActivityIgnored(Class clazz) {
        // Matches by exact class equality, so subclasses of the ignored activities are still
        // counted.
        return Stream.of(IGNORED_ACTIVITIES).anyMatch(ignoredClass -> ignoredClass.equals(clazz));
    }
}
