/*
 * Describes one call to the cloud HTTP API. It holds the method, an endpoint `FRAGMENT`, an
 * optional JSON object or array body, a path suffix built from string parts, token or cloud-id
 * options, and optional parameters and headers. The constructors differ only in which of these
 * they fill. Each constructor also takes the next value of a static counter as the request's
 * message id. `getFullFragmentPath` combines the fragment with the suffix to give the URL path.
 */
package com.torvilor.android.communication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VuezoneHttpRequest {
    /**
     * Shared across all instances. The first request built gets id 1, the next 2, and so on in
     * creation order.
     */
    private static int msg_id = 0;
    /**
     * Starts at 0 and is only set through `setErrorID`.
     */
    int errorID = 0;
    private REQUEST request;
    private FRAGMENT fragment;
    private JSONObject json;
    private JSONArray jsonArray = null;
    private String fullPath;
    private String token;
    /**
     * Defaults to true. Only the constructors taking a boolean can turn it off.
     */
    private boolean useToken = true;
    private String registrationToken;
    private Map<String, String> mapParameters;
    private Map<String, String> mapHeaders;
    private String xcloudId;
    private int id;

    /**
     * The only constructor that stores an explicit token. The others leave `token` null.
     */
    public VuezoneHttpRequest(REQUEST request, FRAGMENT fragment, JSONObject json, String token, String... path_parts) {
        this.request = request;
        this.fragment = fragment;
        this.json = json;
        this.token = token;
        setFragmentPath(path_parts);
        id = ++msg_id;
    }

    /**
     * Also records the cloud id that `getCloudId` returns. No other constructor sets it.
     */
    public VuezoneHttpRequest(REQUEST request, FRAGMENT fragment, JSONObject json, boolean useToken, String cloudId, String... path_parts) {
        this.request = request;
        this.fragment = fragment;
        this.json = json;
        setFragmentPath(path_parts);
        this.useToken = useToken;
        this.xcloudId = cloudId;
        id = ++msg_id;
    }

    public VuezoneHttpRequest(REQUEST request, FRAGMENT fragment, JSONObject json, boolean useToken, String... path_parts) {
        this.request = request;
        this.fragment = fragment;
        this.json = json;
        setFragmentPath(path_parts);
        this.useToken = useToken;
        id = ++msg_id;
    }

    public VuezoneHttpRequest(REQUEST request, FRAGMENT fragment, JSONObject json, String... path_parts) {
        this.request = request;
        this.fragment = fragment;
        this.json = json;
        setFragmentPath(path_parts);
        id = ++msg_id;
    }

    /**
     * Leaves `json` null, so the body comes only from `getjsonArray`.
     */
    public VuezoneHttpRequest(REQUEST request, FRAGMENT fragment, boolean access_array, JSONArray jsonArray, String... path_parts) {
        this.request = request;
        this.fragment = fragment;
        this.jsonArray = jsonArray;
        this.json = null;
        setFragmentPath(path_parts);
        id = ++msg_id;
    }

    /**
     * Trims each part and skips blank ones, joining the rest with leading slashes. For example
     * ("cameras", " 42 ", "") gives "/cameras/42", and all-blank parts give "". A null or empty
     * argument list leaves any earlier path in place.
     */
    public void setFragmentPath(String... path_parts) {

        if (path_parts == null || path_parts.length == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder(32);
        for (String sub : path_parts) {
            sub = sub.trim();
            if (sub.length() > 0) {
                builder.append('/');
                builder.append(sub);
            }
        }
        fullPath = builder.toString();
    }

    /**
     * Some fragments map to fixed paths and ignore the suffix, such as `claimDevice`, which always
     * returns "/users/devices/claimDevice". The rest use the enum constant's name, for example
     * `devices` with suffix "/42" gives "/devices/42". Renaming a constant therefore changes the
     * URL. `empty` yields just the suffix.
     */
    public String getFullFragmentPath() {
        if (fragment == FRAGMENT.static_string) {
            return "/static" + (fullPath != null ? fullPath : "");
        } else if (fragment == FRAGMENT.capabilities) {
            return "/resources/capabilities" + (fullPath != null ? fullPath : "");
        } else if (fragment == FRAGMENT.claimDevice) {
            return "/users/devices/claimDevice";
        } else if (fragment == FRAGMENT.claimDeviceV2) {
            return "/users/devices/claimDevice/v2";
        } else if (fragment == FRAGMENT.qrcodewifi) {
            return "/qrcode/wifi";
        } else if (fragment == FRAGMENT.qrcodelte) {
            return "/qrcode/activate/lte";
        } else if (fragment == FRAGMENT.qrcodeltereset) {
            return "/qrcode/reset/lte";
        } else if (fragment == FRAGMENT.empty) {
            return (fullPath != null ? fullPath : "");
        }
        return "/" + fragment.name() + (fullPath != null ? fullPath : "");
    }

    public REQUEST getRequest() {
        return request;
    }

    public FRAGMENT getFragment() {
        return fragment;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public JSONArray getjsonArray() {
        return jsonArray;
    }

    public final int getMsgId() {
        return id;
    }

    public final void setErrorID(int val) {
        errorID = val;
    }

    public final int getErrorID() {
        return errorID;
    }

    public final String getCloudId() {
        return xcloudId;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setRegistrationToken(String token) {
        this.registrationToken = token;
    }

    /**
     * Copies the given map into a new `HashMap`, so later changes to the caller's map do not reach
     * this request.
     */
    public void setParameters(Map<String, String> mapEntity) {
        mapParameters = new HashMap<>(mapEntity);
    }

    public Map<String, String> getParameters() {
        return mapParameters;
    }

    public Map<String, String> getHeaders() {
        return mapHeaders;
    }

    /**
     * Keeps the caller's map itself rather than a copy.
     */
    public void setHeaders(Map<String, String> mapHeaders) {
        this.mapHeaders = mapHeaders;
    }

    public String getToken() {
        return token;
    }

    public boolean useToken() {
        return useToken;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public enum REQUEST {GET, POST, PUT, DELETE}

    @SuppressWarnings("SpellCheckingInspection")
    public enum FRAGMENT {
        login, logout, mobile, locateDevice, register, ssoregister, requestPasswordReset, claimDevice,
        claimDeviceV2, checkEmailUsage, checkAccountUsage, wakeup, users, user, cameras,
        calendar, day, recording, settings, json, client, static_string, devicesupport,
        qrcodewifi, qrcodelte, qrcodeltereset, ping, devices, storage, capabilities, empty, library
    }
}
