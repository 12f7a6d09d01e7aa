/*
 * Declares fifteen argument-free boolean checks, one per base station action, grouped by area:
 * viewing and deactivating the station, settings and timezone, modes, schedule, and rules, where
 * each area has its own see, edit, create, delete or switch checks.
 */
package com.torvilor.android.camera;

/**
 * Special permission interface for each action with base station.
 *
 */
public interface BaseStationPermission {
    public boolean canSeeBasestation();
    public boolean canDeactivate();
    public boolean canSettingsSee();
    public boolean canSettingsChangeTimezone();
    public boolean canModesSee();
    public boolean canModesDelete();
    public boolean canModesEdit();
    public boolean canModesSwitch();
    public boolean canModesCreate();
    public boolean canScheduleEdit();
    public boolean canScheduleSwitch();
    public boolean canRulesSee();
    public boolean canRulesEdit();
    public boolean canRulesDelete();
    public boolean canRulesCreate();

}
