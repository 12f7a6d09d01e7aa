/*
 * Shows the cameras that have smart-feature data in two groups, active and inactive, chosen by
 * each camera's person-detection flag, and in edit mode lets the user drag a camera into the other
 * group to switch the feature on or off. refresh() rebuilds the shared items list from
 * VuezoneModel and DeviceUtils. The adapter and the drag-and-drop list view both read that list,
 * so changes show after notifyDataSetChanged. A drop calls changeCameraSmartEnabled, which sends
 * the change, fetches the features again and then calls refresh on the UI thread; deactivating
 * asks for confirmation first. Server notifications and data-model events are received only
 * between onResume and onPause, and each one triggers refresh while the fragment is visible.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.arlosmart.SmartFeaturesModel;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.listviewdraggable.CrossDropDynamicListView;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SettingsArloSmartDevicesFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener, DataModelEventClassListener {

    public final static String LOG_TAG = SettingsArloSmartDevicesFragment.class.getName();
    /**
     * The same list object is handed to mAdapter and to mListView.setItemsList. refresh therefore
     * clears and refills it in place; assigning a new list would leave both of them reading the
     * old one.
     */
    private ArrayList<ArrayItem> items = new ArrayList<>();
    private ArrayItemAdapter mAdapter;
    /**
     * Switched by the right header button. It decides whether cameras become draggable rows with
     * drop targets or plain entry rows, and whether the list view accepts long clicks.
     */
    private boolean isEditMode = false;
    /**
     * Shown outside edit mode. arloSmartDevicesHeaderEditMode is shown only inside it, and
     * setupHeader switches the two together.
     */
    private View arloSmartDevicesHeader;
    private View arloSmartDevicesHeaderEditMode;

    private CrossDropDynamicListView mListView;

    @Override
    public SetupScreen getSetupScreen() {
        // Gives only the title and the layout; the screen has no setup fields.
        return new SetupScreen(null,
                null ,
                null,
                R.string.system_settings_arlo_smart_title_arlo_smart,
                R.layout.settings_arlo_smart_devices,
                null,
                new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        View v = view.findViewById(R.id.settings_bar);

        // Check if all views are available
        if (v == null)
            return;

        String left = getBackString();
        String center = getResourceString(R.string.settings_manage_arlo_smart_title);
        // The right label switches between Done and Edit. onTextCmdClick compares the clicked text
        // with these same strings to decide what to do.
        String right = isEditMode ? getDoneString() : getEditString();

        String[] texts = { left, center, right};
        bar.setup(v, texts, null, this);

        // The null checks let this run before onCreateView has looked up the header views, or when
        // the layout has none.
        if (arloSmartDevicesHeader != null)
            arloSmartDevicesHeader.setVisibility(isEditMode ? View.GONE : View.VISIBLE);

        if (arloSmartDevicesHeaderEditMode != null)
            arloSmartDevicesHeaderEditMode.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onTextCmdClick(String text) {
        // Commands are matched by their shown label, and Back is checked first.
        if (text.equals(getBackString())) {
            onBack();
        }
        else
        if (text.equals(getEditString())) {
            // Both steps are needed: updateHeader switches Edit/Done and the two header views, and
            // refresh switches the row types and drop targets.
            isEditMode = true;
            updateHeader();
            refresh();
        } else if (text.equals(getDoneString())) {
            isEditMode = false;
            updateHeader();
            refresh();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("VADevicesList");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        arloSmartDevicesHeader = view.findViewById(R.id.settings_arlo_smart_devices_header);
        arloSmartDevicesHeaderEditMode = view.findViewById(R.id.settings_arlo_smart_devices_header_edit_mode);
        mListView = view.findViewById(R.id.settings_listview);

        // The layout id goes only to ArrayAdapter; getView inflates its own layout for each row
        // type.
        mAdapter = new ArrayItemAdapter(getActivity(), R.layout.manage_camera_order_layout, items);

        mListView.setAdapter(mAdapter);
        // The drag listener callbacks receive a list and look items up by position in it. This
        // must be the same list the adapter shows, or the positions would not match.
        mListView.setItemsList(items);
        mListView.setOnItemClickListener(this);
        mListView.setCrossDropListViewListener(mListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so no callbacks arrive while paused. The refresh
        // picks up any changes made while the screen was not showing.
        SseUtils.addSSEListener(this);
        VuezoneModel.addDataModelListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        SseUtils.removeSSEListener(this);
        VuezoneModel.removeDataModelListener(this);
    }

    /**
     * Sorts the cameras into two groups and appends rows in this order: Active section, active
     * cameras, active drop target, Inactive section, inactive cameras, inactive drop target.
     * Sections and drop targets appear only under the conditions below.
     */
    final void refresh() {
        mListView.setVisibility(View.VISIBLE);
        items.clear();

        List<CameraInfo> activeCameras = new ArrayList<>();
        List<CameraInfo> inactiveCameras = new ArrayList<>();
        ArloSmartModel model = VuezoneModel.getArloSmart();
        // If there is no model or no feature map, both groups are empty. View mode then shows
        // nothing, and edit mode shows only the Inactive section header.
        if (model != null && model.getFeatures() != null && model.getFeatures().getModels() != null) {
            for (Map.Entry<String, FeatureModel> entry : model.getFeatures().getModels().entrySet()) {
                final String cameraId = entry.getKey();
                // The map key is looked up as a camera unique id; keys with no matching camera are
                // skipped.
                CameraInfo camera = (CameraInfo) DeviceUtils.getInstance().getCameraByUniqueId(cameraId);
                // Use only cameras whose Arlo Smart settings can be edited
                if (camera == null || !camera.getPermissions().canEditArloSmart())
                    continue;

                // Cameras with no smart-features data are skipped, so they appear in neither
                // group.
                SmartFeaturesModel smartFeatures = entry.getValue().getSmartFeatures();
                if (smartFeatures != null) {
                    // A null person-detection flag counts as inactive, the same as false.
                    Boolean active = smartFeatures.getPersonDetection();
                    if (active != null && active) {
                        activeCameras.add(camera);
                    } else {
                        inactiveCameras.add(camera);
                    }
                }
            }
        }

        // load max camera number from server
        int maxNumberOfCameras = inactiveCameras.size() + activeCameras.size();
        // A value of -1 means no server limit, so the count above is kept. A server limit of 2
        // with 2 active cameras gives 2 < 2, which is false, so the active drop target is hidden.
        if (model != null && model.getFeatureAvailabilityOnMaxCameras() != null && model.getFeatureAvailabilityOnMaxCameras().getPersonDetection() != -1) {
            maxNumberOfCameras = model.getFeatureAvailabilityOnMaxCameras().getPersonDetection();
        }

        // Show drag target - only available for editing if max number of cameras haven't been reached and there are inactive cameras to move
        if (!activeCameras.isEmpty())
            items.add(new ArrayItem(ArrayItemType.SECTION, getResourceString(R.string.system_settings_title_active_cameras), null));

        // Edit mode uses draggable row types and view mode uses entry types. onItemClick acts only
        // on ENTRY_ITEM_ACTIVE.
        for (CameraInfo activeCamera : activeCameras) {
            items.add(new ArrayItem(isEditMode ? ArrayItemType.DRAGGABLE_CAMERA_ACTIVE : ArrayItemType.ENTRY_ITEM_ACTIVE, activeCamera.getDeviceName(), activeCamera));
        }

        // The active drop target is offered only when the limit is not yet reached and there is an
        // inactive camera to move.
        if (isEditMode && activeCameras.size() < maxNumberOfCameras && !inactiveCameras.isEmpty())
            items.add(new ArrayItem(ArrayItemType.DRAG_TARGET_ACTIVE, getString(R.string.camera_management_label_move_camera_here), null));

        // Show drag target if there are active cameras to move
        // show only if edit_mode, otherwise it shouldn't show Inactive section, unless inactive cameras are present
        if (isEditMode || !inactiveCameras.isEmpty())
            items.add(new ArrayItem(ArrayItemType.SECTION, getResourceString(R.string.system_settings_title_inactive_cameras), null));

        for (CameraInfo inactiveCamera : inactiveCameras) {
            items.add(new ArrayItem(isEditMode ? ArrayItemType.DRAGGABLE_CAMERA_INACTIVE : ArrayItemType.ENTRY_ITEM_INACTIVE, inactiveCamera.getDeviceName(), inactiveCamera));
        }

        // The inactive group has no limit; it only needs an active camera that can be moved.
        if (isEditMode && !activeCameras.isEmpty())
            items.add(new ArrayItem(ArrayItemType.DRAG_TARGET_INACTIVE, getString(R.string.camera_management_label_move_camera_here), null));

        // Long clicks are allowed only in edit mode.
        mListView.setLongClickable(isEditMode);
        // Needed because items was changed in place.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, which matches because the adapter reads the same
        // list. Only active entry rows react; inactive entries, sections and all edit-mode rows
        // ignore clicks.
        ArrayItem item = items.get(position);
        switch (item.type) {
            case ENTRY_ITEM_ACTIVE:
                CameraInfo cameraInfo = item.cameraInfo;
                if (cameraInfo != null) {
                    //open alert settings here
                    Bundle extras = new Bundle(1);
                    // Opens the alerts screen for this camera, passing its device id under this
                    // key.
                    extras.putString("com.torvilor.android.CAMERA_ID", cameraInfo.getDeviceId());
                    startNextFragment(new SupportFragmentKlassBundle(extras,SettingsArloSmartAlertsFragment.class));
                }
                break;
        }
    }

    // Enum for List items
    enum ArrayItemType {
        /**
         * SECTION is a header. DRAG_TARGET_* are drop slots and DRAGGABLE_CAMERA_* are camera
         * rows, both used in edit mode. ENTRY_ITEM_* are camera rows in view mode. The suffix
         * tells which group a row belongs to.
         */
        SECTION,
        DRAG_TARGET_ACTIVE,
        DRAG_TARGET_INACTIVE,
        DRAGGABLE_CAMERA_ACTIVE,
        DRAGGABLE_CAMERA_INACTIVE,
        ENTRY_ITEM_ACTIVE,
        ENTRY_ITEM_INACTIVE;
    }


    /**
     * onItemUp decides whether a row can be lifted, allowDrop checks the target, and onItemDrop
     * carries out the change.
     */
    private CrossDropDynamicListView.Listener mListener = new CrossDropDynamicListView.Listener() {
        @Override
        public boolean onItemUp(ArrayList items, int position) {
            final ArrayItem dragItem = (ArrayItem) items.get(position);

            // Only draggable camera rows can be lifted; sections and drop targets cannot.
            return dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE || dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE;
        }

        @Override
        public boolean allowDrop(ArrayList items, int dragPosition, int dropPosition) {
            // A drop is accepted only on the drop target of the other group. Dropping onto a
            // camera row, a section or the camera's own group's target is refused.
            final ArrayItem dragItem = (ArrayItem) items.get(dragPosition);
            final ArrayItem dragTargetItem = (ArrayItem) items.get(dropPosition);

            // return true if dragged item from active list fits into inactive list and vice versa
            return (  dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE && dragTargetItem.type == ArrayItemType.DRAG_TARGET_INACTIVE ||
                    dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE && dragTargetItem.type == ArrayItemType.DRAG_TARGET_ACTIVE);

        }

        @Override
        public void onItemDrop(ArrayList lstItems, int dragPosition, int dropPosition) {

            final ArrayItem dragItem = (ArrayItem) lstItems.get(dragPosition);
            final ArrayItem dragTargetItem = (ArrayItem) lstItems.get(dropPosition);
            // The list is not reordered here. The camera moves to the other group only when
            // refresh runs after the server call succeeds and the features are fetched again.
            final CameraInfo dragCamera = dragItem.cameraInfo;

            if ((dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE && dragTargetItem.type == ArrayItemType.DRAG_TARGET_INACTIVE)) {
                // Deactivating needs confirmation and activating does not. Cancelling does
                // nothing, so the list stays as it was.
                Alert dangerousActionAlert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
                dangerousActionAlert.show(null,
                        getString(R.string.settings_manage_arlo_smart_dialog_warn_deactivate),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertDialog, int which) {
                                changeCameraSmartEnabled(dragCamera, false);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertDialog, int which) {

                            }
                        });
            } else if (dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE && dragTargetItem.type == ArrayItemType.DRAG_TARGET_ACTIVE) {
                changeCameraSmartEnabled(dragCamera, true);
            }

        }
    };

    /**
     * Shows the wait dialog and sends the change. On success it fetches the smart features again,
     * then closes the dialog and refreshes; the result of that second request is not checked. On
     * failure it closes the dialog and reports the server's error response, so the dialog is
     * closed on both paths.
     */
    final void changeCameraSmartEnabled(CameraInfo cameraInfo, boolean enabled) {
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().manageCameraSmart(getActivity(), cameraInfo, enabled, (success, errorCode, errorResponse) -> {
            if (success) {
                HttpApi.getInstance().getArloSmartFeatures(new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int errorCode, String errorResponse) {
                        AppSingleton.getInstance().stopWaitDialog();
                        // the fragment may have been detached while the request was running
                        if (getActivity() != null) {
                            // refresh touches views, so it is posted to the UI thread.
                            getActivity().runOnUiThread(() -> {
                                refresh();
                            });
                        }
                    }
                });
            } else {
                AppSingleton.getInstance().stopWaitDialog();
                VuezoneModel.reportUIError("", errorResponse);
            }
        });
    }

    @Override
    public void onNotification(IBSNotification n) {
        super.onNotification(n);
        // Ignored when the fragment is detached or hidden. Any notification with action NEW
        // triggers a refresh, whatever its resource.
        if (getActivity() == null || !isVisible())
            return;

        if (n.getAction() == IBSNotification.ACTION.NEW) {
            getActivity().runOnUiThread(() -> {
                refresh();
            });
        }
    }


    @Override
    public void handleDataModelChange(EventObject t) {
        if (getActivity() == null || !isVisible())
            return;

        if (t instanceof DataModelEventClass) {
            final DataModelEventClass.ChangeType type = ((DataModelEventClass) t).getEventType();
            switch (type) {
                // Only a change to the smart features rebuilds the list; all other model events
                // are ignored.
                case ARLO_SMART_FEATURES_CHANGED:
                    getActivity().runOnUiThread(() -> {
                        refresh();
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One list row. cameraInfo is null for sections and drop targets, and title is the text shown.
     */
    static class ArrayItem {
        public ArrayItemType type;
        public String title;
        public CameraInfo cameraInfo;

        public ArrayItem(ArrayItemType type, String title, CameraInfo camera) {
            this.type = type;
            this.title = title;
            this.cameraInfo = camera;
        }
    }

    /**
     * Custom adapter for displaying an array of Objects.
     */
    private static class ArrayItemAdapter extends ArrayAdapter<ArrayItem> {

        private LayoutInflater layoutInflater;
        private ArrayList<ArrayItem> items;

        /**
         * The list is not passed to super, so ArrayAdapter's own data stays empty. getCount,
         * getItemId and getView are overridden to read the shared items list instead.
         */
        public ArrayItemAdapter(@NonNull Context context, int resource, ArrayList<ArrayItem> items) {
            super(context, resource);
            this.items = items;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Each call inflates a new row from the layout for its type, and convertView is not
            // reused.
            View row;
            ArrayItem item = items.get(position);
            switch (item.type) {
                case DRAG_TARGET_ACTIVE:
                case DRAG_TARGET_INACTIVE:
                case DRAGGABLE_CAMERA_ACTIVE:
                case DRAGGABLE_CAMERA_INACTIVE:
                    // We are reusing here layout for camera item with a little modifications
                    row = layoutInflater.inflate(R.layout.manage_status_item_camera_layout, parent, false);
                    ArloTextView text = row.findViewById(R.id.manage_status_text);
                    View cvr = row.findViewById(R.id.manage_status_cvr_text);
                    // The CVR label of the reused camera layout is never shown here.
                    cvr.setVisibility(View.GONE);

                    text.setText(item.title);

                    // Drop targets get gray text, like a section name; camera rows get black text.
                    if (item.type == ArrayItemType.DRAG_TARGET_ACTIVE || item.type == ArrayItemType.DRAG_TARGET_INACTIVE) {
                        text.setTextColor(CommonFlowBaseFragment.getResourceColor(R.color.arlo_gray_section_name));
                    } else {
                        text.setTextColor(CommonFlowBaseFragment.getResourceColor(R.color.arlo_black));
                    }

                    ImageView imageView = row.findViewById(R.id.manage_status_image);
                    ImageView dragImageView = row.findViewById(R.id.manage_status_image_drag);
                    // Drop targets have no camera, so their icon is hidden.
                    if (item.cameraInfo != null) {
                        imageView.setImageResource(item.cameraInfo.getDrawableId());
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        // drag item doesn't have cameraInfo connected
                        imageView.setVisibility(View.GONE);
                    }
                    // The drag handle shows only on rows that onItemUp allows to be lifted.
                    dragImageView.setVisibility(item.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE || item.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE ? View.VISIBLE : View.GONE);
                    row.setBackgroundColor(Color.WHITE);

                    break;
                case SECTION:
                    row = layoutInflater.inflate(R.layout.list_item_section_with_subtitle, parent, false);
                    ArloTextView textView = row.findViewById(R.id.list_item_section_text);
                    textView.setText(item.title);
                    break;
                case ENTRY_ITEM_ACTIVE:
                case ENTRY_ITEM_INACTIVE:
                    row = layoutInflater.inflate(R.layout.list_item_entry, parent, false);
                    textView = row.findViewById(R.id.list_item_entry_title);
                    ArloTextView summaryView = row.findViewById(R.id.list_item_entry_summary);

                    textView.setText(item.title);

                    // The summary view is null-checked because the layout may not contain it.
                    if (summaryView != null)
                        summaryView.setVisibility(View.GONE);

                    ImageView iconView = row.findViewById(R.id.list_item_entry_icon);
                    if (item.cameraInfo != null) {
                        iconView.setImageResource(item.cameraInfo.getDrawableId());
                        iconView.setVisibility(View.VISIBLE);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }

                    ImageView imageNext = row.findViewById(R.id.list_item_image_next);
                    if (imageNext != null)
                        imageNext.setVisibility(item.type == ArrayItemType.ENTRY_ITEM_ACTIVE ? View.VISIBLE : View.GONE);

                    // hide widget frame
                    View frame = row.findViewById(R.id.list_item_widget_frame);
                    if(frame != null){
                        frame.setVisibility(View.GONE);
                    }
                    // The pressed-state background is used only on clickable active rows; inactive
                    // rows stay plain white.
                    if(item.type == ArrayItemType.ENTRY_ITEM_ACTIVE) {
                        row.setBackgroundResource(R.drawable.selector_white_green_background);
                    } else {
                        row.setBackgroundColor(Color.WHITE);
                    }

                    break;
                default:
                    // Should not happen
                    row = null;
                    break;
            }

            return row;
        }

    }
}
