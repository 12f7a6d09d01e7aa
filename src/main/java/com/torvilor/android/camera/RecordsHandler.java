/*
 * Drives a bar of five actions (favorite, share, donate, download, delete) that act on a selected
 * list of recordings. The constructor finds the bar inside a parent view and wires its buttons.
 * setRecordings, clearRecordings and setSingleRecordingItem store the selection;
 * adjustControlsVisibility then folds each item's camera permissions into the canLib flags, and
 * updateCmdHandlers enables or dims each button from those flags. A click goes through doOp, which
 * filters the selection per item and asks the user when some items are dropped. executeOperation
 * then dispatches to HttpApi calls, the system download queue or a share dialog, and results reach
 * both the optional per-call listener and the shared responseProcessor.
 */
package com.torvilor.android.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.activity.SharingActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.recordings.DownloadBroadcastReceiver;
import com.torvilor.android.shareutils.DownloadFinishedCallback;
import com.torvilor.android.shareutils.ShareDialogFragment;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.RequestPermissionsActivity;
import com.torvilor.android.utils.ShareEntity;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.videoeditor.EditData;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.ConfirmationDialog;
import com.torvilor.android.widget.ConfirmationDialogCallback;
import com.torvilor.android.youtube.YouTubeReviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements DownloadFinishedCallback so that a DownloadBroadcastReceiver registered in
 * shareContentToApp can hand the finished local file back to this instance for sharing.
 */
public class RecordsHandler implements DownloadFinishedCallback{

    /**
     * Shared processor set through setResponseProcessor and possibly null, in which case its
     * notifications are skipped. changeRecordState notifies it on success and on failure;
     * recycleRecords and donateRecordings notify it only on success. Each of these also notifies
     * the per-call listener.
     */
    IAsyncResponseProcessor responseProcessor;
    /**
     * Alpha given to a disabled action view; enabled views are reset to full opacity 1.
     */
    private static final float OPACITY_ACTION = 0.3f;
    /**
     * The code casts this to Activity, RequestPermissionsActivity or SharingActivity on the
     * dialog, donate, download and share paths, so those paths need an activity of the matching
     * kind.
     */
    Context context;

    /**
     * Adapter ArloTextView text color depending on item position inside adapter.
     */
    private class ShareDialogAdapter extends ArrayAdapter<String> {
        public ShareDialogAdapter(Context context, int textViewResourceId, String[] strings) {
            super(context, textViewResourceId, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // Every array built by showShareDialog ends with the cancel label, so the last row is
            // colored black and the share options green. The cast expects the row layout to have
            // an ArloTextView as its root view.
            if (position == getCount() - 1) {
                ((ArloTextView) v).setTextColor(getContext().getResources().getColor(R.color.arlo_black));
            } else {
                ((ArloTextView) v).setTextColor(getContext().getResources().getColor(R.color.arlo_green));
            }

            return v;
        }
    }

    /**
     * Bar view looked up by ID inside the parent view. It is null when the layout lacks that id,
     * and setupCmdHandlers, updateCmdHandlers and setVisible each check for null before touching
     * it.
     */
    View recording_select_action;
    /**
     * Resource id of the bar; the constructor stores lib_select_action_bar here when null is
     * passed.
     */
    Integer ID = null ;
    private final String TAG_LOG = RecordsHandler.class.getName();
    /**
     * Current selection. setRecordings replaces this reference with the caller's list, so
     * clearRecordings and setSingleRecordingItem then change that caller-owned list in place.
     */
    ArrayList<DayRecordingItem> listRecordings= new ArrayList<>();

    private boolean isSingleRecording = false;

    /**
     * When true, setupCmdHandlers installs no click listeners, and the caller must invoke the
     * on...Clicked methods itself, usually with its own listener; the buttons' enabled state is
     * still refreshed.
     */
    private boolean useCustomResponseProcessors = false;


    public void setSingleRecording(boolean singleRecording) {
        isSingleRecording = singleRecording;
    }

    /**
     * Each flag is true when at least one selected item's camera grants that permission.
     * adjustControlsVisibility recomputes the flags and updateCmdHandlers reads them to enable or
     * dim the buttons. doOp checks permissions again item by item, so these flags only gate the
     * buttons.
     */
    boolean canLibDelete= false;
    boolean canLibDownload= false;
    boolean canLibFavorite= false;
    boolean canLibShare= false;
    boolean canLibDonate= false;

    

