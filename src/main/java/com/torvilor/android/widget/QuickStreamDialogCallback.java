/*
 * Receives the auto-stream option chosen in a quick-stream dialog.
 */
package com.torvilor.android.widget;

import com.torvilor.android.capabilities.DeviceCapabilities;

public interface QuickStreamDialogCallback {
    void onQuickStreamOptionSelected(DeviceCapabilities.AutoStreamOption option);
}
