/*
 * Holds one base-station notification as a NotificationType and an Integer value, both set by the
 * constructor and read back through getters; the nested enums list the notification kinds,
 * connection states and activity states.
 */
package com.torvilor.android.communication;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;

public class BSNotification {

	private BaseStation 	baseStation;
    private CameraInfo info;
    private String strValue;
    private NotificationType notificationType;
    private Integer value;


    public enum NotificationType {
		connectionState, activityState, signalStrength, batteryLevel, activeMode, NEW, status
	}

	public enum ConnectionState {
		available, batteryCritical, unavailable
	}

	public enum ActivityState {
		idle, startUserStream, startPositionStream, userSnapshot, setupMotionStart, startAlertStream, alertSnapshot, userStreamActive, alertStreamActive
	}

	public BSNotification(String deviceId, NotificationType notificationType, Integer value) {
		this.notificationType = notificationType;
        this.value = value;
	}

	public CameraInfo getCameraInfo() {
		return info;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

    /**
     * May be null, since the constructor takes a boxed Integer and stores it as given.
     */
    public Integer getValue() {
        return value;
    }

}
