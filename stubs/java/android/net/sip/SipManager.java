/*
 * Stand-in for the android.net.sip SIP API, which the Android 15 API jar no longer holds: opens local
 * profiles and places audio calls. Whether the API and VoIP calls are supported is the device's
 * answer, from PackageManager.hasSystemFeature, as on a device.
 */
package android.net.sip;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

public class SipManager {

    private final Context context;
    private final Set<String> openProfiles = new HashSet<>();

    private SipManager(Context context) {
        this.context = context;
    }

    /**
     * Null when the device does not support the SIP API.
     */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager(context) : null;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP)
                && isApiSupported(context);
    }

    public synchronized void open(SipProfile localProfile) throws SipException {
        if (localProfile == null) {
            throw new SipException("open()", new NullPointerException("localProfile"));
        }
        openProfiles.add(localProfile.getUriString());
    }

    public SipAudioCall makeAudioCall(SipProfile localProfile, SipProfile peerProfile,
            SipAudioCall.Listener listener, int timeout) throws SipException {
        if (!isVoipSupported(context)) {
            throw new SipException("VOIP API is not supported");
        }
        if (localProfile == null || peerProfile == null) {
            throw new SipException("makeAudioCall()", new NullPointerException("profile"));
        }
        SipAudioCall call = new SipAudioCall(localProfile);
        call.makeCall(peerProfile, listener, timeout);
        return call;
    }

    public synchronized void close(String localProfileUri) throws SipException {
        if (localProfileUri == null) {
            throw new NullPointerException("localProfileUri cannot be null");
        }
        openProfiles.remove(localProfileUri);
    }
}
