/*
 * Shows the owner's cameras as a draggable list split into active (provisioned) and inactive
 * (synced) groups, with drop-target rows that turn a drag into a provisioning-state or CVR change.
 * Each time the fragment resumes, CreateAndFillList calls ChangeDeviceProvisioning with no payload
 * and, on success, rebuilds two parallel lists: entryItems holds the typed rows and mRowTexts
 * holds the strings the adapter and list view use. The drag listener and getView both index
 * entryItems by list position, so the two lists must stay index-aligned. A drop is checked by
 * allowDrop, confirmed in a dialog, sent as a one-element JSON array, and followed by a rebuild.
 * The static changeCameraTask lets only one request run at a time, and onPause cancels it.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.listviewdraggable.CrossDropDynamicListView;
import com.torvilor.android.listviewdraggable.StableArrayAdapter;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDeleteCameraClickListener so the adapter can route a row's delete tap to
 * onDeleteClicked, which confirms and then removes the camera.
 */
public class ManageCamerasFragment extends SettingsBaseFragment implements StableArrayAdapter.OnDeleteCameraClickListener {
    private static final String TAG = "ManageCamerasFragment";

    /**
     * Row kinds. getView picks a layout from the kind, and allowDrop and onItemDrop compare the
     * dragged row's kind with the target row's kind.
     */
    public enum EntryType {
        INFORMATIONAL_ITEM,
        HEADER_ITEM,
        CAMERA_ITEM_ACTIVE,
        CAMERA_ITEM_INACTIVE,
        DROP_TARGET_ACTIVE,
        DROP_TARGET_INACTIVE,
        DROP_TARGET_CVR_ADD,
        DROP_TARGET_CVR_REMOVE,
        BUTTON_SUBSCRIPTION
    }

    /**
     * Gets mRowTexts through setItemsList and the adapter through setAdapter on each successful
     * rebuild.
     */
    private CrossDropDynamicListView listView;
    public StableArrayAdapterManageCameras adapter;
    /**
     * Typed rows. Position i here describes the same row as position i in mRowTexts.
     */
    public ArrayList<ArrayEntryItem> entryItems;

    /**
     * One string per row, cleared and refilled on every rebuild. Camera rows hold the device id,
     * drop targets and headers hold their label, and the subscription button holds an empty
     * string, so every entryItems row has a matching text.
     */
    private ArrayList<String> mRowTexts = new ArrayList<>();
    /**
     * Created on the first delete tap and reused for later ones; only the message and click
     * handler change per call.
     */
    private Alert confirmRemovalDialog;

