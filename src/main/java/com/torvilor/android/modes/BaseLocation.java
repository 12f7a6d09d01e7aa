/*
 * Declares what a location offers to mode and rule code: the user's role flags and permissions,
 * its modes keyed by id with armed, disarmed and active lookups, a draft mode and rule held while
 * one is being created, the gateway device's identifiers, and a legacy schedule.
 */
package com.torvilor.android.modes;

import android.support.annotation.Nullable;

import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.schedule.Schedule;

import java.util.Map;

public interface BaseLocation {

    boolean isAdminRole();

    boolean isOwnerRole();

    boolean isFriendRole();

    boolean hasAutomation();

    ArloSmartPermissions getPermissions();

    int getLocationDrawableId();

    Map<String, BaseMode> getModes();

    BaseMode getMode(String modeId);

    BaseMode getArmedMode();

    BaseMode getDisarmedMode();

    /**
     * May return null, so callers must check before use.
     */
    @Nullable
    BaseMode getActiveMode();

    void addMode(BaseMode mode);

    void removeMode(String modeId);

    boolean hasSchedules();

    BaseMode getCreatingMode();

    void setCreatingMode(BaseMode creatingMode);

    BaseRule getCreatingRule();

    void setCreatingRule(BaseRule rule);

    GatewayArloSmartDevice getGatewayDevice();

    String getLocationGatewayUniqueId();

    String getLocationGatewayDeviceId();

    String getLocationGatewayModelId();

    String getName();

    void setLegacySchedule(Schedule schedule);

    Schedule getLegacySchedule();

    boolean isModeNameFree(String newModeName, String modeId);
}
