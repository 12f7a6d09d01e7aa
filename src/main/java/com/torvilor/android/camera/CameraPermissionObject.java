/*
 * Turns the user role of a CameraInfo into yes/no answers for the CameraPermission checks. The
 * role is read into flags at construction and again whenever setCameraInfo runs. Viewing-type
 * actions are allowed for every role. Recording, sharing, deleting and similar actions are denied
 * only to USER, and configuration requires OWNER.
 */
package com.torvilor.android.camera;

import com.torvilor.android.utils.USER_ROLE;

public class CameraPermissionObject implements CameraPermission
{
    private boolean isOwner;
    private boolean isAdmin;
    private boolean isFriend;
    CameraInfo cameraInfo;

    /**
     * The no-argument form grants owner rights with no camera attached until setCameraInfo is
     * called.
     */
    public CameraPermissionObject()
    {
        isOwner = true;
    }

    public CameraPermissionObject(CameraInfo ci)
    {
        this.cameraInfo = ci;
        setup();
    }
    /**
     * A role matching none of the three leaves every flag false, which permits all !isFriend
     * checks but not canConfig.
     */
    private void setup()
    {
        isOwner = cameraInfo.getUserRoleEnum() == USER_ROLE.OWNER;
        isAdmin = cameraInfo.getUserRoleEnum() == USER_ROLE.ADMIN;
        isFriend = cameraInfo.getUserRoleEnum() == USER_ROLE.USER;
    }

    public CameraInfo getCameraInfo()
    {
        return cameraInfo;
    }

    /**
     * Re-runs setup so the flags follow the new camera's role. The camera passed in must be
     * non-null, because setup reads its role.
     */
    public void setCameraInfo(CameraInfo cameraInfo)
    {
        this.cameraInfo = cameraInfo;
        setup();
    }

    /**
     * Playback, lighting and library play/filter return true for every role, including USER.
     */
    @Override
    public boolean canPlayPause()
    {
        return true;
    }

    @Override
    public boolean canRecord()
    {
        return !isFriend;
    }

    @Override
    public boolean canSnapshot()
    {
        return !isFriend;
    }

    @Override
    public boolean canTalk()
    {
        return !isFriend;
    }

    @Override
    public boolean canAdjustLighting()
    {
        return true;
    }

    @Override
    public boolean canLibPlayBack()
    {
        return true;
    }

    @Override
    public boolean canLibFilter()
    {
        return true;
    }

    @Override
    public boolean canLibFavorite()
    {
        return !isFriend;
    }

    @Override
    public boolean canLibShare()
    {
        return !isFriend;
    }

    @Override
    public boolean canLibDownload()
    {
        return !isFriend;
    }

    @Override
    public boolean canLibDelete()
    {
        return !isFriend;
    }

    @Override
    public boolean canConfig()
    {
        return isOwner;
    }

    @Override
    public boolean canAdjustPrivacyMode()
    {
        return !isFriend;
    }
}
