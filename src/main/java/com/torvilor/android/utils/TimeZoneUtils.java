/*
 * Loads the time zone list from the "timezones" static content, keeps it in VuezoneModel, and
 * matches the default Java time zone to an entry so base stations can be given a zone. Matching
 * goes by name first, then by the nearest UTC offset parsed from each entry's UI text. Fetching is
 * shared: while getTimeZonesAsyncTask is non-null no new request starts. Callers wait in
 * timezoneFetchListeners until the response arrives; the set is then cleared and the task reset.
 */
package com.torvilor.android.utils;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.flow.OperationCallback;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with helper functions processing time zone and base stations
 */

public abstract class TimeZoneUtils {
    public static final String TAG_LOG = "com.torvilor.android.utils.TimeZoneUtils";

    /**
     * Non-null while a fetch is running; reset in the response callback so the next call fetches
     * again.
     */
    private static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getTimeZonesAsyncTask;

    /**
     * Returns the first entry whose id, or else whose location, contains location as a substring;
     * null when location is null, the list isn't loaded or nothing matches.
     */
    public static NetgearTimeZone findNetgearTimeZoneContains(String location) {
        if (location == null)
            return null;

        List<NetgearTimeZone> timezones = VuezoneModel.getTimeZones();
        if (timezones == null) return null;
        for (NetgearTimeZone tz : timezones) {
            String id = tz.getId();
            if (id != null && id.contains(location))
                return tz;
            String loc = tz.getLocation();
            if (loc != null && loc.contains(location))
                return tz;
        }

        return null;   // not found
    }

    /**
     * Same matching as findNetgearTimeZoneContains, but returns the list index, or -1.
     */
    public static int findNetgearTimeZoneIndexContains(String location) {
        List<NetgearTimeZone> timeZones = VuezoneModel.getTimeZones();
        if (timeZones == null) return -1;

        for (int i = 0; i < timeZones.size(); i++) {
            String id = timeZones.get(i).getId();
            if (id != null && id.contains(location))
                return i;
            String loc = timeZones.get(i).getLocation();
            if (loc != null && loc.contains(location))
                return i;
        }
        return -1;//not found
    }

    /**
     * Picks the entry whose UI offset is closest to the given minutes; entries whose UI text can't
     * be parsed are logged and skipped. Ties keep the earlier index, and an exact match stops the
     * scan. Example: searching 330 over offsets 300, 360 and 330 gives diffs 30, 30 and 0, so
     * index 2 is returned.
     */
    public static int findNetgearTimeZoneIndexContainsByOffsetInMinutes(int searchOffsetInMinutes) {
        List<NetgearTimeZone> timeZones = VuezoneModel.getTimeZones();
        if (timeZones == null) {
            return -1;
        }

        int nearestIndex = -1;
        // Starting threshold: an entry must differ by fewer than 2000 minutes to be picked; with
        // no parseable entry the result stays -1.
        int lastMinDiff = 2000;//can be large number
        for (int i = 0; i < timeZones.size(); i++) {
            String utcGM = timeZones.get(i).getUi();
            Integer gmtOffsetInMinutes = getGMTOffsetInMinutesFromString(utcGM);
            if (gmtOffsetInMinutes == null)
                Log.e(TAG_LOG, "gmt offset in minutes is null for " + utcGM);
            else {
                int currentMinDiff = Math.abs(searchOffsetInMinutes - gmtOffsetInMinutes);
                if (currentMinDiff < lastMinDiff) {
                    lastMinDiff = currentMinDiff;
                    nearestIndex = i;
                    //break if diff is zero
                    if (currentMinDiff == 0)
                        break;
                }
            }
        }
        return nearestIndex;
    }

    /**
     * Spaces are removed, and a '+' anywhere wins over '-'. Hours are the digits between the sign
     * and the first colon, minutes the two characters after it. Example: "UTC+05:30" gives 5 * 60
     * + 30 = 330, and "UTC-03:30" gives -210. Returns null with no sign or colon, and null after
     * logging when the numbers don't parse or fewer than two characters follow the colon.
     */
    public static Integer getGMTOffsetInMinutesFromString(String gtmStr) {
        String withoutSpaces = gtmStr.replace(" ", "");
        int signIndex = withoutSpaces.indexOf("+"), colonIndex;
        boolean isPlus;
        if (signIndex > -1)
            isPlus = true;
        else {
            signIndex = withoutSpaces.indexOf("-");
            isPlus = false;

        }
        if (signIndex == -1)
            return null;
        colonIndex = withoutSpaces.indexOf(":");

        if (colonIndex == -1)
            return null;
        Integer offsetinMinutes = null;
        try {
            int hours = Math.abs(Integer.valueOf(withoutSpaces.substring(signIndex + 1, colonIndex)));
            int minutes = Math.abs(Integer.valueOf(withoutSpaces.substring(colonIndex + 1, colonIndex + 3)));
            offsetinMinutes = Integer.valueOf(hours * 60 + minutes);
            if (!isPlus)
                offsetinMinutes *= -1;
        } catch (Exception e) {
            if(e.getMessage() != null)
                Log.e(TAG_LOG, "getGMTOffsetInMinutesFromString error" + e.getMessage());
            else
                Log.e(TAG_LOG, "getGMTOffsetInMinutesFromString error unknown");
        }
        return offsetinMinutes;
    }

