/*
 * Orders MelodyInfo objects by title using String.compareTo, which is case-sensitive by UTF-16
 * code unit, so "Zoo" sorts before "apple".
 */
package com.torvilor.android.settings.adapters;

import com.torvilor.android.devices.chime.MelodyInfo;

import java.util.Comparator;

public class MelodyComparator implements Comparator<MelodyInfo> {

    @Override
    public int compare(MelodyInfo melodyInfo, MelodyInfo melodyInfo1) {
        return melodyInfo.getTitle().compareTo(melodyInfo1.getTitle());
    }
}
