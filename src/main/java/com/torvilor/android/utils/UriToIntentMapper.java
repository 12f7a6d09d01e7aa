/*
 * Routes an incoming intent's data URI to an activity launch. dispatchIntent checks the URI and
 * its scheme, then hands "aircard" URIs to mapAppLink and "arlo" URIs to dispatchArloUri. Each
 * mapper returns an Intent or null, and only a non-null result is started through the context
 * given to the constructor. Unknown schemes, hosts and targets therefore end without starting
 * anything.
 */
package com.torvilor.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;

public class UriToIntentMapper {

    private final String TAG = UriToIntentMapper.class.getName();

    private Context context;
    private IntentHelper intentHelper;

    public UriToIntentMapper(Context context, IntentHelper helper) {
        this.context = context;
        intentHelper = helper;
    }

    public void dispatchIntent(Intent intent) {
        Uri uri = intent.getData();

        // A missing URI or scheme throws, while unrecognised values further down only return null
        // and are ignored.
        if (uri == null) {
            throw new IllegalArgumentException("Uri cannot be null");
        }

        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("Scheme cannot be null");
        }

        Intent mappedIntent = null;

        String schemeId = uri.getScheme().toLowerCase();
        if ("aircard".equals(schemeId)) {
            mappedIntent = mapAppLink(uri);
        } else if ("arlo".equals(schemeId)) {
            mappedIntent = dispatchArloUri(uri);
        }

        if (mappedIntent != null) {
            context.startActivity(mappedIntent);
        }
    }

    /**
     * The URI host, not a path segment, selects the deep-link target; an empty or unknown host
     * returns null.
     */
    private Intent dispatchArloUri(Uri uri) {
        String pathSegment = uri.getHost();
        if (pathSegment == null || pathSegment.isEmpty()) {
            return null;
        }

        Constants.DeeplinkTargets target;
        boolean sendIntentDirectly = false;

        switch (pathSegment) {
            case "login":
                target = Constants.DeeplinkTargets.login;
                break;
            case "newSystemSetup":
                target = Constants.DeeplinkTargets.newSystemSetup;
                if (uri.getQueryParameter("devType") != null) {
                    sendIntentDirectly = true;
                }
                break;
            case "addDevice":
                target = Constants.DeeplinkTargets.addDevice;
                break;
            case "home":
                target = Constants.DeeplinkTargets.home;
                break;
            case "library":
                target = Constants.DeeplinkTargets.library;
                break;
            case "automation":
                target = Constants.DeeplinkTargets.automation;
                break;
            case "settings":
                target = Constants.DeeplinkTargets.settings;
                break;
            case "account":
                target = Constants.DeeplinkTargets.account;
                break;
            case "subscriptions":
                target = Constants.DeeplinkTargets.subscriptions;
                break;
            default:
                return null;
        }

        Bundle extras = new Bundle(3);

        // The target travels as its enum ordinal, so reordering the DeeplinkTargets constants
        // changes which page a given int means.
        extras.putInt("com.torvilor.android.DEEPLINK_TARGET_PAGE", target.ordinal());
        extras.putInt("com.torvilor.android.RESETDATAMODEL", 1);

        String sso_token = uri.getQueryParameter("token");
        if (sso_token != null && !sso_token.isEmpty()) {
            extras.putString("com.torvilor.android.LOGIN_SSO_TOKEN", sso_token);
        }

        Intent mainActivityIntent;
        // The direct path builds an implicit ACTION_VIEW intent carrying the original URI and none
        // of the extras above, including any token.
        if (sendIntentDirectly) {
            mainActivityIntent = new Intent(Intent.ACTION_VIEW);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainActivityIntent.setData(uri);
        } else {
            mainActivityIntent = new Intent(context, MainActivity.class);
            // NEW_TASK lets startActivity work from a non-activity context, and CLEAR_TASK drops
            // the existing task so MainActivity starts fresh with the extras.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtras(extras);
        }

        return mainActivityIntent;
    }

    /**
     * For the "aircard" scheme, only the host "arlo" maps, in any case. Its "start" query
     * parameter, possibly null, is passed to the helper as the command.
     */
    private Intent mapAppLink(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        switch (host.toLowerCase()) {
            case "arlo":
                String command = uri.getQueryParameter("start");
                Log.d(TAG, "Query Parameter:" + command);
                // Login state decides the destination: MainScreenActivity when logged in,
                // MainActivity otherwise.
                if (VuezoneModel.isLoggedIn()) {
                    return intentHelper.newActivityIntent(context, MainScreenActivity.class, command);
                } else {
                    return intentHelper.newActivityIntent(context, MainActivity.class, command);
                }
            default:
                return null;
        }
    }
}