    public static int getDefaultTimeZoneGMTOffsetInMinutes() {
        // The raw offset leaves out daylight saving, so it is the zone's standard offset; for
        // example 19,800,000 ms converts to 330 minutes.
        int tzpOffsetInMillisec = new GregorianCalendar().getTimeZone().getRawOffset();
        return (int) TimeUnit.MILLISECONDS.toMinutes(tzpOffsetInMillisec);
    }

    /**
     * Only base stations with no zone are touched; the matched zone is stored locally and sent to
     * the device through setTimezoneBS with no callback. If the list isn't loaded, each such
     * station queues its own listener, but only the first call starts a request; a failed fetch
     * leaves the stations unset.
     */
    public static void setTimeZoneForGatewayDevicesIfNotSet() {
        final ArrayList<BaseStation> allBS = new ArrayList<>();
        allBS.addAll(DeviceUtils.getInstance().getDevices(BaseStation.class));

        for (final BaseStation bsInfo : allBS) {
            if (bsInfo.getNetgearTimeZone() == null) {
                if (VuezoneModel.getTimeZones() == null) {
                    asyncGetNetgearTimeZones(new OnNetgearTimeZonesParsed() {
                        @Override
                        public void onNetgearTimeZonesParsed(List<NetgearTimeZone> list) {
                            NetgearTimeZone timezone = findTimeZone();
                            if (timezone != null) {
                                bsInfo.setNetgearTimeZone(timezone);
                                HttpApi.getInstance().setTimezoneBS(bsInfo, timezone, null);
                            }

                        }

                        @Override
                        public void onNetgearTimeZonesParseFailed(String message) {
                        }
                    });
                } else {
                    NetgearTimeZone timezone = findTimeZone();
                    if (timezone != null) {
                        bsInfo.setNetgearTimeZone(timezone);
                        HttpApi.getInstance().setTimezoneBS(bsInfo, timezone, null);
                    }
                }

            }
        }
    }

    /**
     * Example: for "America/Argentina/Buenos_Aires" only the first slash is cut, so
     * "Argentina/Buenos_Aires" is searched, then "Argentina/Buenos Aires", then the nearest
     * offset. An ID without '/' is searched whole, since indexOf returns -1. Returns null when the
     * list isn't loaded or nothing matches.
     */
    public static NetgearTimeZone findTimeZone() {
        int timeZoneIndex = -1;
        final String defaultID = TimeZone.getDefault().getID().toString();
        String strTimeZone = defaultID.substring(defaultID.indexOf('/') + 1);
        timeZoneIndex = TimeZoneUtils.findNetgearTimeZoneIndexContains(strTimeZone);
        if (timeZoneIndex == -1) //replace if needed
        {
            timeZoneIndex = TimeZoneUtils.findNetgearTimeZoneIndexContains(strTimeZone.replace('_', ' '));
        }
        if (timeZoneIndex == -1) {
            //find offset
            timeZoneIndex = TimeZoneUtils.findNetgearTimeZoneIndexContainsByOffsetInMinutes(TimeZoneUtils.getDefaultTimeZoneGMTOffsetInMinutes());
        }
        if (timeZoneIndex >= 0)
            return VuezoneModel.getTimeZones().get(timeZoneIndex);
        else
            return null;
    }

    /**
     * Finds and returns gmt offset to specified base station.
     * @param baseStation device
     * @return gmt offset of device
     */
    public static String getTimeZoneUi(BaseStation baseStation) {
        // The stored zone is looked up again by its location in the current list, so the UI text
        // comes from the first entry whose id or location contains that location. Null when the
        // station has no zone or nothing matches.
        if (baseStation.getNetgearTimeZone() != null) {
            // find required time zone
            NetgearTimeZone timeZone = TimeZoneUtils.findNetgearTimeZoneContains(baseStation.getNetgearTimeZone().getLocation());
            if (timeZone != null) {
                return timeZone.getUi();
            }
        }

        return null;
    }

    /**
     * Copy-on-write lets callers add listeners while the response handler iterates over a
     * snapshot.
     */
    private static CopyOnWriteArraySet<OnNetgearTimeZonesParsed> timezoneFetchListeners;

