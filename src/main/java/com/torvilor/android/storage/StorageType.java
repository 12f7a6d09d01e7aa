/*
 * Names the two storage kinds that policy tables and storage records carry.
 */
package com.torvilor.android.storage;

public enum StorageType {
    /**
     * The JSON "type" field is read with valueOf, so its text must match these names exactly,
     * including case.
     */
    USB,SD
}