    /**
     * The view lookup must run before setupCmdHandlers, which works on recording_select_action. At
     * construction the selection is empty, so every flag is false and every present button starts
     * disabled at alpha 0.3.
     */
    public RecordsHandler(Context context,View parentView,Integer ID,boolean useCustomResponseProcessors) {
        this.context=context;
        if (ID == null ){
            ID = R.id.lib_select_action_bar;
        }
        this.ID = ID;
        this.useCustomResponseProcessors = useCustomResponseProcessors;
        recording_select_action = parentView.findViewById(ID);

        setupCmdHandlers();

    }

/**
 * Looks up the five action views and gives each one that exists a listener calling the matching
 * on...Clicked with a null listener, so results then reach only responseProcessor. setVisible runs
 * this again on each call, and the new listeners replace the earlier ones.
 */
void setupCmdHandlers(){
    if(recording_select_action!=null){

        // Indices 0 to 4 follow the OPERATION order: favorite, share, donate, download, delete.
        View[] clickableActionViews = new View[5];
        clickableActionViews[0] = recording_select_action.findViewById(R.id.lib_selected_favorite);
        clickableActionViews[1] = recording_select_action.findViewById(R.id.lib_selected_share);
        clickableActionViews[2] = recording_select_action.findViewById(R.id.lib_selected_donate);
        clickableActionViews[3] = recording_select_action.findViewById(R.id.lib_selected_download);
        clickableActionViews[4] = recording_select_action.findViewById(R.id.lib_selected_delete);


        // In custom mode the buttons are only enabled or dimmed here; no listeners are attached.
        if(useCustomResponseProcessors){
            updateCmdHandlers();
            return;
        }


            if (clickableActionViews[0] != null) {
                clickableActionViews[0].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onFavoriteClicked(null);
                        }
                    });
            }