    /**
     * The listener is queued before the check, so a call made while a fetch runs just waits for
     * that response. Each queued listener hears the outcome once, then the set is cleared.
     */
    public static void asyncGetNetgearTimeZones(OnNetgearTimeZonesParsed listener) {
        if (listener != null) {
            addTimeZoneFetchListener(listener);
        }

        if (getTimeZonesAsyncTask == null) {
            getTimeZonesAsyncTask = HttpApi.getInstance().getStaticContent("timezones", new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean is_success, int status_code, String response) {
                    if (is_success) {
                        try {
                            // Each element must carry location, id and ui strings; a bad element
                            // is logged and skipped, so the list may be shorter than the array.
                            // CRLF pairs are stripped from ui.
                            JSONArray array = new JSONArray(response);
                            List<NetgearTimeZone> timezones = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    JSONObject object = array.getJSONObject(i);
                                    Log.d("NetgearTimeZone", object.toString());
                                    timezones.add(new NetgearTimeZone(object.getString("location"),
                                            object.getString("id"),
                                            object.getString("ui").replace("\r\n", "")));
                                } catch (Throwable e) {
                                    Log.e("NetgearTimeZone", "Error while processing timezone #" + i);
                                    e.printStackTrace();
                                }
                            }
                            // A list that is already stored is kept, though listeners still
                            // receive the freshly parsed one.
                            if (VuezoneModel.getTimeZones() == null) {
                                VuezoneModel.setTimeZones(timezones);
                            }
                            if (timezoneFetchListeners != null) {
                                Stream.of(timezoneFetchListeners).forEach(listener -> listener.onNetgearTimeZonesParsed(timezones));
                                timezoneFetchListeners.clear();
                            }

                        } catch (JSONException e) {
                            Log.e("NetgearTimeZone", "Error while processing timezones array");
                            e.printStackTrace();
                            if (timezoneFetchListeners != null) {
                                String error = AppSingleton.getInstance().getString(R.string.error_unexpected);
                                Stream.of(timezoneFetchListeners).forEach(listener -> listener.onNetgearTimeZonesParseFailed(error));
                                timezoneFetchListeners.clear();
                            }
                        }
                    } else {
                        // The raw response is passed on as the failure reason unless it is empty.
                        String error = TextUtils.isEmpty(response) ? AppSingleton.getInstance().getString(R.string.error_unexpected) : response;
                        if (timezoneFetchListeners != null) {
                            Stream.of(timezoneFetchListeners).forEach(listener -> listener.onNetgearTimeZonesParseFailed(error));
                            timezoneFetchListeners.clear();
                        }
                        Log.e("NetgearTimeZone", "Error Getting Timezones: " + response);
                    }
                    // Cleared after success and failure alike, so the next call starts a new
                    // request.
                    getTimeZonesAsyncTask = null;
                }
            });
        }
    }

    private static void addTimeZoneFetchListener(OnNetgearTimeZonesParsed listener) {
        if(timezoneFetchListeners == null){
            timezoneFetchListeners = new CopyOnWriteArraySet<>();
        }

        timezoneFetchListeners.add(listener);
    }

    /**
     * Both outcomes end in proceed, so the callback always gets onLoading(false) then
     * onComplete(true, null), even when the list couldn't be fetched. Only BaseStation gateways
     * receive a zone. Unlike setTimeZoneForGatewayDevicesIfNotSet, nothing is sent to the devices
     * and existing zones are overwritten. findTimeZone reads the list in VuezoneModel, not the one
     * passed in.
     */
    public static void initTimeZoneForGatewayDevices(final HashSet<GatewayArloSmartDevice> gateways, final OperationCallback callback) {
        asyncGetNetgearTimeZones(new OnNetgearTimeZonesParsed() {
            @Override
            public void onNetgearTimeZonesParsed(List<NetgearTimeZone> list) {
                for (GatewayArloSmartDevice gateway : gateways) {
                    if(gateway != null)
                    if (gateway instanceof BaseStation) {
                        BaseStation bsInfo = (BaseStation) gateway;
                        NetgearTimeZone timezone = findTimeZone();
                        if (timezone != null) {
                            bsInfo.setNetgearTimeZone(timezone);
                        }
                    }
                }
                proceed();
            }

            @Override
            public void onNetgearTimeZonesParseFailed(String message) {
                proceed();
            }

            private void proceed() {
                notifyComplete(true, null);
            }

            private void notifyComplete(boolean isComplete, String errMsg) {
                if (callback != null) {
                    callback.onLoading(false);
                    callback.onComplete(isComplete, errMsg);
                }
            }
        });
    }

    public interface TimezoneAvailableListener {
        void onTimezoneAvailable(NetgearTimeZone timezone);
    }

    /**
     * Each registered instance gets at most one of these calls per fetch, after which it is
     * dropped from the listener set.
     */
    public interface OnNetgearTimeZonesParsed {
        abstract void onNetgearTimeZonesParsed(List<NetgearTimeZone> timezones);

        abstract void onNetgearTimeZonesParseFailed(String reason);
    }
}
