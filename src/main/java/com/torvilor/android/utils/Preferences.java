/*
 * Static accessors for one-time show/hide flags and a set of device ids, all kept in the app's
 * private shared preferences file "Phoenix", reached through AppSingleton. Each flag has a reader
 * and a writer that use the name of the same PREFERENCES_NAMES constant as key, so a pair only
 * matches while both name that constant. Readers default to true, so a flag that has never been
 * written means show. Writers save synchronously with commit, except the cloud storage banner,
 * which uses apply.
 */
package com.torvilor.android.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    /**
     * Returns true until setShowArloBabyTourEducational(false) has been stored.
     */
    public static boolean canShowArloBabyTourEducational() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showArloBabyTourEducational.name(), true);
    }

    /**
     * commit writes to disk before returning; its boolean success result is ignored here.
     */
    public static void setShowArloBabyTourEducational(boolean show) {
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showArloBabyTourEducational.name(), show);
        editor.commit();
    }


    public static boolean canShowAirSensorTimelinesEducational() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showAirSensorTimelinesEducational.name(), true);
    }

    /**
     * Pairs with canShowAirSensorTimelinesEducational through the same key, although the method
     * name ends in Education rather than Educational.
     */
    public static void setShowAirSensorTimelinesEducation(boolean show) {
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showAirSensorTimelinesEducational.name(), show);
        editor.commit();
    }


    /**
     * Here the writer comes before its reader; both use the showEditSensorSettingsEducational key.
     */
    public static void setShowEditSensorSettingsEducational(boolean show) {
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showEditSensorSettingsEducational.name(), show);
        editor.commit();
    }

    public static boolean canShowEditSensorSettingsEducational() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showEditSensorSettingsEducational.name(), true);
    }



    /**
     * cansShowSoundPlayerPlayListEducational reads the key written by
     * setShowSoundPlayerPlayListEducational and defaults to true.
     */
    public static boolean cansShowSoundPlayerPlayListEducational(){
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showSoundPlayerPlayListEducational.name(), true);
    }

    public static void setShowSoundPlayerPlayListEducational(boolean show){
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showSoundPlayerPlayListEducational.name(), show);
        editor.commit();
    }

    public static boolean canShowAddSoundEducational(){
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showAddSoundEducational.name(), true);
    }

    public static void setShowAddSoundEducational(boolean show){
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showAddSoundEducational.name(), show);
        editor.commit();
    }

    /**
     * Defaults to true, so the request is offered until a false value is stored.
     */
    public static boolean shouldShowGeofencingPermissionRequest() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showGeofencingPermissionRequest.name(), true);
    }

    public static void setShowGeofencingPermissionRequest(boolean show) {
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showGeofencingPermissionRequest.name(), show);
        editor.commit();
    }

    public static boolean canShowSmartActionsLayout(){
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showSmartActionsLayout.name(), true);
    }

    public static void setShowSmartActionsLayout(boolean show){
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showSmartActionsLayout.name(), show);
        editor.commit();
    }

    public static boolean canShowCloudStorageBanner(){
        return AppSingleton.getInstance().getSharedPreferences("Phoenix",
                Activity.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.showCloudStorageBanner.name(), true);
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a read
     * straight after sees the new value, but the write can be lost if the process dies before it
     * finishes.
     */
    public static void setShowCloudStorageBanner(boolean show){
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                Activity.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.showCloudStorageBanner.name(), show);
        editor.apply();
    }

    /**
     * Passing null removes the key, after which the getter returns an empty set. Store a new set
     * rather than changing and passing back the instance the getter returned, since the editor may
     * not treat that same instance as changed.
     */
    public static void setAudioStreamDisplayingDeviceIds(Set<String> deviceIds) {
        SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).edit();
        editor.putStringSet(Constants.PREFERENCES_NAMES.audioStreamDisplayingDeviceIds.name(), deviceIds);
        editor.commit();
    }

    /**
     * The new empty HashSet is returned only when the key is absent; a stored set comes back as
     * held by SharedPreferences and should not be modified in place.
     */
    public static Set<String> getAudioStreamDisplayingDeviceIds() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Activity.MODE_PRIVATE).
                getStringSet(Constants.PREFERENCES_NAMES.audioStreamDisplayingDeviceIds.name(),new HashSet<>());
    }

}