    /**
     * Static, so it is shared by every instance. Non-null means a provisioning request is in
     * flight. Each callback sets it back to null before doing anything else, and both starters
     * skip their work while it is set.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> changeCameraTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        AppSingleton.getInstance().sendViewGA("Settings_Subscription_ManageCameras");
        listView = (CrossDropDynamicListView) view.findViewById(R.id.listview_settings_camera_order);
        // Single choice mode; the drag rules themselves come from mListViewListener set on the
        // next line.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setCrossDropListViewListener(mListViewListener);
        return view;
    }

    /**
     * Drag-and-drop rules and actions for the list. All three callbacks read entryItems at the
     * positions the list view reports.
     */
    private CrossDropDynamicListView.Listener mListViewListener = new CrossDropDynamicListView.Listener() {

        // Returns true only for a valid pairing of dragged row and target row. For example, an
        // inactive camera dropped on DROP_TARGET_ACTIVE returns true, and the same camera dropped
        // on DROP_TARGET_INACTIVE reaches break and returns false.
        @Override
        public boolean allowDrop(ArrayList items, int iIndexSrc, int iIndexDst) {

            ArrayEntryItem targetEntryItem = entryItems.get(iIndexDst);
            ArrayEntryItem selectedEntryItem = entryItems.get(iIndexSrc);

            if (null != targetEntryItem) {
                // Read once before the switch; only the CVR_ADD case uses it.
                boolean bCvrSupported = selectedEntryItem.camera.isCVRSupported();
                switch (targetEntryItem.itemType) {
                    case DROP_TARGET_ACTIVE:
                        // Only inactive cameras can be activated.
                        if (selectedEntryItem.itemType == EntryType.CAMERA_ITEM_INACTIVE) {
                            return true;
                        }

                        break;
                    case DROP_TARGET_INACTIVE:
                        // Only active cameras can be deactivated.
                        if (selectedEntryItem.itemType == EntryType.CAMERA_ITEM_ACTIVE) {
                            return true;
                        }
                        break;
                    case DROP_TARGET_CVR_ADD:
                        // Allow CVR to be enabled on any camera only if:
                        // 1. CVR is not already enabled on it.
                        // 2. The camera supports CVR.
                        // 3. The item being moved is a camera.
                        return (selectedEntryItem.itemType == EntryType.CAMERA_ITEM_ACTIVE ||
                                selectedEntryItem.itemType == EntryType.CAMERA_ITEM_INACTIVE) &&
                                bCvrSupported &&
                                !selectedEntryItem.camera.getCVREnabled();
                    case DROP_TARGET_CVR_REMOVE:
                        // Allow CVR to be disabled on any camera only if:
                        // 1. CVR is currently enabled on it.
                        // 2. The item being moved is an active camera.
                        return selectedEntryItem.itemType == EntryType.CAMERA_ITEM_ACTIVE &&
                                selectedEntryItem.camera.getCVREnabled();
                    default:
                        break;
                }
            }
            // Reached by every break and by the default case, so any pairing not listed above is
            // refused.
            return false;
        }

        // Builds a confirmation message and a request array for the target kind, then shows a
        // dialog. Nothing is sent until the user taps Continue.
        @Override
        public void onItemDrop(ArrayList items, final int r_iIndexSrc, final int r_iIndexDropTarget) {

            ArrayEntryItem selectedEntryItem = entryItems.get(r_iIndexSrc);
            ArrayEntryItem targetEntryItem = entryItems.get(r_iIndexDropTarget);
            // Starts empty. Each handled case overwrites it, and the default case returns before
            // the dialog is built.
            String sMessage = "";
            JSONArray cameraStateArray = new JSONArray();

            switch (targetEntryItem.itemType) {
                case DROP_TARGET_ACTIVE:
                    AppSingleton.getInstance().sendEventGA("Settings_Subscription_ManageCameras", "Activate", null);
                    sMessage = String.format(getString(R.string.camera_management_label_are_your_sure_to_activate_cam),
                            selectedEntryItem.sTitle);

                    // Create command for server to activate the camera
                    cameraStateArray = getChangeCameraStateJSONArray(selectedEntryItem.camera.getUniqueId(), ArloSmartDevice.DEVICE_STATE.provisioned.toString(), false, false);
                    break;
                case DROP_TARGET_INACTIVE:
                    AppSingleton.getInstance().sendEventGA("Settings_Subscription_ManageCameras", "Deactivate", null);
                    // Uses the CVR-removal warning instead of the plain deactivate warning when
                    // the camera has CVR on. Deactivating moves the camera to synced, and
                    // setCameras lists only provisioned cameras as active.
                    sMessage = String.format(!selectedEntryItem.camera.getCVREnabled() ?
                            getString(R.string.camera_state_warn_deactivate_camera) :
                            getString(R.string.camera_state_warn_removing_cvr));

                    // Create command for server to inactivate the camera
                    cameraStateArray = getChangeCameraStateJSONArray(selectedEntryItem.camera.getUniqueId(), ArloSmartDevice.DEVICE_STATE.synced.toString(), false, false);
                    break;
                case DROP_TARGET_CVR_ADD:
                    // Repeats the allowDrop check. If CVR is unsupported or already on, the method
                    // returns with no dialog and no request.
                    if (selectedEntryItem.camera.isCVRSupported() && !selectedEntryItem.camera.getCVREnabled()) {
                        AppSingleton.getInstance().sendEventGA("Settings_Subscription_ManageCameras", "CVR_On", null);
                        sMessage = String.format(getString(R.string.camera_management_label_are_your_sure_to_add_cvr_to_cam),
                                selectedEntryItem.sTitle);

                        // Create command for server to ADD CVR to the camera
                        cameraStateArray = getChangeCameraStateJSONArray(selectedEntryItem.camera.getUniqueId(), ArloSmartDevice.DEVICE_STATE.provisioned.toString(), true, true);
                    } else {
                        // Get out of here!!
                        return;
                    }
                    break;
                case DROP_TARGET_CVR_REMOVE:
                    if (selectedEntryItem.camera.getCVREnabled()) {
                        AppSingleton.getInstance().sendEventGA("Settings_Subscription_ManageCameras", "CVR_Off", null);
                        sMessage = getString(R.string.camera_state_warn_removing_cvr);

                        // Create command for server to disable CVR on the camera.
                        // Though the camera that is selected is placed over the CVR remove button,
                        // the selected item itself should retain its current state.
                        cameraStateArray = getChangeCameraStateJSONArray(selectedEntryItem.camera.getUniqueId(), selectedEntryItem.camera.getState().toString(), true, false);
                    }
                    break;
                default:
                    return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(sMessage)
                    .setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });

            // A final copy is needed for capture in the lambda, since cameraStateArray is assigned
            // more than once above.
            final JSONArray requestArray = cameraStateArray;
            // Continue starts the request only when no other request is in flight; otherwise the
            // tap does nothing and the dialog stays open.
            builder.setPositiveButton(getResourceString(R.string.activity_continue), (dialogInterface, which) -> {
                if (changeCameraTask == null) {
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    // Passes false plus the prepared array. The callback clears the task and the
                    // wait dialog first. On success it flags the device list as changed and
                    // rebuilds the rows so the camera shows in its new group; on failure it
                    // reports the error. Both paths close the confirmation dialog.
                    changeCameraTask = HttpApi.getInstance().ChangeDeviceProvisioning(false, requestArray, (success, code, error) -> {
                        changeCameraTask = null;
                        AppSingleton.getInstance().stopWaitDialog();
                        if (success) {
                            AppSingleton.getInstance().setDevicesChanged(true);
                            dialogInterface.cancel();
                            dialogInterface.dismiss();
                            CreateAndFillList();
                        } else {
                            VuezoneModel.reportUIError("", error);
                            dialogInterface.cancel();
                            dialogInterface.dismiss();
                        }
                    });
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            // Applied after show(), on the created dialog.
            VuezoneModel.setArloTheme(dialog);
        }

        // Returns true for active and inactive camera rows, and also when the row at position is
        // null. It returns false for headers, informational rows, drop targets and the
        // subscription button.
        @Override
        public boolean onItemUp(ArrayList items, int position) {
            ArrayEntryItem targetEntryItem = entryItems.get(position);


            if (null != targetEntryItem) {

                switch (targetEntryItem.itemType) {
                    case CAMERA_ITEM_ACTIVE:
                    case CAMERA_ITEM_INACTIVE:
                        return true;
                    default:
                        // ignore the other types.
                        break;
                }
            }

            return targetEntryItem == null;
        }
    };

    /**
     * Clears the shared task field after cancelling. Without that, the null check in
     * CreateAndFillList would skip the reload when onResume runs. The wait dialog is stopped here
     * because the request's callback would otherwise be the one to stop it.
     */
    @Override
    public void onPause() {
        if (changeCameraTask != null) {
            AppSingleton.getInstance().stopWaitDialog();
            changeCameraTask.cancel(true);
            changeCameraTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list reflects changes made in other screens.
        CreateAndFillList();
    }

    /**
     * Row order after a successful response: header, active-count info, active cameras, activate
     * target, optional CVR-remove target, optional CVR-add target, inactive info, inactive
     * cameras, deactivate target, subscription button.
     */
    public void CreateAndFillList() {
        // Only one provisioning request at a time
        if (changeCameraTask == null) {
            AppSingleton.getInstance().startWaitDialog(getActivity());
            changeCameraTask = HttpApi.getInstance().ChangeDeviceProvisioning(true, null, new IAsyncResponseProcessor() {

                @Override
                public void onHttpFinished(boolean bSuccess, int iHttpResponse, String receivedData) {
                    // Cleared first so a later drop or reload can start even if building the rows
                    // below throws.
                    changeCameraTask = null;
                    AppSingleton.getInstance().stopWaitDialog();
                    if (bSuccess == true) {

                        // Both lists are reset together so positions stay aligned and rows are not
                        // appended twice.
                        mRowTexts.clear();

                        entryItems = new ArrayList<ArrayEntryItem>();

                        // Header
                        entryItems.add(new ArrayEntryItem(EntryType.HEADER_ITEM, getString(R.string.system_settings_title_manage_camera), null, null));
                        mRowTexts.add(getString(R.string.system_settings_title_manage_camera));

                        // Informational item to indicate active cameras count.
                        int iCVRCameras = VuezoneModel.getCVRCamerasSupportedCount();
                        // Four format arguments: plan maximum plus CVR count, plan maximum, group
                        // name, CVR count. For example, a plan maximum of 5 with 2 CVR cameras
                        // gives "7", "5", the group name, "2".
                        String sSubtitle = String.format(getString(R.string.system_settings_subtitle_active_camera_count),
                                String.valueOf((VuezoneModel.getCurrentServicePlan().getMaxNumCamerasSupported() + iCVRCameras)),
                                String.valueOf(VuezoneModel.getCurrentServicePlan().getMaxNumCamerasSupported()),
                                VuezoneModel.getCurrentServicePlan().getGroupName(),
                                String.valueOf(iCVRCameras));

                        ArrayEntryItem arrayEntryItem = new ArrayEntryItem(EntryType.INFORMATIONAL_ITEM, getString(R.string.system_settings_title_active_cameras), sSubtitle, null);

                        entryItems.add(arrayEntryItem);
                        mRowTexts.add(getString(R.string.system_settings_title_active_cameras) + "\n" + sSubtitle);

                        // Add all the owned and provisioned cameras.
                        setCameras(false, entryItems);

                        // Informational item to indicate inactive cameras.
                        entryItems.add(new ArrayEntryItem(EntryType.INFORMATIONAL_ITEM, getString(R.string.system_settings_title_inactive_cameras), null, null));

                        mRowTexts.add(getString(R.string.system_settings_title_inactive_cameras));


                        // Add all the owned and inactive cameras.
                        setCameras(true, entryItems);

                        // Add the change subscription button.
                        entryItems.add(new ArrayEntryItem(EntryType.BUTTON_SUBSCRIPTION, null, null, null));
                        // Empty text for the button row keeps mRowTexts the same length as
                        // entryItems.
                        mRowTexts.add("");


                        // A new adapter is made on each rebuild and given the freshly built lists.
                        adapter = new StableArrayAdapterManageCameras(getContext(), R.layout.manage_camera_order_layout,
                                R.id.camera_order_text, entryItems, mRowTexts);

                        adapter.setOnDeleteCameraClickListener(ManageCamerasFragment.this);
                        // The list view and the adapter receive the same mRowTexts object.
                        listView.setItemsList(mRowTexts);
                        listView.setAdapter(adapter);
                    } else {
                        // failed!
                        VuezoneModel.reportUIError("", receivedData);
                    }
                }
            });
        }
    }

    /**
     * Renders each row from the entryItems element at the same position as its text in the string
     * list.
     */
    public class StableArrayAdapterManageCameras extends StableArrayAdapter {

        /**
         * A separate field holding the list handed in by the constructor; it hides the fragment's
         * own entryItems inside this class.
         */
        public ArrayList<ArrayEntryItem> entryItems;

        public StableArrayAdapterManageCameras(Context context, int resource, int textViewResourceId, ArrayList<ArrayEntryItem> entryItems, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
            this.entryItems = entryItems;

        }

        /**
         * The id is the hash of the row text, so rows whose texts are equal get equal ids. The
         * position is used only when the text is null.
         */
        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            if (item != null) {
                return item.hashCode();
            }
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not reused, so no state
            // carries over between rows.
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;

            String item = getItem(position);
            final ArrayEntryItem entryItem = this.entryItems.get(position);

            EntryType type = entryItem.itemType;

            // Dealer plans get an info alert telling the user to contact the security dealer.
            // Other plans open SettingsSubscriptionFragment in the change-plan flow, with a flag
            // that skips ahead to managing cameras.
            if (type == EntryType.BUTTON_SUBSCRIPTION) {
                view = inflater.inflate(R.layout.manage_status_item_subscription_layout, null);

                View btn = view.findViewById(R.id.manage_status_button_subscription);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isDealer()) {
                            Alert alert = new Alert(getContext(), Alert.ALERT_TYPE.INFO);
                            alert.show(null, AppSingleton.getInstance().getString(R.string.system_settings_dealer_label_contact_security_dealer), null, null);
                        } else {

                            AppSingleton.getInstance().sendEventGA("Settings_Subscription_ManageCameras", "ChangeSubscription", null);

                            Bundle bundle = new Bundle(1);
                            bundle.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE", SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changePlan);
                            bundle.putBoolean("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", true);
                            startNextFragment(new SupportFragmentKlassBundle(bundle, SettingsSubscriptionFragment.class));
                        }

                    }
                });

            } else if (type == EntryType.HEADER_ITEM) {
                view = inflater.inflate(R.layout.manage_status_item_header_layout, null);
                ArloTextView title = ((ArloTextView) view.findViewById(R.id.manage_status_text));
                title.setText(item);

            } else if (type == EntryType.INFORMATIONAL_ITEM) {
                view = inflater.inflate(R.layout.manage_status_item_informational_layout, null);
                ArloTextView subtitle = ((ArloTextView) view.findViewById(R.id.manage_status_text));
                subtitle.setText(item);

            } else {
                view = inflater.inflate(R.layout.manage_status_item_camera_layout, null);
                ImageView imgIcon = ((ImageView) view.findViewById(R.id.manage_status_image));
                ArloTextView cvrIcon = ((ArloTextView) view.findViewById(R.id.manage_status_cvr_text));

                ImageView imgDragHandle = ((ImageView) view.findViewById(R.id.manage_status_image_drag));
                ArloTextView title = ((ArloTextView) view.findViewById(R.id.manage_status_text));
                CameraInfo camera;
                switch (type) {
                    case CAMERA_ITEM_ACTIVE:
                        camera = entryItem.camera;
                        // With no camera attached, the inflated layout is returned without being
                        // filled in.
                        if (camera == null) {
                            return view;
                        }
                        title.setText(camera.getDeviceName());
                        view.setBackgroundColor(Color.WHITE);
                        // The CVR label appears only on active cameras that have CVR on; inactive
                        // rows always hide it.
                        if (camera.getCVREnabled()) {
                            cvrIcon.setVisibility(View.VISIBLE);
                        } else {
                            cvrIcon.setVisibility(View.GONE);
                        }
                        imgIcon.setImageResource(camera.getDrawableId());
                        break;
                    case CAMERA_ITEM_INACTIVE:
                        camera = entryItem.camera;
                        if (camera == null) {
                            return view;
                        }
                        title.setText(camera.getDeviceName());
                        view.setBackgroundColor(Color.WHITE);
                        cvrIcon.setVisibility(View.GONE);
                        imgIcon.setImageResource(camera.getDrawableId());
                        break;
                    case DROP_TARGET_ACTIVE:
                    case DROP_TARGET_INACTIVE:
                        title.setText(item);
                        title.setTextColor(ContextCompat.getColor(getActivity(), R.color.arlo_gray_inactive));
                        imgDragHandle.setVisibility(View.INVISIBLE);
                        imgIcon.setVisibility(View.GONE);
                        cvrIcon.setVisibility(View.GONE);
                        view.setBackgroundColor(Color.WHITE);
                        break;
                    case DROP_TARGET_CVR_ADD:
                        title.setText(item);
                        title.setTextColor(ContextCompat.getColor(getActivity(), R.color.arlo_gray_inactive));
                        imgDragHandle.setVisibility(View.INVISIBLE);
                        imgIcon.setVisibility(View.GONE);
                        cvrIcon.setVisibility(View.VISIBLE);
                        view.setBackgroundColor(Color.WHITE);
                        break;
                    case DROP_TARGET_CVR_REMOVE:
                        title.setText(item);
                        title.setTextColor(ContextCompat.getColor(getActivity(), R.color.arlo_gray_inactive));
                        imgDragHandle.setVisibility(View.INVISIBLE);
                        imgIcon.setVisibility(View.GONE);
                        cvrIcon.setVisibility(View.VISIBLE);
                        cvrIcon.setTextColor(ContextCompat.getColor(getActivity(), R.color.arlo_dark_red));
                        view.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
            }


            return view;
        }
    }

    /**
     * Model for one row. sTitle supplies the camera name in the activate and add-CVR confirmation
     * messages, and camera is null for every non-camera row.
     */
    public class ArrayEntryItem {
        public EntryType itemType;
        public View view = null;
        public CameraInfo camera;
        public String sTitle;
        public String sSubTitle;

        ArrayEntryItem(EntryType eType, String sTitle, String sSubTitle, CameraInfo camera) {
            this.itemType = eType;
            this.sTitle = sTitle;
            this.sSubTitle = sSubTitle;
            this.camera = camera;
        }
    }

    @Override
    public SetupScreen getSetupScreen() {

        // Supplies the fragment's layout resource; the other slots are left null.
        return new SetupScreen(null, null, null, null, R.layout.manage_cameras_layout, null, null);
    }

    /**
     * Sets up the top bar with the back text and the Manage Cameras title. If the layout has no
     * bar view, it returns without doing anything.
     */
    @Override
    public void setupHeader(View view) {

        View headerView = view.findViewById(R.id.settings_bar_fragment_manage_cameras);
        if (null == headerView)
            return;
        String[] texts = new String[]{getBackString(), getResourceString(R.string.system_settings_label_manage_camera), null};
        bar.setup(headerView, texts, null, this);
    }

    /**
     * Adds the owner's cameras for one group, then that group's drop targets. Each camera adds its
     * device id to mRowTexts and a typed row to entryItems, in that order, which keeps the two
     * lists aligned.
     */
    private void setCameras(final boolean bInactive, final ArrayList<ArrayEntryItem> entryItems) {
        DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class)
                .filter(c -> c.getUserRole() == USER_ROLE.OWNER &&
                        (bInactive && c.getState() == ArloSmartDevice.DEVICE_STATE.synced ||
                                !bInactive && c.getState() == ArloSmartDevice.DEVICE_STATE.provisioned))
                .sorted()
                .forEach(c -> {
                    mRowTexts.add(c.getDeviceId());
                    if (bInactive) {
                        entryItems.add(new ArrayEntryItem(EntryType.CAMERA_ITEM_INACTIVE, c.getDeviceName(), null, c));
                    } else {
                        entryItems.add(new ArrayEntryItem(EntryType.CAMERA_ITEM_ACTIVE, c.getDeviceName(), null, c));
                    }
                });

        if (bInactive) {
            entryItems.add(new ArrayEntryItem(EntryType.DROP_TARGET_INACTIVE, getString(R.string.camera_management_label_drop_here_inactive), null, null));
            mRowTexts.add(getString(R.string.camera_management_label_drop_here_inactive));
        } else {
            // Prepare the drop targets here
            // Activation drop target does not need camera details.
            int iCVRCameras = VuezoneModel.getCVRCamerasSupportedCount();

            // The number of cameras that can still be activated is the plan maximum minus the
            // provisioned cameras (friends' cameras excluded) plus the CVR camera count. For
            // example, a maximum of 5, 3 provisioned and 2 CVR gives 4, which is shown in the
            // drop-target label.
            int iCanBeActivatedCameras = VuezoneModel.getCurrentServicePlan().getMaxNumCamerasSupported() -
                    VuezoneModel.getOnlyProvisionedCamerasCountWithoutFriends() + iCVRCameras;
            String sDropTargetText = String.format(getString(R.string.camera_management_label_drop_here_normal), String.valueOf(iCanBeActivatedCameras));
            entryItems.add(new ArrayEntryItem(EntryType.DROP_TARGET_ACTIVE, sDropTargetText, null, null));
            mRowTexts.add(sDropTargetText);

            // A single remove target is shown once at least one camera has CVR assigned.
            if (VuezoneModel.getCVRAssignedCameraCount() > 0) {
                // Disable CVR with one drop target.
                sDropTargetText = getString(R.string.camera_management_label_deactivate_cvr);
                entryItems.add(new ArrayEntryItem(EntryType.DROP_TARGET_CVR_REMOVE, sDropTargetText, null, null));
                mRowTexts.add(sDropTargetText);
            }

            // Free CVR slots are CVR cameras minus assigned ones. For example, 2 minus 1 gives 1,
            // so an add target labelled with 1 is shown; zero or a negative result shows no add
            // target.
            int iAvailableCVRSlots = iCVRCameras - VuezoneModel.getCVRAssignedCameraCount();
            if (iAvailableCVRSlots > 0) {
                sDropTargetText = String.format(getString(R.string.camera_management_label_drop_here_cvr), String.valueOf(iAvailableCVRSlots));
                // Add a CVR drop target if there are any CVR slots available.
                entryItems.add(new ArrayEntryItem(EntryType.DROP_TARGET_CVR_ADD, sDropTargetText, null, null));
                mRowTexts.add(sDropTargetText);
            }
        }
    }

    /**
     * Shows the reused confirmation with the camera's name looked up by id. Only the positive
     * button acts, by calling processCameraRemoval with the same id.
     */
    @Override
    public void onDeleteClicked(String cameraId) {
        ManageCamerasFragment fragment = this;

        if (null == confirmRemovalDialog) {
            confirmRemovalDialog = new Alert(getContext(), Alert.ALERT_TYPE.CONFIRM);
            confirmRemovalDialog.setPositiveButtonText(getResourceString(R.string.activity_delete));
        }

        confirmRemovalDialog.show(getResourceString(R.string.confirm_delete_camera),
                String.format(getResourceString(R.string.camera_order_confirm_delete_camera),
                        DeviceUtils.getInstance().getCamera(cameraId).getDeviceName()),
                (dialog, which) -> fragment.processCameraRemoval(cameraId),
                null);
    }

    /**
     * Decides whether the parent base station must rediscover once the removal succeeds, then asks
     * the server to remove the camera. It returns at once if the id no longer maps to a camera.
     */
    private void processCameraRemoval(final String cameraId) {
        CameraInfo camera = DeviceUtils.getInstance().getCamera(cameraId);
        if (camera == null)
            return;


        DeviceCapabilities deviceCaps = camera.getDeviceCapabilities();
        boolean bNeedRediscoverBS;

        // When the camera reports capabilities, rediscovery is needed unless the camera has the
        // Gateway resource type.
        if (deviceCaps != null) {
            bNeedRediscoverBS = !deviceCaps.hasResourceType(DeviceCapabilities.ResourceType.Gateway);
        } else {
            ArloSmartDevice.DEVICE_TYPE eDeviceType = camera.getDeviceType();
            String sModel = camera.getModelId();

            // Without capabilities, rediscovery is skipped for the arloq and arloqs device types
            // and for the two listed model ids, compared case-insensitively.
            bNeedRediscoverBS = !((eDeviceType == ArloSmartDevice.DEVICE_TYPE.arloq) || (eDeviceType == ArloSmartDevice.DEVICE_TYPE.arloqs) ||
                    ("VML4030".equalsIgnoreCase(sModel)) || ("ABC1000".equalsIgnoreCase(sModel)));
        }

        HttpApi.getInstance().removeCamera(getContext(), camera, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bSuccess, int iHttpResponse, String receivedData) {
                try {
                    if (bSuccess) {


                        // On success the list is rebuilt first, then the device-change and
                        // modified flags are set and the settings items are refreshed.
                        // Rediscovery, when needed, runs last.
                        CreateAndFillList();

                        AppSingleton.getInstance().setDevicesChanged(true);
                        setModifiedFlag(true);
                        refreshSettingsItems();

                        if (bNeedRediscoverBS) {
                            camera.getParentBasestation().startDiscovery();
                        }

                    } else {
                        // The failure toast is shown only while the fragment still has a context.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Camera " + DeviceUtils.getInstance().getCamera(cameraId).getDeviceName() + " was not removed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG_LOG, "Error in RemoveCamera Finish");
                    if (t.getMessage() != null) {
                        Log.e(TAG_LOG, t.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The back command text calls onBack.
     */
    @Override
    public void onTextCmdClick(String textCmd) {
        if (textCmd.equals(getBackString())) {
            onBack();
        } else if (textCmd.equals(getSaveString())) {

        }
    }

    /**
     * Returns a one-element array holding an object with uniqueId and state, plus cvrEnabled only
     * when cvrFlag is true. For example, (id, s, true, false) gives
     * [{"uniqueId":id,"state":s,"cvrEnabled":false}]. If a put throws, the trace is printed and
     * the array is returned without the object.
     */
    public JSONArray getChangeCameraStateJSONArray(String id, String state, boolean cvrFlag, boolean enable) {
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("uniqueId", id);
            jObject.put("state", state);
            if (cvrFlag) {
                jObject.put("cvrEnabled", enable);
            }

            jArray.put(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jArray;
    }
}
