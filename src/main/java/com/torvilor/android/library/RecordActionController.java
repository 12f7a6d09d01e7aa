/*
 * Tracks a selection of library recordings, works out from each recording's device permissions
 * which actions the selection allows, and runs the action the user picks. Changing the selection
 * through setRecordings, clearRecordings or setSingleRecordingItem rebuilds mOperationMap and
 * reports all and available operations to the operations listener. initiateOperation filters the
 * selection for the chosen operation, may warn that only part of it qualifies, and then
 * processOperation either asks for confirmation or a storage permission, opens the share or
 * options dialog, or hands the recordings to RecordActionHandler. When the handler calls back,
 * availability is rebuilt and the recordings-changed and operation-finished listeners are notified
 * in that order. The options dialog reads mOperationMap as the last update left it, so the
 * selection must be set before that dialog is built.
 */
package com.torvilor.android.library;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.LibFilter;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.shareutils.ShareDialogFragment;
import com.torvilor.android.shareutils.SharerUtils;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ShareEntity;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.youtube.YouTubeReviewActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the selection and the listeners; the activity passed in is used for dialogs, strings,
 * permission checks and starting other screens.
 */
public class RecordActionController {

    private static final String TAG = RecordActionController.class.getSimpleName();

    /**
     * setRecordings stores the caller's list itself, so clearRecordings and setSingleRecordingItem
     * clear and refill that same list.
     */
    private ArrayList<DayRecordingItem> mSelectedRecordings = new ArrayList<>();
    private RequestPermissionsCompatActivity mActivity;
    /**
     * Empty until the first availability update, then one entry for each of FAVORITE, SHARE,
     * DONATE, DOWNLOAD, DELETE and MENU; showOptionsDialog reads it to enable or gray its rows.
     */
    private HashMap<RecordActionHandler.Operation, Boolean> mOperationMap = new HashMap<>();
    private boolean isSingleRecording = false;
    private RecordActionHandler mActionHandler;

    private OnRecordingsChangedListener mRecordingsChangedListener;
    private OnRecordingOperationsChangedListener mRecordingOperationsChangedListener;
    private OnRecordingOperationFinishedListener mRecordingOperationFinishedListener;

    public enum ShareType {emailLink, copyLink, youtube, facebook}

    public RecordActionController(RequestPermissionsCompatActivity activity) {
        this.mActivity = activity;
        this.mActionHandler = new RecordActionHandler();
    }

    public void setSingleRecording(boolean isSingleRecording) {
        this.isSingleRecording = isSingleRecording;
    }

    /**
     * Every flag except donate is ORed across the selection, so one qualifying recording is
     * enough. For example, if A allows delete and is not a favorite and B is a favorite, canDelete
     * is true. canDonate is assigned on each pass, so its value comes from the last recording
     * whose device and permissions resolve, and it can be true only when exactly one recording is
     * selected. An empty selection leaves every flag, MENU included, false.
     */
    void updateOperationAvailability() {
        mOperationMap.clear();
        boolean canFavorite = false;
        boolean canShare = false;
        boolean canDonate = false;
        boolean canDownload = false;
        boolean canDelete = false;
        boolean showMenu = false;
        for (DayRecordingItem item: mSelectedRecordings) {
            ArloSmartDevice arloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(item.getUniqueId(), ArloSmartDevice.class);
            // Recordings whose device or permissions cannot be found add nothing to any flag; they
            // are only logged.
            if (arloSmartDevice != null && arloSmartDevice.getPermissions() != null) {
                // A recording in the FAVORITE state never counts toward delete, matching the
                // DELETE case in getAvailableRecordingsForOperation.
                canDelete = canDelete || (arloSmartDevice.getPermissions().canLibDelete() && item.getCurrentState() != DayRecordingItem.RECORDING_STATE.FAVORITE);
                canDownload = canDownload || arloSmartDevice.getPermissions().canLibDownload();
                canFavorite = canFavorite || arloSmartDevice.getPermissions().canLibFavorite();
                canShare = canShare || arloSmartDevice.getPermissions().canLibShare();
                canDonate = mSelectedRecordings.size() == 1 && !item.isDonated() && arloSmartDevice.getPermissions().canLibDonate();
            } else {
                Log.e(TAG, "updateOperationAvailability with null arloSmartDevice or null arloSmartDevice permissions");
            }
        }

        // The menu is offered if at least one of the five actions is possible.
        showMenu = canDelete || canDonate || canDownload || canFavorite || canShare;

        mOperationMap.put(RecordActionHandler.Operation.FAVORITE, canFavorite);
        mOperationMap.put(RecordActionHandler.Operation.SHARE, canShare);
        mOperationMap.put(RecordActionHandler.Operation.DONATE, canDonate);
        mOperationMap.put(RecordActionHandler.Operation.DOWNLOAD, canDownload);
        mOperationMap.put(RecordActionHandler.Operation.DELETE, canDelete);
        mOperationMap.put(RecordActionHandler.Operation.MENU, showMenu);

        notifyRecordingOperationsChanged(mOperationMap);
    }

