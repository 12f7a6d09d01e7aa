package com.torvilor.android.utils;

import java.util.List;

/**
 * One entry of the server's time zone list: the Olson location, the server's id and the text shown
 * to the user.
 */
public class NetgearTimeZone {

    private String location;
    private String id;
    private String ui;

    public NetgearTimeZone(String location, String id, String ui) {
        this.location = location;
        this.id = id;
        this.ui = ui;
    }

    public String getLocation() {
        return location;
    }

    public String getId() {
        return id;
    }

    public String getUi() {
        return ui;
    }

    /**
     * The list is fetched by TimeZoneUtils.asyncGetNetgearTimeZones; this form reports a failure
     * without its reason.
     */
    public static void asyncGetNetgearTimeZones(final OnNetgearTimeZonesParsed listener) {
        TimeZoneUtils.asyncGetNetgearTimeZones(new TimeZoneUtils.OnNetgearTimeZonesParsed() {
            @Override
            public void onNetgearTimeZonesParsed(List<NetgearTimeZone> timezones) {
                listener.onNetgearTimeZonesParsed(timezones);
            }

            @Override
            public void onNetgearTimeZonesParseFailed(String reason) {
                listener.onNetgearTimeZonesParseFailed();
            }
        });
    }

    public interface OnNetgearTimeZonesParsed {
        void onNetgearTimeZonesParsed(List<NetgearTimeZone> timezones);

        void onNetgearTimeZonesParseFailed();
    }
}
