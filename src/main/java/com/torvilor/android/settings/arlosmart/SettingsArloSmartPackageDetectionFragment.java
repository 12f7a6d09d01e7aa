/*
 * Shows the user's cameras in two groups, active and inactive for package detection, and lets the
 * user drag a camera from one group to the other to switch the feature on or off. refresh() reads
 * the shared ArloSmart model from VuezoneModel and rebuilds one flat list of section headers,
 * draggable camera rows and drop targets; that list is handed to both the adapter and the
 * draggable list view. A drop that crosses groups calls changeCameraPackageDetectionEnabled, which
 * sends the change, reloads the smart features and then calls refresh again. A pending engagement
 * flag opens a tutorial that can lead to a camera picker using the same change path, and the help
 * icon opens a similar dialog with a support article link.
 */
package com.torvilor.android.settings.arlosmart;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.EngagementsPendingModel;
import com.torvilor.android.arlosmart.FeatureAvailabilityOnMaxCamerasModel;
import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.arlosmart.FeaturesModel;
import com.torvilor.android.arlosmart.SmartFeaturesModel;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.listviewdraggable.CrossDropDynamicListView;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.ArloSmartArticles;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsArloSmartPackageDetectionFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener {

    public static final String LOG_TAG = SettingsArloSmartPackageDetectionFragment.class.getName();

    /**
     * Built in onCreateView over the items list; refresh depends on it being non-null before it
     * can notify the view of new rows.
     */
    private ArrayItemAdapter mAdapter;
    private CrossDropDynamicListView mListView;
    /**
     * The adapter keeps this same list instance, so refresh clears and refills it in place;
     * assigning a new list here would leave the adapter drawing stale rows.
     */
    private ArrayList<ArrayItem> items = new ArrayList<>();

    /**
     * -1 means no limit is known yet. refresh replaces it with the server's package detection
     * limit, or with the count of listed cameras if it is still -1. Once set, the value carries
     * over to later refreshes even if the limit model later disappears.
     */
    private int mMaximumActive = -1;

    @Override
    public SetupScreen getSetupScreen() {
        // A screen with only a title string and a layout and no setup fields; the header and list
        // are wired up separately in setupHeader and onCreateView.
        return new SetupScreen(null, null, null, R.string.system_settings_label_package_detection, R.layout.settings_arlo_smart_package_detection, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        // setup bar
        View settingsBarView = view.findViewById(R.id.settings_settings_arlo_smart_package_detection_settings_bar);
        // A layout without the bar view gets no header at all, and no back or help commands
        // either.
        if (settingsBarView == null) {
            return;
        }

        // The third title is empty and is paired with the help icon; onTextCmdClick relies on this
        // empty text to tell a help tap apart from a back tap.
        String[] titles = new String[]{getBackString(), getResourceString(R.string.system_settings_label_package_detection), ""};
        Integer[] icons = new Integer[]{null, null, R.drawable.ic_help_gray};
        bar.setup(settingsBarView, titles, icons, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        // Back is matched first by its exact text. Any empty text is taken as the help icon, and
        // any other text is ignored.
        if (text.equals(getBackString())) {
            onBack();
        } else if (TextUtils.isEmpty(text)) {
            showHelpDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("VADevicesList");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // These steps must stay in this order: refresh uses both mListView and mAdapter, so it can
        // only run after both are assigned and the adapter is attached.
        mListView = view.findViewById(R.id.settings_settings_arlo_smart_package_detection_listview);
        mAdapter = new ArrayItemAdapter(getActivity(), R.layout.manage_camera_order_layout, items);
        mListView.setAdapter(mAdapter);
        mListView.setItemsList(items);
        mListView.setOnItemClickListener(this);
        // The listener decides which rows can be lifted and where they may be dropped; without it
        // the list has no drag rules for these item types.
        mListView.setCrossDropListViewListener(mListener);
        refresh();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tutorial opens only when the model says the package detection engagement is still
        // pending. showTutorialDialog then clears that flag on the server so the tutorial is not
        // shown again.
        final ArloSmartModel arloSmart = VuezoneModel.getArloSmart();

        if (arloSmart != null) {
            final EngagementsPendingModel engagementPending = arloSmart.getEngagementsPending();
            if (engagementPending != null && engagementPending.get(Engagement.PACKAGE_DETECTION)) {
                showTutorialDialog();
            }
        }
    }

    /**
     * Rebuilds every row from the current model and redraws. It touches views, so callers on other
     * threads must post it to the UI thread, as changeCameraPackageDetectionEnabled does.
     */
    final void refresh() {

        mListView.setVisibility(View.VISIBLE);

        // Clearing first keeps repeated refreshes from piling up duplicate rows.
        items.clear();

        List<CameraInfo> inactiveCameraInfos = new ArrayList<>();
        List<CameraInfo> activeCameraInfos = new ArrayList<>();

        final ArloSmartModel arloSmart = VuezoneModel.getArloSmart();
        if (arloSmart != null) {

            final FeatureAvailabilityOnMaxCamerasModel featureAvailabilityOnMaxCameras = arloSmart.getFeatureAvailabilityOnMaxCameras();
            if (featureAvailabilityOnMaxCameras != null) {
                // Takes the server's cap on how many cameras may have package detection on at
                // once.
                mMaximumActive = featureAvailabilityOnMaxCameras.getPackageDetection();
            }

            if (arloSmart.getFeatures() != null && arloSmart.getFeatures().getModels() != null) {
                // A camera is listed only if its unique id maps to a known CameraInfo and its
                // model carries a non-null packageDetection flag: true puts it in the active
                // group, false in the inactive group, and anything else is skipped. Rows follow
                // the map's iteration order.
                for (Map.Entry<String, FeatureModel> feature: arloSmart.getFeatures().getModels().entrySet()) {
                    final String uniqueId = feature.getKey();
                    CameraInfo ci = DeviceUtils.getInstance().getCameraByUniqueId(uniqueId);
                    if (ci != null) {

                        final SmartFeaturesModel smartFeatures = feature.getValue().getSmartFeatures();
                        if (smartFeatures != null && smartFeatures.getPackageDetection() != null) {
                            if (smartFeatures.getPackageDetection()) {
                                activeCameraInfos.add(ci);
                            } else {
                                inactiveCameraInfos.add(ci);
                            }
                        }
                    }
                }
            }

            // Without a server limit, the cap becomes the total number of listed cameras. For
            // example, 2 active and 3 inactive give 5, so every camera can be made active.
            if (mMaximumActive == -1) {
                mMaximumActive = activeCameraInfos.size() + inactiveCameraInfos.size();
            }
        }

        // The active header's subtitle shows the cap as a number, so it must be set before this
        // line runs.
        items.add(new ArrayItem(ArrayItemType.SECTION, getResourceString(R.string.system_settings_title_active_cameras), getString(R.string.smart_settings_package_info_active_cam_number, mMaximumActive), null));

        for (CameraInfo cameraInfo : activeCameraInfos) {
            items.add(new ArrayItem(ArrayItemType.DRAGGABLE_CAMERA_ACTIVE, cameraInfo.getDeviceName(), cameraInfo));
        }

        // The active drop target appears only while there is room. With a cap of 2 and 2 active
        // cameras there is no DRAG_TARGET_ACTIVE row, and allowDrop then has nothing to accept an
        // inactive camera.
        if (activeCameraInfos.size() < mMaximumActive) {
            items.add(new ArrayItem(ArrayItemType.DRAG_TARGET_ACTIVE, getString(R.string.camera_management_label_move_camera_here), null));
        }

        // The null title makes getView hide the title line, so this row shows only the beta note
        // as a subtitle.
        items.add(new ArrayItem(ArrayItemType.SECTION, null, getResourceString(R.string.smart_settings_package_info_beta_feature), null));

        // The three-argument constructor is used here, so the null is the camera and the subtitle
        // stays null and is hidden.
        items.add(new ArrayItem(ArrayItemType.SECTION, getResourceString(R.string.system_settings_title_inactive_cameras), null));

        for (CameraInfo cameraInfo : inactiveCameraInfos) {
            items.add(new ArrayItem(ArrayItemType.DRAGGABLE_CAMERA_INACTIVE, cameraInfo.getDeviceName(), cameraInfo));
        }

        // The inactive drop target is added only when at least one active camera exists that could
        // be moved into it.
        if (!activeCameraInfos.isEmpty()) {
            items.add(new ArrayItem(ArrayItemType.DRAG_TARGET_INACTIVE, getString(R.string.camera_management_label_move_camera_here), null));
        }

        // Long clicks must stay enabled for the list view to begin a drag.
        mListView.setLongClickable(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * getCount and getView read the shared items list directly instead of the list kept by
     * ArrayAdapter, which is built here without one.
     */
    private static class ArrayItemAdapter extends ArrayAdapter<ArrayItem> {

        private ArrayList<ArrayItem> items;
        private LayoutInflater layoutInflater;

        public ArrayItemAdapter(@NonNull Context context, int resource, ArrayList<ArrayItem> items) {
            super(context, resource);

            this.items = items;

            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id, so ids shift whenever refresh rebuilds the list.
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new view is inflated on every call and convertView is never reused, so each row
            // type always gets its own layout.
            View view = null;
            final ArrayItem item = items.get(position);

            switch (item.type) {
                case SECTION:

                    view = layoutInflater.inflate(R.layout.list_item_section_with_subtitle, parent, false);
                    final ArloTextView headerTitleView = view.findViewById(R.id.list_item_section_text);
                    final ArloTextView headerSubtitleView = view.findViewById(R.id.list_item_section_subtext);
                    // Empty or null text hides the line entirely rather than leaving a blank gap.
                    // This is how the beta note row drops its title and the inactive header drops
                    // its subtitle.
                    if (TextUtils.isEmpty(item.title)) {
                        headerTitleView.setVisibility(View.GONE);
                    } else {
                        headerTitleView.setText(item.title);
                        headerTitleView.setVisibility(View.VISIBLE);
                    }

                    if (TextUtils.isEmpty(item.subtitle)) {
                        headerSubtitleView.setVisibility(View.GONE);
                    } else {
                        headerSubtitleView.setText(item.subtitle);
                        headerSubtitleView.setVisibility(View.VISIBLE);
                    }

                    break;

                case DRAGGABLE_CAMERA_ACTIVE:
                case DRAGGABLE_CAMERA_INACTIVE:
                case DRAG_TARGET_ACTIVE:
                case DRAG_TARGET_INACTIVE:

                    // Camera rows and drop targets share one layout; the type then decides the
                    // text colour, the icon and the drag handle.
                    view = layoutInflater.inflate(R.layout.manage_status_item_camera_layout, parent, false);

                    final ArloTextView title = view.findViewById(R.id.manage_status_text);
                    final ArloTextView cvr = view.findViewById(R.id.manage_status_cvr_text);
                    // This row layout has a second text line that this screen never shows.
                    cvr.setVisibility(View.GONE);

                    title.setText(item.title);
                    // Drop targets use gray text so they read as placeholders, while real cameras
                    // use black.
                    if (item.type == ArrayItemType.DRAG_TARGET_ACTIVE || item.type ==ArrayItemType.DRAG_TARGET_INACTIVE) {
                        title.setTextColor(CommonFlowBaseFragment.getResourceColor(R.color.arlo_gray_section_name));
                    } else {
                        title.setTextColor(CommonFlowBaseFragment.getResourceColor(R.color.arlo_black));
                    }

                    final ImageView image = view.findViewById(R.id.manage_status_image);
                    final ImageView draggableImage = view.findViewById(R.id.manage_status_image_drag);

                    // Drop targets carry no CameraInfo, so their icon is hidden.
                    if (item.cameraInfo != null) {
                        image.setImageResource(item.cameraInfo.getDrawableId());
                        image.setVisibility(View.VISIBLE);
                    } else {
                        image.setVisibility(View.GONE);
                    }

                    // Only camera rows show the drag handle, which matches onItemUp allowing only
                    // those rows to be lifted.
                    if (item.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE || item.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE) {
                        draggableImage.setVisibility(View.VISIBLE);
                    } else {
                        draggableImage.setVisibility(View.GONE);
                    }

                    view.setBackgroundColor(Color.WHITE);

                    break;

                // Entry rows use a plain list layout. Active entries get the next arrow and a
                // selectable background, while inactive ones stay plain white.
                case ENTRY_ITEM_ACTIVE:
                case ENTRY_ITEM_INACTIVE:

                    view = layoutInflater.inflate(R.layout.list_item_entry, parent, false);
                    final ArloTextView entryTitle = view.findViewById(R.id.list_item_entry_title);
                    final ArloTextView entrySummary = view.findViewById(R.id.list_item_entry_summary);
                    entryTitle.setText(item.title);
                    // These views are null-checked because the entry layout may not contain them;
                    // the title and icon are used without a check.
                    if (entrySummary != null) {
                        entrySummary.setVisibility(View.GONE);
                    }

                    final ImageView entryIcon = view.findViewById(R.id.list_item_entry_icon);
                    if (item.cameraInfo != null) {
                        entryIcon.setImageResource(item.cameraInfo.getDrawableId());
                        entryIcon.setVisibility(View.VISIBLE);
                    } else {
                        entryIcon.setVisibility(View.GONE);
                    }

                    final ImageView entryNextIcon = view.findViewById(R.id.list_item_image_next);
                    if (entryNextIcon != null) {
                        entryNextIcon.setVisibility(item.type == ArrayItemType.ENTRY_ITEM_ACTIVE ? View.VISIBLE : View.GONE);
                    }

                    final View entryWidget = view.findViewById(R.id.list_item_widget_frame);
                    if (entryWidget != null) {
                        entryWidget.setVisibility(View.GONE);
                    }

                    if (item.type == ArrayItemType.ENTRY_ITEM_ACTIVE) {
                        view.setBackgroundResource(R.drawable.selector_white_green_background);
                    } else {
                        view.setBackgroundColor(Color.WHITE);
                    }

                    break;
            }

            return view;
        }
    }

    /**
     * Section headers, drop targets, draggable cameras in each group, and plain entry rows; the
     * drag listener and getView both switch on these values.
     */
    private enum ArrayItemType {SECTION, DRAG_TARGET_ACTIVE, DRAG_TARGET_INACTIVE, DRAGGABLE_CAMERA_ACTIVE, DRAGGABLE_CAMERA_INACTIVE, ENTRY_ITEM_ACTIVE, ENTRY_ITEM_INACTIVE}

    /**
     * One row of the flat list. Cameras carry their CameraInfo, while headers and drop targets
     * leave it null.
     */
    private static class ArrayItem {
        public ArrayItemType type;
        public String title;
        public String subtitle;
        public CameraInfo cameraInfo;

        /**
         * Leaves subtitle null, which getView treats as hidden.
         */
        public ArrayItem(ArrayItemType type, String title, CameraInfo cameraInfo) {
            this.type = type;
            this.title = title;
            this.cameraInfo = cameraInfo;
        }

        public ArrayItem(ArrayItemType type, String title, String subtitle, CameraInfo cameraInfo) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.cameraInfo = cameraInfo;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Gives the drag rules for the list view: which rows may be lifted, where they may land, and
     * what a landing does.
     */
    private CrossDropDynamicListView.Listener mListener = new CrossDropDynamicListView.Listener() {

        @Override
        public boolean onItemUp(ArrayList items, int position) {
            ArrayItem item = (ArrayItem) items.get(position);
            return item.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE || item.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE;
        }

        @Override
        public boolean allowDrop(ArrayList items, int dragItemPosition, int dropItemPosition) {
            // A drop is allowed only across groups and only onto the opposite drop target. An
            // active camera may land on the inactive target and an inactive camera on the active
            // target; every other pair is refused.
            final ArrayItem dragItem = (ArrayItem) items.get(dragItemPosition);
            final ArrayItem dropItem = (ArrayItem) items.get(dropItemPosition);

            return ((dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE && dropItem.type == ArrayItemType.DRAG_TARGET_INACTIVE) || (dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE && dropItem.type == ArrayItemType.DRAG_TARGET_ACTIVE));
        }

        @Override
        public void onItemDrop(ArrayList items, int dragItemPosition, int dropItemPosition) {
            final ArrayItem dragItem = (ArrayItem) items.get(dragItemPosition);
            final ArrayItem dropItem = (ArrayItem) items.get(dropItemPosition);
            final CameraInfo ci = dragItem.cameraInfo;
            // The branches repeat the allowDrop test, so a pair it would refuse does nothing here
            // either.
            if (dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_ACTIVE && dropItem.type == ArrayItemType.DRAG_TARGET_INACTIVE) {
                changeCameraPackageDetectionEnabled(ci, false);
            } else if (dragItem.type == ArrayItemType.DRAGGABLE_CAMERA_INACTIVE && dropItem.type == ArrayItemType.DRAG_TARGET_ACTIVE) {

                changeCameraPackageDetectionEnabled(ci, true);
            }
        }
    };


    /**
     * Builds three onboarding pages that share a title and a layout but differ in text and image.
     * The primary button leads on to the camera picker and the secondary button only closes the
     * dialog.
     */
    private void showTutorialDialog() {
        final ArrayList<ArloSmartTutorialItem> tutorialItems = new ArrayList<>();
        tutorialItems.add(new ArloSmartTutorialItem(getResourceString(R.string.system_settings_label_package_detection), getResourceString(R.string.system_settings_info_mount_cam_elevated), R.drawable.img_arlo_smart_package_detection1, R.layout.settings_arlo_smart_tutorial_item, getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up), getResourceString(R.string.system_arlo_smart_educational_dialog_button_maybe_later)));
        tutorialItems.add(new ArloSmartTutorialItem(getResourceString(R.string.system_settings_label_package_detection), getResourceString(R.string.system_settings_info_make_sure_camera_has_view), R.drawable.img_arlo_smart_package_detection2, R.layout.settings_arlo_smart_tutorial_item, getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up), getResourceString(R.string.system_arlo_smart_educational_dialog_button_maybe_later)));
        tutorialItems.add(new ArloSmartTutorialItem(getResourceString(R.string.system_settings_label_package_detection), getResourceString(R.string.smart_onboarding_info_make_sure_cam_clear_view), R.drawable.img_arlo_smart_package_detection3, R.layout.settings_arlo_smart_tutorial_item, getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up), getResourceString(R.string.system_arlo_smart_educational_dialog_button_maybe_later)));

        final Bundle args = new Bundle();
        // The dialog receives its pages under this key; showHelpDialog uses the same key with its
        // own pages.
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", tutorialItems);

        ArloSmartTutorialDialogFragment dialog = ArloSmartTutorialDialogFragment.newInstance(args);
        dialog.setOnArloSmartListener(new OnArloSmartDialogListener() {

            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment) {
                fragment.dismiss();
                showSelectCameraDialog();
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment) {
                fragment.dismiss();
            }
        });
        dialog.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
        // While the tutorial is still open, a wait dialog is shown and packageDetection is set to
        // false in the engagements so the pending flag that triggered this tutorial is cleared.
        AppSingleton.getInstance().startWaitDialog(getContext());
        JSONObject engagementsJSONBody = new JSONObject();
        try {
            engagementsJSONBody.put("packageDetection", false);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
        HttpApi.getInstance().updateArloSmartEngagements(engagementsJSONBody, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int httpResponseCode, String errorMessage) {
                // The wait dialog is closed whether the update worked or not. The features are
                // then fetched again with a callback that does nothing with the result.
                AppSingleton.getInstance().stopWaitDialog();
                HttpApi.getInstance().getArloSmartFeatures(new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int httpResponseCode, String errorMessage) {

                    }
                });
            }
        });
    }

    /**
     * Offers every camera that has a feature model and a known CameraInfo, whether its package
     * detection is on or off.
     */
    private void showSelectCameraDialog() {
        final ArrayList<CameraInfo> cameras = new ArrayList<>();

        final ArloSmartModel arloSmart = VuezoneModel.getArloSmart();
        if (arloSmart != null) {
            final FeaturesModel features = arloSmart.getFeatures();
            if (features != null) {
                final Map<String, FeatureModel> featureModels = features.getModels();
                if (featureModels != null) {
                    for (Map.Entry<String, FeatureModel> modelEntry : featureModels.entrySet()) {
                        final CameraInfo cameraInfo = DeviceUtils.getInstance().getCameraByUniqueId(modelEntry.getKey());
                        if(cameraInfo!=null) {
                            cameras.add(cameraInfo);
                        }
                    }
                }
            }
        }


        final Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.ARLO_SMART_CAMERA_ITEMS_LIST", cameras);

        final ArloSmartSelectCameraDialogFragment dialog = ArloSmartSelectCameraDialogFragment.newInstance(args);
        dialog.setOnArloSmartSelectCameraListener(new OnArloSmartSelectCameraDialogListener() {
            @Override
            public void onCameraClick(ArloSmartSelectCameraDialogFragment fragment, CameraInfo cameraInfo) {
                fragment.dismiss();
                // The chosen camera is switched on through the same path a drag uses;
                // mMaximumActive is not checked here.
                changeCameraPackageDetectionEnabled(cameraInfo, true);
            }

            @Override
            public void onBackClick(ArloSmartSelectCameraDialogFragment fragment) {
                fragment.dismiss();
            }
        });
        dialog.show(getFragmentManager(), ArloSmartSelectCameraDialogFragment.TAG);

    }

    /**
     * Uses the same three texts as the tutorial but with help images and different buttons. The
     * primary button only closes the dialog, and the secondary button opens the package detection
     * support article.
     */
    private void showHelpDialog() {

        final ArrayList<ArloSmartTutorialItem> tutorialItems = new ArrayList<>();
        tutorialItems.add(new ArloSmartTutorialItem(getResourceString(R.string.system_settings_label_package_detection), getResourceString(R.string.system_settings_info_mount_cam_elevated), R.drawable.img_arlo_smart_package_detection_help1, R.layout.settings_arlo_smart_tutorial_item, getResourceString(R.string.system_arlo_smart_dialog_button_got_it), getResourceString(R.string.activity_learn_more)));
        tutorialItems.add(new ArloSmartTutorialItem(getResourceString(R.string.system_settings_label_package_detection), getResourceString(R.string.system_settings_info_make_sure_camera_has_view), R.drawable.img_arlo_smart_package_detection_help2, R.layout.settings_arlo_smart_tutorial_item, getResourceString(R.string.system_arlo_smart_dialog_button_got_it), getResourceString(R.string.activity_learn_more)));
        tutorialItems.add(new ArloSmartTutorialItem(getResourceString(R.string.system_settings_label_package_detection), getResourceString(R.string.smart_onboarding_info_make_sure_cam_clear_view), R.drawable.img_arlo_smart_package_detection_help3, R.layout.settings_arlo_smart_tutorial_item, getResourceString(R.string.system_arlo_smart_dialog_button_got_it), getResourceString(R.string.activity_learn_more)));

        final Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", tutorialItems);

        final ArloSmartTutorialDialogFragment dialog = ArloSmartTutorialDialogFragment.newInstance(args);
        dialog.setOnArloSmartListener(new OnArloSmartDialogListener() {

            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment) {
                fragment.dismiss();

                // The article lookup waits until DeviceSupport has finished loading, and the web
                // dialog is shown only once it has.
                DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                    @Override
                    public void run() {
                        PopupWebSupportDialog webDialog = PopupWebSupportDialog.newInstance(
                                null,
                                DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.PACKAGE_DETECTION.toString()));
                        webDialog.show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                    }
                });
            }
        });
        dialog.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
    }

    /**
     * Shows a wait dialog and asks the server to set this camera's packageDetection flag. On
     * success it reloads the features and refreshes the list; on failure it closes the wait dialog
     * and reports the server message. The wait dialog is closed on both paths.
     */
    private void changeCameraPackageDetectionEnabled(CameraInfo ci, boolean enable) {

        AppSingleton.getInstance().startWaitDialog(getActivity());

        // The CameraInfo comes from a drag row or from the camera picker; drop targets never reach
        // this call because onItemDrop only passes camera rows.
        HttpApi.getInstance().setSmartAlerts(ci, CameraInfo.SMART_FEATURES.packageDetection, enable, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int code, String message) {
                if (success) {
                    // Reload the smart features so the list reflects the change
                    HttpApi.getInstance().getArloSmartFeatures(new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int code, String message) {
                            // After a successful change the reload result is used only if the
                            // fragment is still attached, since getActivity and refresh need a
                            // live host.
                            if (isAdded()) {
                                AppSingleton.getInstance().stopWaitDialog();
                                // refresh touches views, so it is posted to the activity's UI
                                // thread instead of being run inside the callback.
                                getActivity().runOnUiThread(() -> refresh());
                                // If the reload fails, the list is still refreshed from whatever
                                // the model holds, and the error message is reported as well.
                                if (!success) {
                                    VuezoneModel.reportUIError(null, message);
                                }
                            }
                        }
                    });
                } else {
                    AppSingleton.getInstance().stopWaitDialog();
                    VuezoneModel.reportUIError(null, message);
                }
            }
        });

    }
}
