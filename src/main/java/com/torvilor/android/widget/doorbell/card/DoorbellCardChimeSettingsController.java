/*
 * Builds the chime list and cached mute and incoming-call state for one doorbell's card, and
 * pushes them to a DoorbellCardChimeSettingsWidget. refresh runs from the constructor and again on
 * later calls. It reads the chime group of the doorbell's base station and the doorbell's
 * silent-mode settings, turns each chime id into a named ChimeItem, and sets the widget's
 * switches. The listener setters forward straight to the widget. The other setters and getters
 * touch only the cached fields, so the caller records switch changes here and reads them back
 * through isIncomingCallEnabled and getChimesStates.
 */
package com.torvilor.android.widget.doorbell.card;

import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.doorbell.card.DoorbellCardCustomizeFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.card.DeviceCardWidgetController;
import com.torvilor.android.widget.doorbell.card.DoorbellCardChimeSettingsWidget.ChimeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoorbellCardChimeSettingsController extends DeviceCardWidgetController<DoorbellCardChimeSettingsWidget, DoorbellInfo> {
    /**
     * Rebuilt on each refresh; the same list instance is handed to the widget.
     */
    private List<ChimeItem> mChimes = new ArrayList<>();
    private boolean mIncomingCallEnabled;
    /**
     * Chime id to flag; refresh negates the entries that come from the silent-mode map.
     */
    private Map<String, Boolean> mChimesStates = new HashMap<>();

    public DoorbellCardChimeSettingsController(@NonNull DoorbellCardChimeSettingsWidget widget, @NonNull DoorbellInfo doorbell) {
        super(widget, doorbell);
        // Filled at once so the widget shows current state as soon as the controller exists.
        refresh();
    }

    /**
     * Returns items only for chimes that resolve to a name. The traditional chime id gets a
     * localized label, and other ids must match a known ChimeInfo or are skipped. Every id in the
     * group still gets an entry in mChimesStates. With no group, both the result and the map are
     * empty.
     */
    private List<ChimeItem> getChimesForDoorbell(){
        List<String> doorbellChimes = new ArrayList<>();
        // Clearing here drops chimes that have left the group since the last refresh.
        mChimesStates.clear();
        DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(getDevice().getParentBasestation(), getDevice().getDeviceId());
        if(group != null){
            doorbellChimes.addAll(group.getChimes());
        }

        List<ChimeItem> items = new ArrayList<>();
        for(String chime: doorbellChimes){
            boolean isSilent = false;
            // A chime missing from the silent-mode map, or with no map at all, counts as not
            // silent.
            if(getDevice().getSilentMode() != null && getDevice().getSilentMode().getChimes() != null
                    && getDevice().getSilentMode().getChimes().containsKey(chime)){
                isSilent = getDevice().getSilentMode().getChimes().get(chime);
            }
            if(chime.equals(DoorbellCardChimeSettingsWidget.TRADITIONAL_CHIME)){
                items.add(new ChimeItem(DoorbellCardChimeSettingsWidget.TRADITIONAL_CHIME, AppSingleton.getInstance().getString(R.string.chime_device_settings_traditional_chime), isSilent));
            } else {
                ChimeInfo info = DeviceUtils.getInstance().getDeviceByDeviceId(chime, ChimeInfo.class);
                if(info != null){
                    items.add(new ChimeItem(info.getDeviceId(), info.getDeviceName(), isSilent));
                }
            }
            mChimesStates.put(chime, isSilent);
        }
        return items;
    }

    @Override
    public void refresh() {
        mChimes.clear();
        mChimes.addAll(getChimesForDoorbell());
        getWidget().setChimes(mChimes);
        // With no silent-mode data, the incoming-call flag and switch keep their previous values.
        if(getDevice().getSilentMode() != null){
            // The flag is the negation of the silent-mode call setting, so isCall true gives false
            // here and a switch shown off.
            mIncomingCallEnabled = !getDevice().getSilentMode().isCall();
            if(getDevice().getSilentMode().getChimes() != null){
                // Overwrites what getChimesForDoorbell stored with the negated silent flag, and
                // adds keys that are not in the group. For example, chime A marked silent true is
                // stored as false, while a grouped chime absent from the map keeps false.
                for(String chimeKey: getDevice().getSilentMode().getChimes().keySet()){
                    mChimesStates.put(chimeKey, !getDevice().getSilentMode().getChimes().get(chimeKey));
                }
            }
            // setIncomingCallState suppresses the listener, so this update made in code is not
            // reported back as a user change.
            getWidget().setIncomingCallState(mIncomingCallEnabled);
        }
    }

    public void setOnIncomingCallChangedListener(DoorbellCardCustomizeFragment.OnIncomingCallChangedListener listener){
        getWidget().setOnIncomingCallChangedListener(listener);
    }

    public void setOnChimeMuteChangedListener(DoorbellCardCustomizeFragment.OnChimeMuteChangedListener listener){
        getWidget().setOnChimeMuteChangedListener(listener);
    }

    /**
     * Updates only the cache; the widget's switch is left as it is.
     */
    public void setIncomingCallEnabled(boolean incomingCallEnabled){
        this.mIncomingCallEnabled = incomingCallEnabled;
    }

    /**
     * Cache only; the matching row switch in the widget is not changed.
     */
    public void putChimeState(String chimeId, boolean state){
        mChimesStates.put(chimeId, state);
    }

    public boolean isIncomingCallEnabled() {
        return mIncomingCallEnabled;
    }

    /**
     * Returns the live map, so later refresh or putChimeState calls show through to holders of it.
     */
    public Map<String, Boolean> getChimesStates() {
        return mChimesStates;
    }
}
