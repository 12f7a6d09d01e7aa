/*
 * Lets a device report its storage state, which may be null.
 */
package com.torvilor.android.devices.state;

import android.support.annotation.Nullable;

public interface StorageStateful {
    @Nullable
    StorageState getStorageState();
}
