/*
 * Process-wide registry of live call handlers, keyed by the SIP user id in their call info.
 * createAndShowIncomingCall builds a handler, whose constructor registers its account and shows
 * the notification, then stores it. Handlers remove themselves from onCallDeleted.
 */
package com.torvilor.android.sip;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.torvilor.android.utils.AppSingleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The holds the currently active call.
 * It allows access to the current call, in case we need to do something to it.
 */
public class DoorbellCallsHolder {

    private static DoorbellCallsHolder mInstance;

    private final Context mContext;
    private Map<String, DoorbellCallHandler> mDoorbellsCallsMap = new ConcurrentHashMap<>();

    private DoorbellCallsHolder(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Created on first use with the application context obtained from AppSingleton.
     */
    public static DoorbellCallsHolder getInstance() {
        if (mInstance == null) {
            mInstance = new DoorbellCallsHolder(AppSingleton.getInstance());
        }
        return mInstance;
    }

    @UiThread
    public void createAndShowIncomingCall(@NonNull DoorbellCallInfo callInfo) {
        String key = callInfo.getId();
        // A second call with the same id replaces the earlier entry; the earlier handler itself is
        // left running.
        DoorbellCallHandler doorbellCallHandler = new DoorbellCallHandler(mContext, callInfo);
        mDoorbellsCallsMap.put(key, doorbellCallHandler);
    }

    public DoorbellCallHandler getDoorbellCallHandler(String doorbellUniqueId){
        return mDoorbellsCallsMap.get(doorbellUniqueId);
    }

    public void removeDoorbellCall(DoorbellCallHandler doorbellCallHandler) {
        String doorbellUniqueId = doorbellCallHandler.getDoorbellCallInfo().getId();

        // The identity check keeps a replaced handler that finishes later from removing its
        // successor.
        if(mDoorbellsCallsMap.containsKey(doorbellUniqueId) && doorbellCallHandler.equals(mDoorbellsCallsMap.get(doorbellUniqueId))) {
            mDoorbellsCallsMap.remove(doorbellUniqueId);
        }

    }
}