    /**
     * Entry point for an action chosen in the UI; it rejects an empty selection, then narrows the
     * selection to the recordings that allow this operation before processing.
     */
    public void initiateOperation(final RecordActionHandler.Operation operation) {
        if (mSelectedRecordings.isEmpty()) {
            Alert alert = new Alert(mActivity, Alert.ALERT_TYPE.CONFIRM);
            alert.show(null, mActivity.getString(R.string.lib_op_no_recordings_selected));
            return;
        }

        // For MENU this keeps every recording whose device is known, since that operation has no
        // permission case.
        final ArrayList<DayRecordingItem> recordings = getAvailableRecordingsForOperation(operation);

        // The selection is non-empty here, but none of it qualifies, so the user is told and
        // nothing runs.
        if (recordings.isEmpty()) {
            Alert alert = new Alert(mActivity, Alert.ALERT_TYPE.CONFIRM);
            alert.show(mActivity.getString(R.string.lib_op_all_selected_not_allowed), null);
            return;
        }

        // If, say, 3 recordings are selected and 2 allow sharing, a confirm alert appears and its
        // positive button shares those 2. DELETE skips this alert because processOperation adds
        // its own note about the smaller set to the delete confirmation.
        if (recordings.size() != mSelectedRecordings.size() && operation != RecordActionHandler.Operation.DELETE) {
            Alert alert = new Alert(mActivity, Alert.ALERT_TYPE.CONFIRM);
            alert.show(mActivity.getString(R.string.lib_op_partial), null, (dialog, which) -> processOperation(operation, recordings), null);
        } else {
            processOperation(operation, recordings);
        }
    }

