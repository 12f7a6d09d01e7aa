package com.torvilor.android.settings;

import com.torvilor.android.devices.doorbell.AudioFileInfo;

/**
 * Told when an audio file (a doorbell quick reply) is picked from a list.
 */
public interface AudioFileClickListener {
    void onItemClicked(AudioFileInfo item);
}
