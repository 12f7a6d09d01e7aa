/*
 * Answers, one feature at a time, whether the current user may use it on one device, reading the
 * device's role on every call. A role change therefore shows up at the next check without
 * rebuilding this object. Most checks take one of three forms: any role except USER, OWNER only,
 * or always true. canChangeName also looks at the device's type. A null role fails every OWNER
 * check and passes every not-USER check, since they compare with == and !=.
 */
package com.torvilor.android.camera;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.utils.USER_ROLE;

public class ArloSmartPermissions {

    /**
     * Never null after construction; every check reads its role from here.
     */
    private ArloSmartDevice device;

    /**
     * Assigns before checking, but the throw means no instance with a null device is ever
     * returned.
     */
    public ArloSmartPermissions(ArloSmartDevice device) throws IllegalArgumentException {
        this.device = device;
        if (this.device == null) throw new IllegalArgumentException();
    }

    /**
     * Allows every role except USER, OWNER included; the same test recurs below wherever a feature
     * is blocked only for USER.
     */
    public boolean canRecord() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Manually recording on/off from Device Screen or AutoRecord Snapshot

    public boolean canSnapshot() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Snapshot Manually from Device Screen

    public boolean canTalk() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Audio Back

    public boolean canLibFavorite() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Favorite Videos or Snapshots

    public boolean canLibShare() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Invite Friends All Gallery and Share option

    public boolean canLibDownload() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Download Videos or Snapshots

    public boolean canLibDonate() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Donating Videos or Snapshots

    public boolean canLibDelete() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Delete Videos or Snapshots

    /**
     * Stricter than the checks above: only OWNER passes, so every other role is refused, not just
     * USER.
     */
    public boolean canConfig() {
        return device.getUserRole() == USER_ROLE.OWNER;
    } // Able to Configure

    // Settings
    public boolean canChangeName() {
        // users with limited access may change the device name, except for chime and doorbell
        return (!(device instanceof ChimeInfo) && !(device instanceof DoorbellInfo)) || device.getUserRole() != USER_ROLE.USER;
    }

    public boolean canAdjustPrivacyMode() {
        return device.getUserRole() != USER_ROLE.USER;
    }

    /**
     * Granted to every role, including USER, without reading the device.
     */
    public boolean canAdjustLighting() {
        return true;
    }

    public boolean canSeeConnection() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    /**
     * Seeing and changing the connection both need OWNER.
     */
    public boolean canChangeConnection() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canChangeLED() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canAdjustFlicker() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canChangeResolutionAndBatteryUsage() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canChangeNightVision() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canChangeMicrophone() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    /**
     * Unlike the microphone check just above, any role except USER passes here.
     */
    public boolean canChangeSpeaker() {
        return device.getUserRole() != USER_ROLE.USER;
    }

    public boolean canSeeWiFiNetwork() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canAdjustMotionSensivity() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canChangeActivityZones() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canChangeZoomAndCrop() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canInverImage() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canRestart() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canSeeDeviceInfo() {
        return device.getUserRole() != USER_ROLE.USER;
    } // Base Station Details, BAttery Details

    /**
     * Always true, so USER still sees the battery even though canSeeDeviceInfo above refuses that
     * role.
     */
    public boolean canSeeBattery() {
        return true;
    } // For Cameras

    public boolean canChangeStorage() {
        return device.getUserRole() != USER_ROLE.USER;
    }

    public boolean canChangeTimezone() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canUseMotionDetectionTest() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canUseCameraPositioning() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    /**
     * Editing and adding both need OWNER.
     */
    public boolean canEditArloSmart() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canAddArloSmart() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    // Device List Screen
    public boolean canPlayPause() {
        // Play/pause and remove on the device list are open to every role, while canUpdateDevice
        // below excludes USER.
        return true;
    }

    public boolean canRemove() {
        return true;
    }

    public boolean canUpdateDevice() {
        return device.getUserRole() != USER_ROLE.USER;
    }

    // Frontdoor Screen
    public boolean canSeeBasestation() {
        // USER is refused the base station view; every other role sees it.
        return device.getUserRole() != USER_ROLE.USER;
    }

    // Smart Home Screen Scheduler

    public boolean canScheduleSwitch() {
        return device.getUserRole() != USER_ROLE.USER;
    }

    public boolean canScheduleEdit() {
        return device.getUserRole() != USER_ROLE.USER;
    }

