/*
 * Plain holder for notification data. It carries either a prebuilt NotificationCompat.Builder, or
 * a title and text, along with a pending intent and a silent flag. It builds and posts nothing
 * itself.
 */
package com.torvilor.android.utils;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

public class ArloNotification {

    private NotificationCompat.Builder builder;
    private PendingIntent pendingIntent;
    private String text;
    private String title;
    /**
     * Starts false; only setSilent changes it.
     */
    private boolean isSilent = false;

    /**
     * Builder-only form: title and text stay null, so readers must check getBuilder first.
     */
    public ArloNotification(NotificationCompat.Builder builder){
        this.builder = builder;
    }

    /**
     * Text-only form; getTitle returns null.
     */
    public ArloNotification(String text){
        this.text = text;
    }

    public ArloNotification(String title, String text){
        this.title = title;
        this.text = text;
    }

    /**
     * Has no constructor parameter; stays null unless this setter is called.
     */
    public void setPendingIntent(PendingIntent pendingIntent){
        this.pendingIntent = pendingIntent;
    }

    public String getTitle(){
        return this.title;
    }

    public String getText(){
        return this.text;
    }

    public PendingIntent getPendingIntent(){
        return pendingIntent;
    }

    public boolean isSilent(){
        return this.isSilent;
    }

    public void setSilent(boolean silent) {
        this.isSilent = silent;
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

}