            if (clickableActionViews[1] != null) {
                clickableActionViews[1].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onShareClicked(null);
                        }
                    });
            }

            if (clickableActionViews[2] != null) {
                clickableActionViews[2].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDonateClicked(null);
                        }
                    });
            }

            if (clickableActionViews[3] != null) {
                clickableActionViews[3].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDownloadClicked(null);
                        }
                    });
            }

            if (clickableActionViews[4] != null) {
                clickableActionViews[4].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDeleteClicked(null);
                        }
                    });
            }

            // Applies the current canLib flags once the listeners are in place, so the buttons
            // show the right enabled state.
            updateCmdHandlers();
        }



}
    /**
     * Records a Library/Favorite event through sendEventGA as soon as doOp returns, which is
     * before any alert, confirmation or HTTP result.
     */
    public void onFavoriteClicked(@Nullable IAsyncResponseProcessor listener) {
            doOp(OPERATION.FAVORITE,listener);
            AppSingleton.getInstance().sendEventGA("Library","Favorite",null);
    }

    /**
     * Sends no event here; showShareDialog sends one for the share option the user picks.
     */
    public void onShareClicked(@Nullable IAsyncResponseProcessor listener) {
            doOp(OPERATION.SHARE,listener);
    }


    /**
     * Asks for confirmation first. Only the OK button runs doOp for DONATE and sends the event;
     * cancel does nothing. The dialog is shown through the fragment manager of the context, which
     * must be an Activity.
     */
    public void onDonateClicked(@Nullable final IAsyncResponseProcessor listener){
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(context.getString(R.string.lib_recording_video_donate_dialog_title_you_are_donating), null);
        confirmationDialog.setOKButtonText(context.getString(R.string.activity_ok));
        confirmationDialog.setCallback(new ConfirmationDialogCallback() {
            @Override
            public void onConfirmationOkClicked() {
                doOp(OPERATION.DONATE,listener);
                AppSingleton.getInstance().sendEventGA("Library","Donate",null);

            }

            @Override
            public void onConfirmationCancelClicked() {

            }
        });
        confirmationDialog.show(((Activity) context).getFragmentManager(), "ROAMING_POPUP");




    }

    public void onDownloadClicked(@Nullable IAsyncResponseProcessor listener) {
            doOp(OPERATION.DOWNLOAD,listener);
            AppSingleton.getInstance().sendEventGA("Library","Download",null);
    }

    /**
     * The delete confirmation comes later, in executeOperation, so this event is sent even when
     * the user then cancels.
     */
    public void onDeleteClicked(@Nullable IAsyncResponseProcessor listener) {
            doOp(OPERATION.DELETE,listener);
            AppSingleton.getInstance().sendEventGA("Library","Delete",null);
    }

    /**
     * Enables each present action at alpha 1 when its flag is set, and otherwise disables it and
     * dims it to OPACITY_ACTION. It reads only the flags and the selection, so
     * adjustControlsVisibility must run first for up-to-date states.
     */
    void updateCmdHandlers(){
        if(recording_select_action!=null){


            View clickableAction = recording_select_action.findViewById(R.id.lib_selected_favorite);

            if(clickableAction!=null){
                if (canLibFavorite){
                    clickableAction.setEnabled(true);
                    clickableAction.setAlpha(1);


                }else{
                    clickableAction.setEnabled(false);
                    clickableAction.setAlpha(OPACITY_ACTION);
                }
            }

            clickableAction = recording_select_action.findViewById(R.id.lib_selected_share);
            if(clickableAction!=null) {
                if (canLibShare) {
                    clickableAction.setEnabled(true);
                    clickableAction.setAlpha(1);
                } else {
                    clickableAction.setEnabled(false);
                    clickableAction.setAlpha(OPACITY_ACTION);
                }
            }

            clickableAction = recording_select_action.findViewById(R.id.lib_selected_donate);
            if(clickableAction!=null){
                // The donate view is made visible on every call, whatever visibility it had
                // before.
                clickableAction.setVisibility(View.VISIBLE);

                // Besides the permission flag, donate needs exactly one selected item that does
                // not report isDonated. For example, two selected items from cameras that allow
                // donate still leave the button disabled at alpha 0.3.
                if (canLibDonate && listRecordings.size() == 1 && !listRecordings.get(0).isDonated()){
                    clickableAction.setEnabled(true);
                    clickableAction.setAlpha(1);
                }else{
                    clickableAction.setEnabled(false);
                    clickableAction.setAlpha(OPACITY_ACTION);
                }
            }

            clickableAction = recording_select_action.findViewById(R.id.lib_selected_download);
            if(clickableAction!=null) {
                if (canLibDownload) {
                    clickableAction.setEnabled(true);
                    clickableAction.setAlpha(1);
                } else {
                    clickableAction.setEnabled(false);
                    clickableAction.setAlpha(OPACITY_ACTION);
                }
            }

            clickableAction = recording_select_action.findViewById(R.id.lib_selected_delete);
            if(clickableAction!=null){
                if (canLibDelete){
                    clickableAction.setEnabled(true);
                    clickableAction.setAlpha(1);
                }else{
                    clickableAction.setEnabled(false);
                    clickableAction.setAlpha(OPACITY_ACTION);
                }
            }

        }
    }







    /**
     * Hides the bar with GONE, so a hidden bar takes no layout space. Each call also rebuilds the
     * listeners and button states.
     */
    public void setVisible(boolean visible) {

        if (recording_select_action!=null){
            recording_select_action.setVisibility((visible)? View.VISIBLE: View.GONE);
            setupCmdHandlers();
            recording_select_action.invalidate();
        }
    }

    /**
     * Keeps the given list by reference, then recomputes the flags before refreshing the buttons;
     * the order matters because updateCmdHandlers reads those flags.
     */
    public void setRecordings(ArrayList<DayRecordingItem> listRecordings) {
        this.listRecordings = listRecordings;
        adjustControlsVisibility();
        updateCmdHandlers();
    }


    /**
     * Empties the current list in place. With no items every flag becomes false and every present
     * button is disabled. A null list is skipped.
     */
    public void clearRecordings() {
        if (listRecordings != null) {
            listRecordings.clear();
            adjustControlsVisibility();
            updateCmdHandlers();
        }
    }

    public void setArrayAdapter(ArrayAdapter arrayAdapter) {

        this.arrayAdapter = arrayAdapter;

    }
    private ArrayAdapter arrayAdapter;

    /**
     * Operations taken by doOp and executeOperation; the on...Clicked methods each pass one of
     * them.
     */
    public enum OPERATION  {

        FAVORITE, SHARE, DONATE, DOWNLOAD, DELETE
    }



    /**
     * Filters the selection by per-item camera permission, then takes one of four outcomes. If
     * nothing is allowed and nothing was refused, it shows the no-recordings alert; if nothing is
     * allowed and something was refused, it shows the all-not-allowed alert. A partly allowed
     * selection asks before continuing with the allowed part, except DELETE, whose own
     * confirmation adds a note. A fully allowed selection goes straight to executeOperation. Any
     * Throwable is caught and only logged, so such a failure shows nothing to the user.
     */
    public void doOp(OPERATION cmd,@Nullable  IAsyncResponseProcessor listener){


        try{
            // Set when any non-null item is refused, whether for a missing camera, missing
            // permissions or the per-operation check; null items are skipped without setting it.
            boolean isNonOwnerIncluded = false;
            // Holds only the allowed items, in selection order. The operation acts on this list,
            // not on listRecordings.
            ArrayList<DayRecordingItem> recordingList = new ArrayList<DayRecordingItem>() ;
            // Used only in the log lines; it rises exactly when an item is added, so it always
            // equals recordingList.size().
            int count = 0;

            for(DayRecordingItem item : listRecordings ){

                if (item != null){
                    // A null camera or null permissions counts as not allowed, as in
                    // adjustControlsVisibility.
                    CameraInfo itemCamera = VuezoneModel.getCamera(item.getDeviceId());
                    if (itemCamera == null || itemCamera.getPermissions() == null) {
                        isNonOwnerIncluded = true;
                        continue;
                    }
                    ArloSmartPermissions permission = itemCamera.getPermissions();
                    // The switch covers all five operations, so this initial true is always
                    // overwritten.
                    boolean isOpAllowed = true;

                    //check per operation for availabilty of permissions
                    switch (cmd){

                        case FAVORITE:
                            isOpAllowed = permission.canLibFavorite();
                            break;
                        case DELETE:

                            // A favorited recording cannot be deleted even with the delete
                            // permission, matching the same rule in adjustControlsVisibility.
                            isOpAllowed = permission.canLibDelete()&&( item.getCurrentState()  != DayRecordingItem.RECORDING_STATE.FAVORITE) ;
                            break;
                        case SHARE:
                            isOpAllowed = permission.canLibShare();
                            break;
                        case DOWNLOAD:
                            isOpAllowed = permission.canLibDownload();
                            break;
                        case DONATE:
                            isOpAllowed = permission.canLibDonate();
                            break;
                    }

                    if (isOpAllowed){
                        recordingList.add(item);
                        Log.d(TAG_LOG,"Recording Index:"+count+ " URL:"+item.getCreatedDate()+":"+item.getName()+" is Selected and allowed");
                        count++;


                    } else {
                        isNonOwnerIncluded = true;

                    }
                }
            }


            Log.d(TAG_LOG,"Selected "+(count)+ " items");

            final Context finalContext = context;
            // An empty selection, or one holding only null items, arrives here with
            // isNonOwnerIncluded false and gets the no-recordings alert.
            if (recordingList.size() == 0){

                if (!isNonOwnerIncluded){
                    final Alert alert = new Alert(finalContext, Alert.ALERT_TYPE.INFO);
                    alert.setCancelable(false);
                    alert.setCancelableOnTouchOutside(false);
                    alert.show(null, AppSingleton.getInstance().getString(R.string.lib_op_no_recordings_selected), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }, null);
                }else {
                    final Alert alert = new Alert(finalContext, Alert.ALERT_TYPE.INFO);
                    alert.setCancelable(false);
                    alert.setCancelableOnTouchOutside(false);
                    alert.show(null, AppSingleton.getInstance().getString(R.string.lib_op_all_selected_not_allowed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }, null);
                }


            }else{

                // Example: three selected items, one with an unknown camera and two whose cameras
                // allow sharing, give a recordingList of size 2 with isNonOwnerIncluded true, so
                // SHARE first shows the partial-selection confirmation.
                if (isNonOwnerIncluded) {
                    if (cmd == OPERATION.DELETE){
                        executeOperation(cmd, recordingList, true, listener);

                    }else {
                        final Alert alert = new Alert(finalContext, Alert.ALERT_TYPE.CONFIRM);
                        alert.setCancelable(false);
                        alert.setCancelableOnTouchOutside(false);
                        alert.show(null, AppSingleton.getInstance().getString(R.string.lib_op_partial), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Runs only from the positive button and marks the items as partly
                                // excluded; the negative button drops the whole operation.
                                executeOperation(cmd, recordingList, true, listener);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                    }
                } else {
                    executeOperation(cmd, recordingList, false,listener);
                }

            }
        }catch (Throwable e){
            Log.e(TAG_LOG,"Error Perorming DoOp");
            if (e.getMessage()!= null) {
                Log.e(TAG_LOG, e.getMessage());
            }
        }


    }


    /**
     * Dispatches a list that is already filtered and does no permission checks of its own, so
     * callers outside doOp must filter first. nonOwnerItemsIncluded changes only the DELETE
     * message.
     */
    public void executeOperation(OPERATION cmd, final ArrayList<DayRecordingItem> recordingList, boolean nonOwnerItemsIncluded, @Nullable final IAsyncResponseProcessor listener) {

        final Context finalContext = context;
        switch (cmd){

            case FAVORITE:
                changeRecordState(recordingList,listener);
                break;
            case DELETE: {

                final Alert alert = new Alert(finalContext, Alert.ALERT_TYPE.CONFIRM);
                alert.setCancelable(false);
                alert.setCancelableOnTouchOutside(false);

                String message = finalContext.getString(R.string.library_label_confirm_delete_media);

                // When items were excluded, the string
                // subscription_label_delete_all_unlocked_files_note is appended after a blank
                // line.
                if (nonOwnerItemsIncluded) {
                    message += "\n\n";
                    message += finalContext.getString(R.string.subscription_label_delete_all_unlocked_files_note);
                }

                alert.show(null, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Only the positive button sends the recycle request; cancelling leaves
                        // the selection unchanged.
                        recycleRecords(recordingList,listener);

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                break;
            }
            case SHARE:
                showShareDialog(recordingList);
                break;
            case DOWNLOAD: {

                // The context must be a RequestPermissionsActivity. The runnable is handed to
                // checkPermissionsAndRun together with WRITE_EXTERNAL_STORAGE and the download
                // error string.
                RequestPermissionsActivity activity = (RequestPermissionsActivity) context;
                activity.checkPermissionsAndRun(context.getString(R.string.error_failed_to_download_media_allow_access_to_storage), new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(AppSingleton.getInstance(), AppSingleton.getInstance().getString(R.string.social_sharing_downloading_media), Toast.LENGTH_SHORT).show();

                        // Enqueueing runs on a background thread, one request per item. A failure
                        // on one item is printed and the loop moves on, so one bad item does not
                        // stop the rest.
                        AsyncTask<Void, Void, Void> downloadAsyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... unused) {
                                for (DayRecordingItem recordingItem : recordingList) {

                                    try {
                                        downloadRecordings(recordingItem);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                return null;
                            }
                        };
                        downloadAsyncTask.execute();
                    }
                }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                break;
            }
            case DONATE:

                // donateRecordings acts only on the first item of the filtered list.
                donateRecordings(recordingList, listener);
                break;

        }
    }




    /**
     * Callbacks read the field when a response arrives, not when the request starts, so a
     * processor set later still receives results of requests already in flight.
     */
    public IAsyncResponseProcessor getResponseProcessor() {
        return responseProcessor;
    }

    public void setResponseProcessor(IAsyncResponseProcessor responseProcessor) {
        this.responseProcessor = responseProcessor;
    }

    /**
     * Queues one recording with the system DownloadManager into the public Downloads folder, under
     * the name from getRecordingNameForDownloading. The request is allowed on Wi-Fi or mobile but
     * not while roaming, and a notification shows on completion. The returned id is what
     * shareContentToApp hands to DownloadBroadcastReceiver. Being static, it uses
     * AppSingleton.getInstance() for strings and the system service instead of the handler's
     * context.
     */
    public  static long downloadRecordings(DayRecordingItem recordingItem) {


        String cameraName = VuezoneModel.getCameraByDeviceId(recordingItem.getDeviceId()).getDeviceName();


        Date createTime = new Date(recordingItem.getLocalCreatedDate());

        AppSingleton appInstance = AppSingleton.getInstance();

        String fileName = getRecordingNameForDownloading(recordingItem);
        String title = AppSingleton.getInstance().getString(R.string.lib_downloading) + " " + fileName;

        // The description joins the camera name with the date and the time from the two shared
        // formatters, separated by a space.
        String description = appInstance.getString(R.string.lib_recording_description, cameraName, formatDate(formatter_ddMMyyy, createTime) + " " + formatDate(formatter_hmm, createTime));

        Uri downloadUri = Uri.parse(recordingItem.getPresignedContentUrl());

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setDescription(description);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager dm = (DownloadManager) appInstance.getSystemService(Context.DOWNLOAD_SERVICE);

        // Each setter returns the same request, so this chain finishes the setup in place before
        // enqueue.
        long id = dm.enqueue(request.setAllowedOverRoaming(false).setTitle(title).setDescription(description).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName));
        return id;
    }

    /**
     * Sends a favorite action for the whole list while a wait dialog shows. On success each item's
     * state is updated locally and its selection cleared, then the per-call listener is told. On
     * success or failure the flags and buttons are then recomputed and responseProcessor is
     * notified, and the wait dialog is closed last.
     */
    public void changeRecordState(final ArrayList<DayRecordingItem> recordingList, @Nullable final IAsyncResponseProcessor listener) {

        AppSingleton.getInstance().startWaitDialog(context);

        HttpApi.getInstance().changeRecordState(false, context, HttpApi.LIB_ACTION.favorite, recordingList, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {
                if (success) {

                    for (DayRecordingItem item : recordingList) {
                        item.toggleState();
                        item.setSelected(false);
                    }

                    if(listener!=null){
                        listener.onHttpFinished(success, id, errMessage);
                    }

                }

                // Recomputing after the state change matters because the delete flag depends on
                // each item's current state, so the delete button can turn on or off here.
                adjustControlsVisibility();
                updateCmdHandlers();

                if (responseProcessor != null) {
                    // The id passed depends only on whether a library filter is set: 0 with a
                    // filter, AppSingleton.UPDATE_ONLY_ID without one.
                    LibFilter filter = AppSingleton.getInstance().getLibFilter();
                    if (filter != null) {
                        responseProcessor.onHttpFinished(success, 0, errMessage);
                    } else {
                        responseProcessor.onHttpFinished(success, AppSingleton.UPDATE_ONLY_ID, errMessage);
                    }
                }

                AppSingleton.getInstance().stopWaitDialog();
            }
        }, false);
    }

    /**
     * Sends a recycle action for the list. The wait dialog closes before anything else, and on
     * failure nothing more happens. On success the library is marked changed and, if one is
     * loaded, out of sync. responseProcessor then gets id 0, the listener gets the server's id,
     * and the cameras are refreshed.
     */
    public void recycleRecords(final ArrayList<DayRecordingItem> recordingList, @Nullable final  IAsyncResponseProcessor listener) {

        AppSingleton.getInstance().startWaitDialog(context);
        HttpApi.getInstance().changeRecordState(false, context, HttpApi.LIB_ACTION.recycle, recordingList, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {
                AppSingleton.getInstance().stopWaitDialog();

                if (success) {
                    AppSingleton.getInstance().setLibraryChanged(true);
                    Library library = VuezoneModel.getLibrary();
                    if (library != null) {
                        library.setInSync(false);
                    }

                    if (responseProcessor != null) {
                        responseProcessor.onHttpFinished(success, 0, errMessage);
                    }

                    if (listener != null){
                        listener.onHttpFinished(success,id,errMessage);
                    }

                    HttpApi.getInstance().refreshCameras(context, null);
                }
            }
        }, false);
    }

    /**
     * Asks the server for share data into a fresh ShareEntity; the boolean argument is true only
     * for emailLink. On success an email link opens a mailto chooser, and a copy link puts the
     * link on the clipboard and shows a toast.
     */
    private void shareRecording(final ArrayList<DayRecordingItem> recordingList, final ShareType shareType, final String localPath) {


        AppSingleton.getInstance().startWaitDialog(context);

        final ShareEntity shareEntity = new ShareEntity();

        HttpApi.getInstance().getShareLink(recordingList, shareEntity, shareType == ShareType.emailLink, context, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {

                AppSingleton.getInstance().stopWaitDialog();
                if (success) {

                    if (context != null) {
                        if (shareType == ShareType.emailLink) {

                            // Uri.encode escapes spaces, ampersands and similar characters in the
                            // subject and body so they cannot break the mailto query.
                            String uriText = "mailto:" + "?subject=" + Uri.encode(shareEntity.getSubject()) +
                                             "&body=" + Uri.encode(shareEntity.getContent());


                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse(uriText));
                            context.startActivity(Intent.createChooser(intent, AppSingleton.getInstance().getString(R.string.share_email_link)));
                        } else if (shareType == ShareType.copyLink) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The link text serves as both the clip label and the clip content.
                            ClipData clip = ClipData.newPlainText(shareEntity.getCopyLink(), shareEntity.getCopyLink());
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(context, context.getString(R.string.lib_recording_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * shareRecording branches on emailLink and copyLink.
     */
    enum ShareType {
        emailLink,
        copyLink,
        shareViaApp
    }

    /**
     * Targets for shareContentToApp, which has branches for FACEBOOK, VIDEO and YOUTUBE.
     */
    public enum AppType {
        FACEBOOK,
        PLUS,
        VIDEO,
        YOUTUBE
    }


    /**
     * Resolves a local file first: with no path given, it looks in the public Downloads folder for
     * the name getRecordingNameForDownloading would produce, so a file downloaded earlier is
     * reused. FACEBOOK opens a ShareDialogFragment with the item as its argument. VIDEO either
     * starts a download and waits for downloadFinished to call back here with the local path, or
     * scans the existing file and opens a send chooser. YOUTUBE opens YouTubeReviewActivity with
     * the item.
     */
    private void shareContentToApp(String videoFileLocation, DayRecordingItem recordingItem, AppType appType) {

        if (recordingItem.getType() == DayRecordingItem.RECORDING_TYPE.video) {
        }

        if (videoFileLocation == null) {
            //check if the file exists in downloads dir
            String fileName = getRecordingNameForDownloading(recordingItem);

            // Built from the same folder and name that downloadRecordings uses, so a file
            // downloaded for one recording is found again here.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;

            File file = new File(filePath);

            if (file.exists()) {
                videoFileLocation = filePath;
            }
        }


        if (appType == AppType.FACEBOOK) {
            Bundle args = new Bundle();
            args.putSerializable("com.torvilor.android.DAY_RECORDING_ITEM", recordingItem);

            ShareDialogFragment shareDialog = new ShareDialogFragment();
            shareDialog.setArguments(args);
            shareDialog.show(((Activity) context).getFragmentManager(), ShareDialogFragment.TAG);
        } else if (appType == AppType.VIDEO) {

            // A failed cast is caught and logged, leaving activity null, so the VIDEO branch then
            // does nothing.
            SharingActivity activity = null;
            try {
                activity = (SharingActivity) context;
            } catch (Exception e) {
                Log.e(TAG_LOG, "Error while casting context to activity");
            }

            // Acts only while VuezoneModel.IsAppTopMost() returns true; otherwise the request is
            // dropped silently.
            if (activity != null && VuezoneModel.IsAppTopMost()) {
                if (videoFileLocation == null) {
                    try {
                        // This local ID is the DownloadManager id, unrelated to the view id field
                        // of the same name.
                        long ID = downloadRecordings(recordingItem);


                        // The receiver gets this download id, is told to call this handler when
                        // done, and listens for every ACTION_DOWNLOAD_COMPLETE broadcast until
                        // downloadFinished unregisters it.
                        DownloadBroadcastReceiver receiver = new DownloadBroadcastReceiver(ID);
                        receiver.setShareData(recordingItem,null,true,appType,null);
                        receiver.setDownloadFinishedCallback(this);
                        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    } catch (Throwable e) {
                        e.printStackTrace();

                    }
                }else{

                    final String finalVideoFileLocation = videoFileLocation;
                    // The file is scanned into the media store before sharing, and the chooser
                    // opens only when the scan completes. Because that completion comes later, the
                    // context cast and the top-most check are made again inside the listener.
                    MediaScannerConnection.scanFile(activity,
                            new String[]{videoFileLocation}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.d(TAG_LOG,"onScanCompleted uri " +uri );
                                    if (context != null) {
                                        SharingActivity activity = null;
                                        try {
                                            activity = (SharingActivity) context;
                                        } catch (Exception e) {
                                            Log.e(TAG_LOG, "Error while casting context to activity");
                                        }

                                        if (activity != null && VuezoneModel.IsAppTopMost()) {
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("video/mp4");
                                            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppSingleton.getInstance().getString(R.string.marketing_social_sharing_a_video_from_my_arlo));
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(finalVideoFileLocation));

                                            activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.select_bar_label_share)));
                                        }
                                    }
                                }
                            });
                }

            }

        } else if (appType == AppType.YOUTUBE) {
            Activity activity = null;

            try {
                activity = (Activity) context;
            } catch (Exception e) {
                Log.e(TAG_LOG, "Error while casting context to activity");
            }

            if (activity != null && VuezoneModel.IsAppTopMost()) {

                // The item goes into the intent as an extra; the FACEBOOK branch puts the same
                // item with putSerializable.
                Intent shareIntent = new Intent(activity, YouTubeReviewActivity.class);
                shareIntent.putExtra("com.torvilor.android.YOUTUBE_RECORDING", recordingItem);

                activity.startActivity(shareIntent);
            }
        }
    }


    /**
     * Donates only the first item of the list; an empty list throws before the wait dialog starts.
     * On success it refreshes the buttons and shows a toast, then notifies responseProcessor with
     * UPDATE_ONLY_ID and then the per-call listener. A failure only closes the wait dialog.
     */
    public void donateRecordings(final ArrayList<DayRecordingItem> recordingList, @Nullable final IAsyncResponseProcessor listener){

        final DayRecordingItem item = recordingList.get(0);
        AppSingleton.getInstance().startWaitDialog(context);
        HttpApi.getInstance().donateVideo(item, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success,int id, String message) {

                AppSingleton.getInstance().stopWaitDialog();

                if (success) {
                    try {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // updateCmdHandlers reads isDonated again, so once the item
                                // reports donated the donate button turns off.
                                updateCmdHandlers();
                                Toast.makeText(context, R.string.lib_recording_video_donated, Toast.LENGTH_LONG).show();
                            }
                        });

                    }catch (Exception e){
                        Log.e(TAG_LOG, "Exception when displaying Toast on video donate.", e);
                    }

                    if (responseProcessor != null) {
                        responseProcessor.onHttpFinished(success, AppSingleton.UPDATE_ONLY_ID, message);
                    }
                    if(listener!=null){
                        listener.onHttpFinished(success,id, message);
                    }
                }
            }
        });
    }

    /**
     * Clears and refills the current list in place, so a list handed earlier to setRecordings also
     * changes for its owner. Example: one undonated item from a camera allowing donate leaves the
     * donate button enabled.
     */
    public void setSingleRecordingItem(DayRecordingItem recordingItem) {

        listRecordings.clear();
        listRecordings.add(recordingItem);

        adjustControlsVisibility();
        updateCmdHandlers();
    }

    /**
     * Resets the five flags, then ORs in each item's camera permissions, so a flag ends true when
     * any item allows it. Items with no camera or no permissions are logged and add nothing, and
     * an empty list leaves every flag false.
     */
    void adjustControlsVisibility() {

        canLibDelete = false;
        canLibDownload = false;
        canLibFavorite = false;
        canLibShare = false;
        canLibDonate = false;

        for (DayRecordingItem dayRecordingItem : listRecordings) {


                String deviceId = dayRecordingItem.getDeviceId();
                CameraInfo camera = VuezoneModel.getCamera(deviceId);

                if(camera != null && camera.getPermissions() != null){
                    // && binds tighter than ||, so this reads canLibDelete || (delete permission
                    // && not favorite). Example: a favorite item, then a non-favorite item, both
                    // from cameras allowing delete, gives false after the first and true after the
                    // second.
                    canLibDelete = canLibDelete || camera.getPermissions().canLibDelete() &&( dayRecordingItem.getCurrentState()  != DayRecordingItem.RECORDING_STATE.FAVORITE);
                    canLibDownload = canLibDownload || camera.getPermissions().canLibDownload();
                    canLibFavorite = canLibFavorite || camera.getPermissions().canLibFavorite();
                    canLibShare = canLibShare || camera.getPermissions().canLibShare();
                    canLibDonate = canLibDonate || camera.getPermissions().canLibDonate();
                } else {
                    Log.e(TAG_LOG, "adjustControlsVisibility with null camera or null camera permissions");
                }


        }
    }

    /**
     * set the formatter for displaying the date of the rocording *
     */
    static java.text.SimpleDateFormat formatter_ddMMyyy = new java.text.SimpleDateFormat(AppSingleton.getInstance().getString(R.string.lib_recording_date_format_MMddyyyy),
            Locale.getDefault());
    /**
     * set the formatter for displaying the hours of the rocording *
     */
    static java.text.SimpleDateFormat formatter_hmm = new java.text.SimpleDateFormat(AppSingleton.getInstance().getString(R.string.lib_recording_time_full),
            Locale.getDefault());

    /**
     * SimpleDateFormat is not thread-safe, and these shared static formatters are also used from
     * the download background task, so each use locks on the formatter itself.
     */
    private static String formatDate(java.text.SimpleDateFormat formatter, Date date) {
        synchronized (formatter) {
            return formatter.format(date);
        }
    }

    /**
     * Builds the option list from the selection. Several items get email link and copy link; a
     * single item adds Facebook, and a single video also adds YouTube when
     * isGooglePlayServicesAvailable is true. Cancel is always last. The click handler matches the
     * chosen label text against the saved strings; cancel matches none of them and only closes the
     * dialog.
     */
    private void showShareDialog(final ArrayList<DayRecordingItem> recordingList) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        final String emailLink = context.getString(R.string.share_email_link);
        final String copyLink = context.getString(R.string.share_copy_link);
        String shareViaFacebook = context.getString(R.string.social_sharing_facebook_share_title);
        String shareYouTube = context.getString(R.string.social_sharing_youtube_label_youtube);

        String[] values;
        if (recordingList.size() == 1) {

            // Example: one non-video item gives four rows (email link, copy link, Facebook,
            // cancel), and a single video on a device with the services gives five.
            if (recordingList.get(0).getType() == DayRecordingItem.RECORDING_TYPE.video && AppSingleton.getInstance().isGooglePlayServicesAvailable()) {
                values = new String[]{emailLink, copyLink, shareViaFacebook, shareYouTube, context.getString(R.string.activity_cancel)};
            } else {
                values = new String[]{emailLink, copyLink, shareViaFacebook, context.getString(R.string.activity_cancel)};
            }

        } else {
            values = new String[]{emailLink, copyLink, context.getString(R.string.activity_cancel)};
        }


        final ShareDialogAdapter adapter = new ShareDialogAdapter(context, R.layout.simple_list_item_1_arlo, values);

        alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String selected = adapter.getItem(which);
                if (selected.equals(emailLink)) {
                    AppSingleton.getInstance().sendEventGA("Library","Share<EmailLink>",null);
                    shareRecording(recordingList, ShareType.emailLink, null);
                } else if (selected.equals(copyLink)) {
                    AppSingleton.getInstance().sendEventGA("Library","Share<CopyLink>",null);
                    shareRecording(recordingList, ShareType.copyLink, null);
                } else if (selected.equals(shareViaFacebook)) {
                    AppSingleton.getInstance().sendEventGA("Library","Share<Facebook>",null);
                    // Facebook and YouTube rows appear only for a single item, so get(0) is the
                    // whole selection. Both options wait for storage permission, and YouTube also
                    // waits for GET_ACCOUNTS.
                    final RequestPermissionsActivity activity = (RequestPermissionsActivity) context;
                    activity.checkPermissionsAndRun(context.getString(R.string.social_sharing_facebook_label_allow_access_storage_to_share), new Runnable() {
                        @Override
                        public void run() {
                            DayRecordingItem recordingItem = recordingList.get(0);
                            shareContentToApp(null, recordingItem, AppType.FACEBOOK);
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (selected.equals(shareYouTube)) {
                    AppSingleton.getInstance().sendEventGA("Library","Share<YouTube>",null);
                    final RequestPermissionsActivity activity = (RequestPermissionsActivity) context;
                    activity.checkPermissionsAndRun(context.getString(R.string.social_sharing_youtube_label_allow_access_contact_and_storate_to_share), new Runnable() {
                        @Override
                        public void run() {
                            DayRecordingItem recordingItem = recordingList.get(0);
                            shareContentToApp(null, recordingItem, AppType.YOUTUBE);
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds "camera_date time_millis.format". Slashes, backslashes and colons in the camera name
     * and the date, and colons in the time, become underscores; for example, a time of "9:05"
     * becomes "9_05". The raw millisecond value keeps names distinct when two recordings show the
     * same minute. An unknown camera gives an empty name, so the file name then starts with "_".
     */
    public static String getRecordingNameForDownloading(DayRecordingItem recordingItem) {

        String cameraName;
        if (VuezoneModel.getCameraByDeviceId(recordingItem.getDeviceId()) == null) {
            cameraName = "";
        } else {
            cameraName = String.valueOf(VuezoneModel.getCameraByDeviceId(recordingItem.getDeviceId()).getDeviceName()).replace("/", "_").replace("\\","_").replace(':','_');
        }

        Date createTime = new Date(recordingItem.getLocalCreatedDate());
        String strDate = formatDate(formatter_ddMMyyy, createTime).replace("/", "_").replace("\\","_").replace(':','_');
        String strTime = formatDate(formatter_hmm, createTime).replace(':', '_');
        String recordingTime = strDate + " " + strTime;
        return cameraName + "_" + recordingTime  + "_"+recordingItem.getLocalCreatedDate()+ "." + recordingItem.getStorageFormat();
    }


    /**
     * Called through the receiver registered in shareContentToApp. The receiver is unregistered
     * first; a failure to unregister is logged and ignored, so sharing still goes ahead. With
     * shouldShare set, the local uri goes back to shareContentToApp, which this time skips the
     * download and scans the file.
     */
    @Override
    public void downloadFinished(String localUri, DayRecordingItem dayRecordingItem, String log, boolean shouldShare, RecordsHandler.AppType appType, BroadcastReceiver receiver, EditData editData) {




        try{
            context.unregisterReceiver(receiver);
        }catch (Exception e){
            Log.e(TAG_LOG, "Exception when unregistering download receiver. Message: " + e.getMessage());
        }



        if (shouldShare) {



            shareContentToApp(localUri, dayRecordingItem , appType);
        }
    }


}
