/*
 * A list row with empty title and text that only carries two ids: the source device's unique id,
 * which overrides the inherited getter, and the action device's id.
 */
package com.torvilor.android.settings.motionaudio;

import com.torvilor.android.settings.EntryItem;

public class ItemDeviceAction extends EntryItem {
    private String uniqueId;
    private String actionDeviceId;

    public ItemDeviceAction(String uniqueId, String actionDeviceId){
        super("","");
        this.uniqueId = uniqueId;
        this.actionDeviceId = actionDeviceId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    public String getActionDeviceId() {
        return actionDeviceId;
    }
}
