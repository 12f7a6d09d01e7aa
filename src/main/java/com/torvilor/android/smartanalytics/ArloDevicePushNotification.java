/*
 * Captures the fields of a received push message in a serializable value, together with the id it
 * is shown under, so it can travel inside intent extras and later be reposted or removed. The
 * constructor builds the localized text and copies the rest of the message.
 * getUnsureAnalyticsObject turns the category into the object type that a feedback prompt asks
 * about.
 */
package com.torvilor.android.smartanalytics;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.gcmutils.GCMMessage;
import com.torvilor.android.utils.AppSingleton;

import java.io.Serializable;
import java.util.regex.Matcher;

/**
 * An Arlo(Smart) specific push notification wrapper.
 */

public class ArloDevicePushNotification implements Serializable {
    private String text;
    private String emergencyId;
    private String createdDate;
    private String uniqueId;
    private Long utcCreatedDate;
    private String thumbnailUrl;
    private String smartRegion;
    private String category;
    /**
     * Id the notification is posted under; reusing the same id replaces or cancels it.
     */
    private int notificationId;

    public ArloDevicePushNotification(GCMMessage gcmMessage, int notificationId) {
        this.text = gcmMessage.getLocalizedMessage(AppSingleton.getInstance().getApplicationContext());
        //Replace parameters if any
        if (gcmMessage.getAlert() != null && gcmMessage.getAlert().getListLocParameters() != null) {
            // Each parameter replaces the next remaining "%@" in order, e.g. "%@ seen at %@" with
            // ["Person", "Door"] gives "Person seen at Door". quoteReplacement keeps any $ or \ in
            // a parameter literal.
            for (String replace : gcmMessage.getAlert().getListLocParameters()) {
                text = text.replaceFirst("%@", Matcher.quoteReplacement(replace));
            }
        }
        // Without an alert there is no emergency id, and the emergency action is then left off the
        // notification.
        this.emergencyId = gcmMessage.getAlert() != null ? gcmMessage.getAlert().getEmergencyId() : null;
        this.createdDate = gcmMessage.getCreatedDate();
        this.utcCreatedDate = (gcmMessage.getUtcCreatedDate());
        this.uniqueId = gcmMessage.getUniqueId();
        this.thumbnailUrl = gcmMessage.getThumbnailUrl();
        this.smartRegion = gcmMessage.getSmartRegion();
        this.category = gcmMessage.getCategory();
        this.notificationId = notificationId;
    }

    public String getText() {
        return text;
    }

    public String getEmergencyId() {
        return emergencyId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public Long getUtcCreatedDate() {
        return utcCreatedDate;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getSmartRegion() {
        return smartRegion;
    }

    public String getCategory() {
        return category;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Each of the five recognised category strings maps to one enum constant. A null or
     * unrecognised category returns null, which callers treat as no feedback prompt.
     */
    public CameraInfo.ANALYTICS_OBJECT getUnsureAnalyticsObject(){
        CameraInfo.ANALYTICS_OBJECT object = null;

        if(category != null) {
            switch(category) {
                case "ifPerson":
                    object = CameraInfo.ANALYTICS_OBJECT.person;
                    break;
                case "ifAnimal":
                    object = CameraInfo.ANALYTICS_OBJECT.animal;
                    break;
                case "ifVehicle":
                    object = CameraInfo.ANALYTICS_OBJECT.vehicle;
                    break;
                case "ifPackage":
                    object = CameraInfo.ANALYTICS_OBJECT.packages;
                    break;
                case "ifSmokeCOAlarm":
                    object = CameraInfo.ANALYTICS_OBJECT.smokeAlarm;
                    break;
            }
        }

        return object;
    }
}
