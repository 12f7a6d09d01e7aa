/*
 * Contract for a timer display that is shown, hidden and updated.
 */
package com.torvilor.android.camera;

public interface ITimerView {
	public void setVisible(boolean visible);
	public void updateTime(int time);
	public void updateTime(long timestamp);
}
