/*
 * Receives the camera ids the user confirmed in the split view picker.
 */
package com.torvilor.android.widget;

import java.util.List;

public interface SplitViewDialogCallback {
    void onSplitViewDialogCamerasSelected(List<String> selectedDeviceIds);
}