    /**
     * Sends each operation to its next step: a permission check, a confirmation dialog, a dialog
     * of choices, or direct execution for the rest, such as FAVORITE.
     */
    private void processOperation(final RecordActionHandler.Operation operation, ArrayList<DayRecordingItem> recordings) {
        if (operation == RecordActionHandler.Operation.DOWNLOAD) {
            // The storage permission must be granted before the download starts; the toast and
            // executeOperation run only inside the granted callback.
            mActivity.checkPermissionsAndRun(mActivity.getString(R.string.error_failed_to_download_media_allow_access_to_storage), () -> {
                Toast.makeText(AppSingleton.getInstance(), AppSingleton.getInstance().getString(R.string.social_sharing_downloading_media), Toast.LENGTH_SHORT).show();
                executeOperation(operation, recordings);
            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else if (operation == RecordActionHandler.Operation.DELETE || operation == RecordActionHandler.Operation.DONATE) {


            String message = mActivity.getString(R.string.library_label_confirm_delete_media);
            // Only a subset qualified, so the note about files that will not be deleted is
            // appended after a blank line.
            if (recordings.size() != mSelectedRecordings.size()) {
                message = message + "\n\n";
                message = message + mActivity.getString(R.string.subscription_label_delete_all_unlocked_files_note);
            }

            // For DONATE the whole message is replaced, so the partial note is never shown for a
            // donation.
            if (operation == RecordActionHandler.Operation.DONATE) {
                message = mActivity.getString(R.string.lib_recording_video_donate_dialog_title_you_are_donating);
            }

            AlertModel alertModel = new AlertModel();
            alertModel.setMessage(message);
            alertModel.setNegativeButton(new AlertButton(mActivity.getString(R.string.activity_cancel), null));
            // Nothing runs unless OK is pressed; Cancel has no listener and just closes the alert.
            alertModel.setPositiveButton(new AlertButton(mActivity.getString(R.string.activity_ok), (dialog, which) -> executeOperation(operation, recordings)));
            new AlertCreator(alertModel).createAndShowAlert(mActivity);

        } else if (operation == RecordActionHandler.Operation.SHARE) {
            // show share dialog
            showShareDialog(recordings);
        } else if (operation == RecordActionHandler.Operation.MENU) {
            showOptionsDialog(recordings);
        } else {
            executeOperation(operation, recordings);
        }
    }

    /**
     * Shows the wait dialog while RecordActionHandler works; the callback closes it. The success
     * flag and error details are not read here, so the listeners are notified in either case.
     */
    private void executeOperation(final RecordActionHandler.Operation operation, final ArrayList<DayRecordingItem> recordings) {
        AppSingleton.getInstance().startWaitDialog(mActivity);
        mActionHandler.executeOperation(operation, recordings, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int errorCode, String errorText) {
                AppSingleton.getInstance().stopWaitDialog();

                // Recomputed after the operation because canDelete and canDonate read each
                // recording's current state and donated flag.
                updateOperationAvailability();

                LibFilter libFilter = AppSingleton.getInstance().getLibFilter();
                boolean byStateFilter = (libFilter != null && libFilter.isFilterByStateEnabled());

                // needsReload is true for DELETE, and for FAVORITE only when the library filter
                // filters by state; every other operation passes false.
                notifyRecordingsChanged(recordings,
                        operation == RecordActionHandler.Operation.DELETE ||
                                (operation == RecordActionHandler.Operation.FAVORITE && byStateFilter));

                notifyRecordingOperationFinished(recordings, operation);
            }
        });
    }

    /**
     * Email and copy link are always offered. Facebook and YouTube appear only for a single
     * recording that is eligible for social sharing: Facebook when SharerUtils allows it, YouTube
     * only for a video when Google Play services are available. Cancel is always the last row.
     */
    private void showShareDialog(ArrayList<DayRecordingItem> recordingList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        final String emailLink = mActivity.getString(R.string.share_email_link);
        final String copyLink = mActivity.getString(R.string.share_copy_link);
        final String shareViaFacebook = mActivity.getString(R.string.social_sharing_facebook_share_title);
        final String shareViaYouTube = mActivity.getString(R.string.social_sharing_youtube_label_youtube);

        ArrayList<String> options = new ArrayList<>();
        options.add(emailLink);
        options.add(copyLink);

        if (recordingList.size() == 1) {
            boolean eligibleForSocialNetworkSharing = recordingList.get(0).isEligibleForSocialNetworkSharing();
            if (eligibleForSocialNetworkSharing) {
                if (SharerUtils.canShareToFacebook()) {
                    options.add(shareViaFacebook);
                }
                if (recordingList.get(0).getType() == DayRecordingItem.RECORDING_TYPE.video && AppSingleton.getInstance().isGooglePlayServicesAvailable()) {
                    options.add(shareViaYouTube);
                }
            }
        }

        options.add(mActivity.getString(R.string.activity_cancel));

        // The array order is the row order, which ShareDialogAdapter depends on to color the last
        // row differently.
        final String[] optionArray = options.toArray(new String[0]);

        ShareDialogAdapter adapter = new ShareDialogAdapter(mActivity, R.layout.simple_list_item_1_arlo, optionArray);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by their label text; Cancel matches no branch, so choosing
                // it runs nothing.
                String selected = adapter.getItem(which);
                if (selected.equals(emailLink)) {
                    AppSingleton.getInstance().sendEventGA("Library", "Share<EmailLink>", null);
                    share(recordingList, ShareType.emailLink);
                } else if (selected.equals(copyLink)) {
                    AppSingleton.getInstance().sendEventGA("Library", "Share<CopyLink>", null);
                    share(recordingList, ShareType.copyLink);
                } else if (selected.equals(shareViaFacebook)) {
                    AppSingleton.getInstance().sendEventGA("Library", "Share<Facebook>", null);
                    // Facebook sharing waits for the storage permission; YouTube below also needs
                    // the accounts permission.
                    mActivity.checkPermissionsAndRun(mActivity.getString(R.string.social_sharing_facebook_label_allow_access_storage_to_share), new Runnable() {
                        @Override
                        public void run() {
                            share(recordingList, ShareType.facebook);
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (selected.equals(shareViaYouTube)) {
                    AppSingleton.getInstance().sendEventGA("Library", "Share<YouTube>", null);
                    mActivity.checkPermissionsAndRun(mActivity.getString(R.string.social_sharing_youtube_label_allow_access_contact_and_storate_to_share), new Runnable() {
                        @Override
                        public void run() {
                            share(recordingList, ShareType.youtube);
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Email and copy ask RecordActionHandler for a share entity asynchronously; Facebook and
     * YouTube act on the first recording only, which matches the share dialog offering them only
     * for one recording.
     */
    private void share(final ArrayList<DayRecordingItem> recordingList, final ShareType type) {
        if (type == ShareType.emailLink || type == ShareType.copyLink) {
            AppSingleton.getInstance().startWaitDialog(mActivity);

            mActionHandler.createShareEntity(recordingList, type, new RecordActionHandler.OnShareEntityCreatedCallback() {
                @Override
                public void onShareEntityCreated(ShareEntity shareEntity) {
                    AppSingleton.getInstance().stopWaitDialog();

                    // The wait dialog is already closed, so a missing entity ends the share with
                    // no message.
                    if (shareEntity == null) {
                        return;
                    }

                    if (type == ShareType.emailLink) {

                        // The subject and body are encoded before being inserted into the mailto URI.
                        String mailTo = "mailto:?subject=" + Uri.encode(shareEntity.getSubject()) + "&body=" + Uri.encode(shareEntity.getContent());
                        // ACTION_SENDTO with a mailto URI and a chooser lets the user pick an
                        // email app.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse(mailTo));
                        mActivity.startActivity(Intent.createChooser(emailIntent, AppSingleton.getInstance().getString(R.string.share_email_link)));

                    } else {
                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copy link serves as both the clip label and the copied text.
                        ClipData clip = ClipData.newPlainText(shareEntity.getCopyLink(), shareEntity.getCopyLink());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mActivity, mActivity.getString(R.string.lib_recording_copied_to_clipboard), Toast.LENGTH_SHORT).show();

                    }
                }
            });
        } else {
            if (type == ShareType.youtube) {
                // The YouTube screen opens only while the app is in front; otherwise the choice is
                // dropped.
                if (mActivity != null && VuezoneModel.IsAppTopMost()) {
                    Intent intent = new Intent(mActivity, YouTubeReviewActivity.class);
                    DayRecordingItem dayRecordingItem = recordingList.get(0);
                    intent.putExtra("com.torvilor.android.YOUTUBE_RECORDING", dayRecordingItem);
                    mActivity.startActivity(intent);
                }

            } else {
                // The Facebook path opens ShareDialogFragment with the first recording passed as a
                // serializable argument.
                Bundle args = new Bundle();
                args.putSerializable("com.torvilor.android.DAY_RECORDING_ITEM", recordingList.get(0));
                ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
                shareDialogFragment.setArguments(args);
                shareDialogFragment.show(mActivity.getFragmentManager(), ShareDialogFragment.TAG);
            }
        }
    }

    /**
     * Colors the share dialog rows: the last row, which is Cancel, in black and all others in
     * green.
     */
    private class ShareDialogAdapter extends ArrayAdapter<String> {
        public ShareDialogAdapter(Context context, int layoutRes, String[] data) {
            super(context, layoutRes, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast below requires the row layout's root view to be an ArloTextView.
            View view = super.getView(position, convertView, parent);
            if (position == getCount() - 1) {
                ((ArloTextView) view).setTextColor(getContext().getResources().getColor(R.color.arlo_black));
            } else {
                ((ArloTextView) view).setTextColor(getContext().getResources().getColor(R.color.arlo_green));
            }
            return view;
        }
    }

    /**
     * Returns the selected recordings that allow the operation, in selection order. Null items and
     * recordings whose device is unknown are skipped, and for the operations below so are those
     * whose device has no permissions yet. Operations with no case below, such as MENU, keep every
     * remaining recording.
     */
    public ArrayList<DayRecordingItem> getAvailableRecordingsForOperation(RecordActionHandler.Operation operation) {
        ArrayList<DayRecordingItem> availableRecordings = new ArrayList<>();
        ArloSmartPermissions permissions;

        for (DayRecordingItem item : mSelectedRecordings) {
            // MENU accepts recordings whose device has no permissions yet; other operations need
            // permissions because the switch reads them.
            if (item != null && DeviceUtils.getInstance().getDeviceByUniqueId(item.getUniqueId(), ArloSmartDevice.class) != null
                    && (operation == RecordActionHandler.Operation.MENU || DeviceUtils.getInstance().getDeviceByUniqueId(item.getUniqueId(), ArloSmartDevice.class).getPermissions() != null)) {
                // For MENU this may be null, but the switch has no MENU case, so it is never read.
                permissions = DeviceUtils.getInstance().getDeviceByUniqueId(item.getUniqueId(), ArloSmartDevice.class).getPermissions();
                // Starts true so that operations without a case keep every recording that passed
                // the device check.
                boolean condition = true;
                switch (operation) {
                    case DELETE:
                        condition = permissions.canLibDelete() && item.getCurrentState() != DayRecordingItem.RECORDING_STATE.FAVORITE;
                        break;
                    case DOWNLOAD:
                        condition = permissions.canLibDownload();
                        break;
                    case DONATE:
                        condition = permissions.canLibDonate();
                        break;
                    case SHARE:
                        condition = permissions.canLibShare();
                        break;
                    case FAVORITE:
                        condition = permissions.canLibFavorite();
                        break;
                }

                if (condition) {
                    availableRecordings.add(item);
                }
            }
        }

        return availableRecordings;
    }

    /**
     * Replaces the selection with the caller's list, not a copy, and rebuilds availability at
     * once.
     */
    public void setRecordings(ArrayList<DayRecordingItem> recordings) {
        mSelectedRecordings = recordings;
        updateOperationAvailability();
    }

    public void clearRecordings() {
        mSelectedRecordings.clear();
        updateOperationAvailability();
    }

    /**
     * A null item leaves the selection empty, so every operation turns unavailable.
     */
    public void setSingleRecordingItem(final DayRecordingItem dayRecordingItem) {
        mSelectedRecordings.clear();
        if (dayRecordingItem != null) {
            mSelectedRecordings.add(dayRecordingItem);
        }
        updateOperationAvailability();
    }

    /**
     * needsReLoad tells the listener whether the list must be loaded again, as after a delete,
     * rather than just refreshed.
     */
    public interface OnRecordingsChangedListener {
        public void onRecordsChanged(final List<DayRecordingItem> recordings, boolean needsReLoad);
    }

    /**
     * allOperations is every key in the availability map; availableOperations is the subset whose
     * flag is true.
     */
    public interface OnRecordingOperationsChangedListener {
        public void onRecordingOperationsChanged(Collection<RecordActionHandler.Operation> allOperations, Collection<RecordActionHandler.Operation> availableOperations);
    }

    public interface OnRecordingOperationFinishedListener {
        void onRecordingOperationFinished(List<DayRecordingItem> recordings, RecordActionHandler.Operation operation);
    }

    public void setOnRecordingsChangedListener(OnRecordingsChangedListener listener) {
        this.mRecordingsChangedListener = listener;
    }

    public void setOnRecordingOperationsChangedListener(OnRecordingOperationsChangedListener listener) {
        this.mRecordingOperationsChangedListener = listener;
    }

    public void setOnRecordingOperationFinishedListener(OnRecordingOperationFinishedListener listener) {
        this.mRecordingOperationFinishedListener = listener;
    }

    private void notifyRecordingsChanged(final List<DayRecordingItem> recordings, boolean needsReload) {
        if (mRecordingsChangedListener != null) {
            mRecordingsChangedListener.onRecordsChanged(recordings, needsReload);
        }
    }

    private void notifyRecordingOperationFinished(final List<DayRecordingItem> recordings, RecordActionHandler.Operation operation) {
        if (mRecordingOperationFinishedListener != null) {
            mRecordingOperationFinishedListener.onRecordingOperationFinished(recordings, operation);
        }
    }

    /**
     * Does nothing when no listener is set; the map is still rebuilt by the caller either way.
     */
    private void notifyRecordingOperationsChanged(HashMap<RecordActionHandler.Operation, Boolean> operationMap) {
        if (mRecordingOperationsChangedListener != null) {

            Set<RecordActionHandler.Operation> availableOperations = new HashSet<>();

            for (Map.Entry<RecordActionHandler.Operation, Boolean> entry : operationMap.entrySet()) {
                // Autoboxed map values are the canonical Boolean.TRUE or Boolean.FALSE, so this
                // identity check matches every true flag.
                if (entry.getValue() == Boolean.TRUE) {
                    availableOperations.add(entry.getKey());
                }
            }

            // The key set is a view of mOperationMap, so it changes when the next update clears
            // and refills the map.
            mRecordingOperationsChangedListener.onRecordingOperationsChanged(operationMap.keySet(), availableOperations);
        }
    }

    /**
     * Lists every action with its icon, graying the ones mOperationMap does not enable. A choice
     * goes back through initiateOperation, so the current selection is filtered again rather than
     * the list passed in.
     */
    private void showOptionsDialog(final ArrayList<DayRecordingItem> recordingList) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        final String favorite = mActivity.getString(R.string.select_bar_label_favorite);
        final String share = mActivity.getString(R.string.select_bar_label_share);
        final String donate = mActivity.getString(R.string.select_bar_label_donate);
        final String download = mActivity.getString(R.string.select_bar_label_download);
        final String delete = mActivity.getString(R.string.select_bar_label_delete);
        final String cancel = mActivity.getString(R.string.activity_cancel);

        final ArrayList<String> listOptions = new ArrayList<>();
        listOptions.add(favorite);
        listOptions.add(share);

        // Donate and Download rows appear whenever the map has an entry for them, whatever its
        // value; after any update both are present, and a disabled one shows grayed.
        if (mOperationMap.get(RecordActionHandler.Operation.DONATE) != null) {
            listOptions.add(donate);
        }
        if (mOperationMap.get(RecordActionHandler.Operation.DOWNLOAD) != null) {
            listOptions.add(download);
        }
        listOptions.add(delete);
        listOptions.add(cancel);

        // Resolved once so that every row can use the same inactive color; the disabled Delete row
        // uses a different inactive shade.
        final int grayInactiveColor = mActivity.getResources().getColor(R.color.arlo_gray);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, listOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated for every position rather than reusing convertView.
                View view = mActivity.getLayoutInflater().inflate(R.layout.history_item_option_layout, null);

                ImageView icon = (ImageView) view.findViewById(R.id.history_item_option_imageview);
                ArloTextView textView = (ArloTextView) view.findViewById(R.id.history_item_option_action_textview);
                String title = listOptions.get(position);
                textView.setText(title);

                // Enabled rows stay non-clickable so the dialog's item listener gets their taps;
                // disabled rows are made clickable below so that they consume taps and never reach
                // it.
                view.setClickable(false);

                if (title.equals(favorite)) {
                    if (Boolean.TRUE.equals(mOperationMap.get(RecordActionHandler.Operation.FAVORITE))) {
                        icon.setImageResource(R.drawable.ic_action_favorite);
                    } else {
                        icon.setImageResource(R.drawable.ic_action_favorite_disabled);
                        view.setClickable(true);
                        textView.setTextColor(grayInactiveColor);
                    }
                } else if (title.equals(share)) {
                    if (Boolean.TRUE.equals(mOperationMap.get(RecordActionHandler.Operation.SHARE))) {
                        icon.setImageResource(R.drawable.ic_action_share);
                    } else {
                        view.setClickable(true);
                        icon.setImageResource(R.drawable.ic_action_share_disabled);
                        textView.setTextColor(grayInactiveColor);
                    }
                } else if (title.equals(donate)) {
                    if (Boolean.TRUE.equals(mOperationMap.get(RecordActionHandler.Operation.DONATE))) {
                        icon.setImageResource(R.drawable.ic_action_donate);
                    } else {
                        view.setClickable(true);
                        icon.setImageResource(R.drawable.ic_action_donate_disabled);
                        textView.setTextColor(grayInactiveColor);
                    }
                } else if (title.equals(download)) {
                    if (Boolean.TRUE.equals(mOperationMap.get(RecordActionHandler.Operation.DOWNLOAD))) {
                        icon.setImageResource(R.drawable.ic_action_download);
                    } else {
                        view.setClickable(true);
                        icon.setImageResource(R.drawable.ic_action_download_disabled);
                        textView.setTextColor(grayInactiveColor);
                    }
                } else if (title.equals(delete)) {
                    if (Boolean.TRUE.equals(mOperationMap.get(RecordActionHandler.Operation.DELETE))) {
                        icon.setImageResource(R.drawable.ic_action_delete);
                    } else {
                        view.setClickable(true);
                        icon.setImageResource(R.drawable.ic_action_delete_disabled);
                        textView.setTextColor(mActivity.getResources().getColor(R.color.arlo_gray_inactive));
                    }
                } else if (title.equals(cancel)) {
                    // The Cancel row gets a fully transparent icon, so it keeps the same layout as
                    // the other rows but shows no image.
                    icon.setImageResource(R.drawable.ic_action_delete);
                    icon.setAlpha(0);
                }

                return view;
            }
        };


        // A tap on a disabled row never arrives here, because that row consumes the tap itself.
        builder.setAdapter(adapter, (dialog, which) -> {
            // the user clicked on the option at position which
            String selected = adapter.getItem(which);

            if (selected.equals(favorite)) {
                initiateOperation(RecordActionHandler.Operation.FAVORITE);
            } else if (selected.equals(share)) {
                initiateOperation(RecordActionHandler.Operation.SHARE);
            } else if (selected.equals(donate)) {
                initiateOperation(RecordActionHandler.Operation.DONATE);
            } else if (selected.equals(download)) {
                initiateOperation(RecordActionHandler.Operation.DOWNLOAD);
            } else if (selected.equals(delete)) {
                initiateOperation(RecordActionHandler.Operation.DELETE);
            } else if (selected.equals(cancel)) {
                // Cancel only closes the dialog; the selection and mOperationMap are left
                // unchanged.
                dialog.cancel();
            }
        });


        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