    /**
     * Seeing modes needs OWNER, yet canModesSwitch below lets any non-USER role switch them, so a
     * non-owner can pass the switch check while failing this one.
     */
    public boolean canModesSee() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canModesSwitch() {
        return device.getUserRole() != USER_ROLE.USER;
    }

    public boolean canModesCreate() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canModesDelete() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canModesEdit() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    /**
     * The rule checks, like mode create, delete and edit and the settings checks after them, all
     * need OWNER.
     */
    public boolean canRulesSee() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canRulesCreate() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canRulesDelete() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canRulesEdit() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canSettingsSee() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canSettingsChangeTimezone() {
        return device.getUserRole() == USER_ROLE.OWNER;
    }

    public boolean canDeactivate(){ return device.getUserRole() == USER_ROLE.OWNER; }

    public boolean canUseMusicPlayer(){ return device.getUserRole() != USER_ROLE.USER; }

    /**
     * Viewing the sensor timeline is open to every role; editing it excludes USER.
     */
    public boolean canSeeSensorTimeline(){ return true; }
    public boolean canEditSensorTimeline(){ return device.getUserRole() != USER_ROLE.USER; }

    public boolean canUseNightLight(){ return device.getUserRole() != USER_ROLE.USER; }

    public boolean canUseAlertSettings(){ return device.getUserRole() != USER_ROLE.USER; }
    /**
     * Sits between not-USER checks but needs OWNER.
     */
    public boolean canUpgradeArloMobile(){ return device.getUserRole() == USER_ROLE.OWNER; }

    /**
     * Using geofencing excludes only USER, while editing it on the next line needs OWNER.
     */
    public boolean canUseGeofencing(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canEditGeofencing(){ return device.getUserRole() == USER_ROLE.OWNER; }

    /**
     * Every light control in this block uses the same not-USER rule, so USER can neither view the
     * light card nor change any light setting.
     */
    public boolean canViewLightCard(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeLightBrightness(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeLightColor(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeLightBeamWidth(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeLightFlashCycle(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeLightPIRSensitivity(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeLightDuration(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeDuskToDawn(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeLight(){ return device.getUserRole() != USER_ROLE.USER; }

    public boolean canUseLightMotionDetectionTest(){ return device.getUserRole() != USER_ROLE.USER; }
    public boolean canUseLightRangeDetectionTest(){ return device.getUserRole() != USER_ROLE.USER; }

    /**
     * Always true for every role.
     */
    public boolean canChangeAutoStream(){ return true; }

    /**
     * These three camera settings need OWNER.
     */
    public boolean canChangeFieldOfView(){ return device.getUserRole() == USER_ROLE.OWNER; }
    public boolean canChangeSpotlight(){ return device.getUserRole() == USER_ROLE.OWNER; }
    public boolean canChangeAutoHDR(){ return device.getUserRole() == USER_ROLE.OWNER; }

    //Library
    public boolean canLibPlayBack(){ return true; }
    /**
     * Library playback and filtering are open to every role, unlike the favorite, share, download,
     * donate and delete checks at the top.
     */
    public boolean canLibFilter(){ return true; }


    /**
     * Needs OWNER, while device utilities on the next line exclude only USER.
     */
    public boolean canChangeVideoMode(){ return  device.getUserRole() == USER_ROLE.OWNER; }
    public boolean canUseDeviceUtilities() { return device.getUserRole() != USER_ROLE.USER; }

    /**
     * Motion audio, silent mode, chime and doorbell sound settings all use the not-USER rule.
     */
    public boolean canChangeMotionAudioSettings() { return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeSilentModeSettings() { return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeChimeMelody() { return device.getUserRole() != USER_ROLE.USER; }

    public boolean canSetupTraditionalChime() { return device.getUserRole() != USER_ROLE.USER; }
    public boolean canChangeDoorbellAudioSettings() { return device.getUserRole() != USER_ROLE.USER; }

    /**
     * Brightness is open to every role; changing paired devices needs OWNER.
     */
    public boolean canChangeBrightness() { return true; }
    public boolean canChangePairedDevices() { return device.getUserRole() == USER_ROLE.OWNER; }

    /**
     * Both of these feature checks need OWNER.
     */
    public boolean canSeeLocal4KLiveStreaming() { return device.getUserRole() == USER_ROLE.OWNER; }
    public boolean canSeeAutoZoomAndTracking() { return device.getUserRole() == USER_ROLE.OWNER; }

}
