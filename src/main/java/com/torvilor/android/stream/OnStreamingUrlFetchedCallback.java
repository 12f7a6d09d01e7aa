/*
 * Callback that delivers a fetched streaming URL for a device.
 */
package com.torvilor.android.stream;

public interface OnStreamingUrlFetchedCallback {
    void onStreamingUrlFetched(String deviceId, String dataSource, String streamToken, boolean isLocal);
}
