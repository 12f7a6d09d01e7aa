/*
 * Keeps a background storage check running only while recordings are active. Start and stop
 * intents adjust a counter. The first start launches a thread that checks local storage every 20
 * seconds and raises a low-storage data model event. The service stops itself once the counter
 * falls to zero or below, and onDestroy interrupts the thread to end the loop.
 */
package com.torvilor.android.recordings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;

import java.util.concurrent.TimeUnit;

public class LocalStorageMonitorService extends Service
{
    private static final String TAG = LocalStorageMonitorService.class.getName();

    public static final String ACTION_RECORDING_STARTED = "com.torvilor.android.LocalStorageMonitorService.ACTION_RECORDING_STARTED";
    public static final String ACTION_RECORDING_STOPPED = "com.torvilor.android.LocalStorageMonitorService.ACTION_RECORDING_STOPPED";
    /**
     * Number of start intents minus stop intents received; the thread is launched only on the move
     * from zero to one.
     */
    private int recordingsRunning = 0;
    private Thread thread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null && intent.getAction() != null) {
            if( intent.getAction().equals(ACTION_RECORDING_STARTED) ) {
                if( recordingsRunning == 0 ) {
                    startMonitoring();
                }
                recordingsRunning++;
            } else if( intent.getAction().equals(ACTION_RECORDING_STOPPED) ) {
                recordingsRunning--;
            }
        }
        // A null intent or an unknown action also lands here, so with no recordings counted the
        // service stops at once; an extra stop drives the count negative, which this check also
        // treats as idle.
        if( recordingsRunning <= 0 )
        {
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    private void startMonitoring()
    {
        if( thread != null )
        {
            // Interrupting the previous thread keeps at most one checking loop alive.
            thread.interrupt();
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Lowest threshold already announced; a threshold event fires only when its value
                // is below this one, so each threshold is announced once per thread, not on every
                // check.
                double latestThresholdDisplayed = 1.0; // percent in decimal, 100%
                try {
                    while( true ) {
                        TimeUnit.SECONDS.sleep(20);
                        if( !LocalRecordingUtils.canRecordLocally() ) {
                            // Unlike the threshold events, this one repeats every 20 seconds for
                            // as long as local recording stays impossible.
                            Log.d(TAG, "Can not record locally anymore, send corresponding event.");
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.LOW_LOCAL_STORAGE);
                        } else {
                            if( LocalRecordingUtils.isReachedThreshold2() ) {
                                if( Double.compare(latestThresholdDisplayed, LocalRecordingUtils.LOW_STORAGE_THRESHOLD_PERCENT_2) > 0 ) {
                                    latestThresholdDisplayed = LocalRecordingUtils.LOW_STORAGE_THRESHOLD_PERCENT_2;
                                    VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.LOW_LOCAL_STORAGE);
                                }
                            } else if( LocalRecordingUtils.isReachedThreshold1() ) {
                                if( Double.compare(latestThresholdDisplayed, LocalRecordingUtils.LOW_STORAGE_THRESHOLD_PERCENT_1) > 0 ) {
                                    latestThresholdDisplayed = LocalRecordingUtils.LOW_STORAGE_THRESHOLD_PERCENT_1;
                                    VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.LOW_LOCAL_STORAGE);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // The sleep throws here when onDestroy or a restart interrupts the thread,
                    // which ends the loop.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
