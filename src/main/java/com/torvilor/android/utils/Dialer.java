package com.torvilor.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * Calls a friend's phone number through the phone's dialer.
 */
public class Dialer {

    private Context context;

    public Dialer(Context context) {
        this.context = context;
    }

    /**
     * True when the device has telephony hardware at all (tablets often have none).
     */
    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * True when the device has telephony and a SIM ready to reach a carrier.
     */
    public static boolean canMakeCall(Context context) {
        if (!hasTelephonyFeature(context)) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Dialer intent with the number filled in; it opens in a new task, so it can also be started
     * from a notification.
     */
    public Intent createDialIntent(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void dial(String phoneNumber) {
        context.startActivity(createDialIntent(phoneNumber));
    }
}
