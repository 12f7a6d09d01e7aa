/*
 * Describes one step of an educational overlay: a title, a message, an optional image and two
 * integer offsets, tagged with the type it was built for. educationalLayerItemBuilder maps a type
 * to its string and drawable resources and passes them to the constructor, which loads the image
 * at once. dontShowAgain and setDontShowAgain share one string set in the app's private
 * preferences file, keyed by type name. Once one item is marked as shown, every item of the same
 * type reports true. The image field is transient, so a deserialized copy has no image until one
 * is set again.
 */
package com.torvilor.android.educational;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class EducationalLayerItem implements Serializable {

    /**
     * Public and mutable, and the preference methods read it on each call, so changing it after
     * setDontShowAgain makes dontShowAgain check a different entry.
     */
    public EducationalLayerItemType itemType;

    private String message;
    private String title;
    /**
     * Loaded once in the constructor from the application singleton's context, not from the
     * context given to the builder; null when no image id was given and after deserialization.
     */
    private transient Drawable educationalImage;
    /**
     * Offsets are stored and returned exactly as given; this class applies no unit or range to
     * them.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Constructor for EducationalLayerItem
     *
     * @param title  title of layer
     * @param message message of layer
     * @param imageId drawable resource id of layer image, or -1 for no image
     * @param offsetX x offset
     * @param offsetY y offset
     * @param type educational layer item type
     */
    public EducationalLayerItem(String title, String message, int imageId, int offsetX, int offsetY, EducationalLayerItemType type) {

        this.title = title;
        this.message = message;

        // -1 means no image, as used by the text-only types in the builder; any other value is
        // looked up as a drawable resource, and an unknown id makes the lookup throw
        // Resources.NotFoundException.
        if(imageId == -1) {
            educationalImage = null;
        }
        else {
            educationalImage = ContextCompat.getDrawable(AppSingleton.getInstance().getApplicationContext(),imageId);
        }

        this.offsetX = offsetX;
        this.offsetY = offsetY;

        itemType = type;
    }

    /**
     * Builds the item for a type from fixed string, drawable and offset resources, e.g.
     * PlayerControls gets the camera dialog 3 title and message, its player-controls image and
     * offsets (0, -18). Types whose case only breaks, and any type with no case, leave the switch
     * and get null, so callers must check the result. The context supplies only the strings.
     */
    public static EducationalLayerItem educationalLayerItemBuilder(Context context, EducationalLayerItemType type) {
        Resources res = context.getResources();
        // Each call builds a fresh item; nothing is cached, so repeated calls reload the strings
        // and the drawable.
        switch (type) {
            // These cases carry no content and leave the switch, ending in the null return below.
            case BBCAddSound:
                break;
            case BBCAirSensors:
                break;
            case BBCAirSensorsTimeline:
                break;
            case BBCAlwaysListening:
                break;
            case BBCEditSound:
                break;
            case BBCLocalMode:
                break;
            case BBCMusicPlayer:
                break;
            case BBCNightLight:
                break;
            case BBCPlaylist:
                break;
            case BBCSettings:
                break;
            case BBCTimer:
                break;
            case ArloQSensors:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_camera_dialog4_title), res.getString(R.string.system_educational_layer_camera_dialog4_message), R.drawable.ic_educational_arloq_sensors, 15, -5, type);
            case ArloQActions:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_camera_dialog5_title), res.getString(R.string.system_educational_layer_camera_dialog5_message), R.drawable.ic_educational_arloq_header_bar_right_icons, 3, 3, type);
            case NonArloQSensors:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_camera_dialog1_title), res.getString(R.string.system_educational_layer_camera_dialog1_message), R.drawable.ic_educational_sensors, 10, -5, type);
            case NonArloQActions:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_camera_dialog2_title), res.getString(R.string.system_educational_layer_camera_dialog2_message), R.drawable.ic_educational_header_bar_right_icons, -5, -4, type);
            case PlayerControls:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_camera_dialog3_title), res.getString(R.string.system_educational_layer_camera_dialog3_message), R.drawable.ic_educational_player_controls, 0, -18, type);
            case WhatAreModes:
                // Text-only entries pass -1 so the constructor leaves the image null, with both
                // offsets 0.
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_modes_dialog1_title), res.getString(R.string.system_educational_layer_modes_dialog1_message), -1, 0, 0, type);
            case CreateMode:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_modes_dialog2_title), res.getString(R.string.system_educational_layer_modes_dialog2_message), R.drawable.ic_educational_add_mode, 0, -29, type);
            case EditMode:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_modes_dialog3_title), res.getString(R.string.system_educational_layer_modes_dialog3_message), R.drawable.ic_educational_mode_edit_pencil, 15, -12, type);
            case ModeSummary:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_modes_dialog4_title), res.getString(R.string.system_educational_layer_modes_dialog4_message), -1, 0, 0, type);
            case StorageSD:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_storage_sd_dialog1_title), res.getString(R.string.system_educational_layer_storage_sd_dialog1_message), -1, 0, 0, type);
            case StorageUSB:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_storage_usb_dialog1_title), res.getString(R.string.system_educational_layer_storage_usb_dialog1_message), -1, 0, 0, type);
            case GeofencingModeInfo:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_geofencing_dialog1_title), res.getString(R.string.system_educational_layer_geofencing_dialog1_message), R.drawable.ic_educational_geofencing_mode, 0, 0, type);
            case GeofencingLocationInfo:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_geofencing_dialog2_title), res.getString(R.string.system_educational_layer_geofencing_dialog2_message), -1, 0, 0, type);
            case GeofencingCameraStatesInfo:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_geofencing_dialog3_title), res.getString(R.string.system_educational_layer_geofencing_dialog3_message), -1, 0, 0, type);
            case GenfencingSummaryInfo:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_geofencing_dialog4_title), res.getString(R.string.system_educational_layer_geofencing_dialog4_message), -1, 0, 0, type);
            case GeofencingDevicesInfo:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_geofencing_dialog5_title), res.getString(R.string.system_educational_layer_geofencing_dialog5_message), -1, 0, 0, type);
            case GeofencingOperationInfo:
                return new EducationalLayerItem(res.getString(R.string.system_educational_layer_geofencing_dialog6_title), res.getString(R.string.system_educational_layer_geofencing_dialog6_message), -1, 0, 0, type);
        }

        return null;
    }

    /**
     * Get EducationalLayerItem message
     */
    public String getMessage() { return message; }

    /**
     * Set EducationalLayerItem message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get EducationalLayerItem title
     */
    public String getTitle() { return title; }

    /**
     * Set EducationalLayerItem title
     */
    public void setTitle(String title) { this.title = title; }

    /**
     * Get EducationalLayerItem educational image
     */
    public Drawable getEducationalImage() { return educationalImage; }

    /**
     * Set EducationalLayerItem educational image
     */
    public void setEducationalImage(Drawable image) { this.educationalImage = image; }

    /**
     * Get EducationalLayerItem offset X
     */
    public int getOffsetX() { return offsetX; }

    /**
     * Set EducationalLayerItem offset X
     */
    public void setOffsetX(int offsetX) { this.offsetX = offsetX; }

    /**
     * Get EducationalLayerItem offset Y
     */
    public int getOffsetY() { return offsetY; }

    /**
     * Set EducationalLayerItem offset Y
     */
    public void setOffsetY(int offsetY) { this.offsetY = offsetY; }

    /**
     * Reads the shown set from preferences and compares each entry with this item's type name,
     * ignoring case. A missing set means nothing has been recorded yet, so the result is false, as
     * it is when no entry matches.
     */
    public boolean dontShowAgain() {
        // Same preferences file and key as setDontShowAgain; the two must stay in step or a
        // recorded flag is never seen.
        SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        Set<String> set = sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.displayedEducationalLayerSet.name(), null);

        if (null == set) {
            return false;
        }

        for (String string : set) {

            if (string.equalsIgnoreCase(itemType.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records this item's type name in the shown set and writes it with commit, which is
     * synchronous, so a dontShowAgain call right after sees it. Adding a name that is already
     * present leaves the set as it was. Any exception from the write is only logged, so the flag
     * stays unsaved and the caller is not told.
     */
    public void setDontShowAgain() {
        SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // get current saved stringSet or create new one
        Set<String> set = new HashSet<>(sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.displayedEducationalLayerSet.name(),
                new HashSet<>()));

        // The set was copied into a new HashSet above, so the instance returned by preferences
        // stays unmodified and putStringSet receives a different object to store.
        if (!set.contains(itemType.toString())) {
            set.add(itemType.toString());
        }

        try {
            editor.putStringSet(Constants.PREFERENCES_NAMES.displayedEducationalLayerSet.name(), set);
            editor.commit();
        } catch (Exception e) {
            Log.d("EducationalLayerItem", "Exception while setting displayedEducationalLayerSet: " + e.getMessage());
        }
    }

    /**
     * EducationalLayerItemType enum. Used to differentiate between educational layer item types
     */
    public enum EducationalLayerItemType {
        /**
         * The constant names are what the preference set stores, so renaming a constant means
         * earlier records no longer match it.
         */
        NonArloQSensors,

        NonArloQActions,

        PlayerControls,

        ArloQSensors,

        ArloQActions,

        WhatAreModes,

        CreateMode,

        EditMode,

        ModeSummary,

        StorageUSB,

        StorageSD,

        GeofencingModeInfo,

        GeofencingLocationInfo,

        GeofencingCameraStatesInfo,

        GenfencingSummaryInfo,

        GeofencingDevicesInfo,

        GeofencingOperationInfo,

        BBCSettings,

        BBCAlwaysListening,

        BBCNightLight,

        BBCMusicPlayer,

        BBCAirSensors,

        BBCPlaylist,

        BBCTimer,

        BBCAirSensorsTimeline,

        BBCAddSound,

        BBCEditSound,

        BBCLocalMode

    }
}
