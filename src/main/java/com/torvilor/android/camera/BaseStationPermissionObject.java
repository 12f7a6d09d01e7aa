/*
 * Turns the user role of a BaseStation into yes/no answers for the BaseStationPermission checks.
 * The role is read once into three flags. Actions on modes, rules, settings and deactivation
 * require OWNER. Seeing the base station and switching schedules or modes are denied only to USER,
 * so ADMIN keeps those.
 */
package com.torvilor.android.camera;

import com.torvilor.android.utils.USER_ROLE;

public class BaseStationPermissionObject implements BaseStationPermission
{

    private boolean isOwner;
    private boolean isAdmin;
    private boolean isFriend;
    private BaseStation bs;

    /**
     * The no-argument form grants owner rights without any base station.
     */
    public BaseStationPermissionObject()
    {
        isOwner = true;
    }

    public BaseStationPermissionObject(BaseStation bs)
    {
        this.bs = bs;
        setup();
    }

    /**
     * The role is read only here, so later role changes on bs are not reflected. A role matching
     * none of the three leaves all flags false, which allows every !isFriend check but no
     * owner-only one.
     */
    private void setup()
    {
        isOwner = bs.getUserRole() == USER_ROLE.OWNER;
        isAdmin = bs.getUserRole() == USER_ROLE.ADMIN;
        isFriend = bs.getUserRole() == USER_ROLE.USER;
    }

    @Override
    public boolean canSeeBasestation()
    {
        return !isFriend;
    }

    @Override
    public boolean canScheduleSwitch()
    {
        return !isFriend;
    }

    @Override
    public boolean canScheduleEdit()
    {
        return !isFriend;
    }

    @Override
    public boolean canModesSee()
    {
        return isOwner;
    }

    @Override
    public boolean canModesSwitch()
    {
        return !isFriend;
    }

    @Override
    public boolean canModesCreate()
    {
        return isOwner;
    }

    @Override
    public boolean canModesDelete()
    {
        return isOwner;
    }

    @Override
    public boolean canModesEdit()
    {
        return isOwner;
    }

    @Override
    public boolean canRulesSee()
    {
        return isOwner;
    }

    @Override
    public boolean canRulesCreate()
    {
        return isOwner;
    }

    @Override
    public boolean canRulesDelete()
    {
        return isOwner;
    }

    @Override
    public boolean canRulesEdit()
    {
        return isOwner;
    }

    @Override
    public boolean canSettingsSee()
    {
        return isOwner;
    }

    @Override
    public boolean canSettingsChangeTimezone()
    {
        return isOwner;
    }

    @Override
    public boolean canDeactivate()
    {
        return isOwner;
    }
}
