/*
 * Single callback that receives one IBSNotification at a time.
 */
package com.torvilor.android.communication;

public interface INotificationListener {
    void onNotification(IBSNotification notification);
}
