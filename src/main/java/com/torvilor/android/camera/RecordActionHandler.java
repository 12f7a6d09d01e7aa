/*
 * Carries out user actions on selected recordings by sending favorite, recycle, donate and
 * share-link requests through HttpApi, or by queueing downloads with the system DownloadManager.
 * Requests report back through IAsyncResponseProcessor callbacks; favorite and recycle attach a
 * per-request processor that updates local items to a MultipleAsyncResponseProcessor whose final
 * callback forwards the result to the caller's listener. Download names and descriptions use two
 * static formatters built from string resources.
 */
package com.torvilor.android.camera;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.MultipleAsyncResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.library.RecordActionController;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.ShareEntity;
import com.torvilor.android.utils.VuezoneModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordActionHandler {

    final private String TAG_LOG = RecordActionHandler.class.getName();

    public enum Operation {FAVORITE, SHARE, DONATE, DOWNLOAD, DELETE, MENU};

    /**
     * Built once when the class loads, so AppSingleton must already be able to supply resources by
     * then.
     */
    static SimpleDateFormat formatter_ddMMyyy = new SimpleDateFormat(AppSingleton.getInstance().getString(R.string.lib_recording_date_format_MMddyyyy), LocaleUtils.getDefaultFormatLocale());
    static SimpleDateFormat formatter_hmm = new SimpleDateFormat(AppSingleton.getInstance().getString(R.string.lib_recording_time_full), LocaleUtils.getDefaultFormatLocale());

    public RecordActionHandler(){}

    public void executeOperation(Operation operation, ArrayList<DayRecordingItem> recordings, @Nullable IAsyncResponseProcessor listener){
        // SHARE has no case here and falls to default like MENU, doing nothing; sharing goes
        // through createShareEntity.
        switch (operation){
            case FAVORITE:
                changeRecordState(recordings, listener);
                break;
            case DONATE:
                donateRecordings(recordings, listener);
                break;
            case DOWNLOAD:
                // Each item is queued on its own; a failure for one is printed and the rest are
                // still queued.
                for(DayRecordingItem item : recordings){
                    try {
                        downloadRecordings(item);
                    }
                    catch (Throwable t){t.printStackTrace();}
                }
                // The listener always gets success with code 0 right after queueing, before any
                // download has finished.
                if(listener != null){ listener.onHttpFinished(true, 0 ,null);}//Is not possible to see status for downloading thru listener API so this is only for triggering complete action
                break;
            case DELETE:
                recycleRecords(recordings, listener);
                break;
            case MENU:
            default:
                break;
        }
    }

    /**
     * Returns the DownloadManager id of the queued request, which saves the file to the public
     * Downloads directory under the name from getRecordingNameForDownloading.
     */
    public static long downloadRecordings(DayRecordingItem record){
        ArloSmartDevice arloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(record.getUniqueId(), ArloSmartDevice.class);
        // The device name is empty when no device matches the recording's unique id.
        String deviceName = arloSmartDevice != null ? arloSmartDevice.getDeviceName() : "";

        final Date recordingDate = new Date(record.getLocalCreatedDate());
        AppSingleton a = AppSingleton.getInstance();

        String fileNameWithPrefixAndSuffix = getRecordingNameForDownloading(record);

        String title = AppSingleton.getInstance().getString(R.string.lib_downloading) + " " + fileNameWithPrefixAndSuffix;

        String description =  a.getString(R.string.lib_recording_description, deviceName, formatter_ddMMyyy.format(recordingDate) + " " + formatter_hmm.format(recordingDate));

        Uri source = Uri.parse(record.getPresignedContentUrl());
        DownloadManager.Request request = new DownloadManager.Request(source);

        request.setDescription(description);
        // Wi-Fi or mobile data may be used, but roaming is disabled below.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager manager = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request.setAllowedOverRoaming(false).setTitle(title)
                .setDescription(description)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameWithPrefixAndSuffix));

        return downloadId;
    }

    public void changeRecordState(final ArrayList<DayRecordingItem> listCloudRecordings, @Nullable final IAsyncResponseProcessor listener) {
        // An empty list returns at once, so the listener is never called.
        if (listCloudRecordings.isEmpty())
            return;

        final MultipleAsyncResponseProcessor rp = new MultipleAsyncResponseProcessor(new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean wasOk, int responseCode, String errMessage) {
                if(listener != null)
                    listener.onHttpFinished(wasOk, responseCode, errMessage);
            }
        });

        final IAsyncResponseProcessor rpChangeAll = listCloudRecordings.isEmpty() ? null : rp.addResponseProcessor(new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean wasOk, int responseCode, String errMessage) {
                // Only on success does each item flip its state and lose its selection; on failure
                // the items stay as they were.
                if (wasOk) {
                    for (DayRecordingItem item : listCloudRecordings) {
                        item.toggleState();
                        item.setSelected(false);
                    }
                }
            }
        });
        if (rpChangeAll != null)
            HttpApi.getInstance().changeRecordState(false, HttpApi.LIB_ACTION.favorite, listCloudRecordings, rpChangeAll, false);
    }

    public void recycleRecords(final ArrayList<DayRecordingItem> listCloudRecordings, @Nullable final IAsyncResponseProcessor listener) {
        // Unlike changeRecordState there is no early return, but an empty list sends no request.
        final Library library = VuezoneModel.getLibrary();

        final MultipleAsyncResponseProcessor rp = new MultipleAsyncResponseProcessor(new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean wasOk, int responseCode, String errMessage) {
                // After a successful delete the camera list is refreshed before the listener hears
                // the result.
                if (wasOk) {
                    HttpApi.getInstance().refreshCameras(null);
                }
                if(listener != null)
                    listener.onHttpFinished(wasOk, responseCode, errMessage);
            }
        });

        final IAsyncResponseProcessor rpDeleteAll = listCloudRecordings.isEmpty() ? null : rp.addResponseProcessor(new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean wasOk, int responseCode, String errMessage) {
                if (wasOk) {
                    for(DayRecordingItem item : listCloudRecordings){
                        // Each deleted item leaves the day recording found from the date of its
                        // created time, and that day is marked out of sync in the library.
                        VuezoneModel.getDayRecording(DateTimeUtils.getDate(item.getCreatedDate()).getTime()).removeRecording(item);
                        library.setDayInSync(item.getCreatedDate(), false);
                    }
                }
            }
        });

        if (rpDeleteAll != null)
            HttpApi.getInstance().changeRecordState(false, HttpApi.LIB_ACTION.recycle, listCloudRecordings, rpDeleteAll, false);

    }

    public void createShareEntity(ArrayList<DayRecordingItem> selectedRecordings, RecordActionController.ShareType linkFormat, final OnShareEntityCreatedCallback callback) {
        final ShareEntity shareEntity = new ShareEntity();
        // The third argument is true only for the email-link share type.
        HttpApi.getInstance().getShareLink(selectedRecordings, shareEntity, linkFormat == RecordActionController.ShareType.emailLink, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean wasOk, int responseCode, String errMessage) {
                // The callback gets the share entity only on success and null on failure.
                if(callback != null)
                    callback.onShareEntityCreated(wasOk ? shareEntity : null);

                if(!wasOk){
                    Log.e(TAG_LOG, "Failed to get share link. errMessage: " + errMessage);
                    // Without a server message a generic operation-failed string is shown.
                    VuezoneModel.reportUIError(null, errMessage == null ? AppSingleton.getInstance().getString(R.string.error_operation_failed) : errMessage);
                }
            }
        });
    }

    public void donateRecordings(ArrayList<DayRecordingItem> selectedRecordings, @Nullable final IAsyncResponseProcessor listener) {
        // Only the first selected recording is donated, so the list must hold at least one item or
        // get(0) throws.
        DayRecordingItem recItem = selectedRecordings.get(0);
        HttpApi.getInstance().donateVideo(recItem, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean wasOk, int responseCode, String errMessage) {
                if(listener != null)
                    listener.onHttpFinished(wasOk, responseCode, errMessage);
            }
        });
    }

    /**
     * Slashes, backslashes and colons are replaced so the name stays a single valid file name.
     * Example: device "Garage/East", time "10:05" and storage format "mp4" give "Garage_East_" +
     * date + " 10_05.mp4".
     */
    public static String getRecordingNameForDownloading(DayRecordingItem record) {

        ArloSmartDevice arloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(record.getUniqueId(), ArloSmartDevice.class);
        String deviceName = arloSmartDevice != null ? arloSmartDevice.getDeviceName() : "";

        final Date recordingDate = new Date(record.getLocalCreatedDate());

        //File name is prefixed with the device name and uses the storage format as suffix
        String replacedDate = formatter_ddMMyyy.format(recordingDate).replace("/","_").replace("\\","_").replace(':', '_');
        replacedDate = replacedDate + " " + formatter_hmm.format(recordingDate).replace(':','_');
        // String.valueOf turns a null device name into the text "null".
        String fileName = String.valueOf(deviceName).replace("/","_").replace("\\","_").replace(':', '_') + "_" + replacedDate + "." + record.getStorageFormat();

        return fileName;
    }

    public interface OnShareEntityCreatedCallback{
        void onShareEntityCreated(ShareEntity shareEntity);
    }

}
