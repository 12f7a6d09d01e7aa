/*
 * Presenter for the activity-zones settings screen that lets the user add, select, delete and
 * rename motion zones over a cropped camera snapshot and save them to the cloud. When the view
 * becomes visible it requests a snapshot and the cloud zones, showing a spinner until the shared
 * MultipleAsyncResponseProcessor's completion callback stops it. Zones are edited as clones in
 * viewActivityZones; the camera's saved zone map stays untouched and serves as the baseline for
 * the save button and for deciding which zones to send. Each request result comes back through
 * callbacks that check getView() for null, because the screen may be gone by then.
 */
package com.torvilor.android.settings.activityzones.presenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.activityzones.ActivityZonesUtil;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.MultipleAsyncResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.settings.activityzones.view.SettingsActivityZonesView;
import com.torvilor.android.settings.activityzones.view.SettingsActivityZonesViewActionListener;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsActivityZonesPresenter extends SettingsPresenter<SettingsActivityZonesView>
        implements SettingsActivityZonesViewActionListener, INotificationListener {

    /**
     * One shared instance so that the same listener can be removed later; any edit to a watched
     * zone re-evaluates the save button.
     */
    private final ActivityZone.OnActivityZoneChangedListener mActivityZoneChangedListener =
            this::updateSaveButton;
    private CameraInfo mCamera;
    private List<ActivityZone> viewActivityZones;
    private DeviceCapabilities mDeviceCapabilities;
    /**
     * Index into viewActivityZones of the highlighted zone, or -1 when nothing is selected.
     */
    private int selectedZonePosition = -1;

    public SettingsActivityZonesPresenter(CameraInfo camera){
        super();

        mCamera = camera;
        mDeviceCapabilities = mCamera.getDeviceCapabilities();
    }

    @Override
    public void bind(SettingsActivityZonesView view) {
        super.bind(view);

        // 2 - 8-point zone editing, 1 - 4-point zone editing
        view.setActivityZoneEditMode(is8PointZonesSupported() ? 2 : 1);
    }

    @Override
    public void onViewVisible() {
        super.onViewVisible();

        // Paired with removeSSEListener in onViewInvisible so notifications only arrive while the
        // screen is shown.
        SseUtils.addSSEListener(this);

        getView().startLoading();

        // Completion callback for every sub-processor added below; it only stops the spinner,
        // while the result handling lives in the sub-processors.
        MultipleAsyncResponseProcessor processor = new MultipleAsyncResponseProcessor((s, e, m)
                -> {
            if(getView() != null){
                getView().stopLoading();
            }
        });

        boolean hasCachedSnapshot = mCamera.getLastFullFrameSnapshotDrawable() != null;

        if(hasCachedSnapshot){
            //If we already have cached image, show it immediately.
            getView().setLastImage(generateLastImage(mCamera.getLastFullFrameSnapshotDrawable()));
        }

        IAsyncResponseProcessor snapshotProcessor = (result, value, errorObject) -> {
            if(result && getView() != null) {
                getView().setLastImage(generateLastImage(mCamera.getLastFullFrameSnapshotDrawable()));
            }
        };

        // On success the zones are rebuilt from the camera's properties; on failure the error is
        // shown and the screen closes, since there is nothing valid to edit.
        IAsyncResponseProcessor upperProcessor = processor.addResponseProcessor((result, value, errorObject) -> {
            if(getView() != null){
                if(result){
                    updateViewActivityZones();
                    updateSaveButton();
                } else {
                    getView().displayError(errorObject);
                    getView().stopLoading();
                    getView().finish();
                }
            }
        });

        //If we have cached snapshot, we don't want to assign it to original processor, but define
        //this kind of requests process in separate processor. If we do not have cached snapshot,
        //we need to assign some processor on snapshot request to get notification on camera loading
        //finish.
        IAsyncResponseProcessor snapshotCallback;
        if(!hasCachedSnapshot){
            snapshotCallback = processor.addResponseProcessor(snapshotProcessor);
        } else {
            snapshotCallback = snapshotProcessor;
        }

        mCamera.callFullFrameSnapshot(true, snapshotCallback);
        ActivityZonesUtil.getCloudActivityZonesForDevice(mCamera, upperProcessor);

        // Depends only on camera state, so it is set immediately instead of waiting for the
        // requests.
        updateZoneHintVisibility();
    }

    /**
     * Selection is kept across a reload by finding the previously selected zone object in the
     * fresh list with indexOf, so it relies on ActivityZone.equals; a zone that no longer matches
     * gives -1 and leaves nothing selected. With no prior selection the first zone is chosen, or
     * -1 for an empty list.
     */
    private void updateViewActivityZones(){
        List<ActivityZone> zones = getActivityZones();

        int newSelectedZonePosition;
        if(selectedZonePosition >= 0){
            newSelectedZonePosition = zones.indexOf(viewActivityZones.get(selectedZonePosition));
        } else {
            newSelectedZonePosition = zones.isEmpty() ? -1 : 0;
        }

        // Detaches the listener from the old clones so edits to discarded objects no longer drive
        // the save button.
        if(viewActivityZones != null && !viewActivityZones.isEmpty()){
            Stream.of(viewActivityZones)
                    .forEach(z -> z.removeOnChangedListener(mActivityZoneChangedListener));
        }

        viewActivityZones = zones;

        Stream.of(viewActivityZones)
                .forEach(z -> z.addOnChangedListener(mActivityZoneChangedListener));

        selectedZonePosition = newSelectedZonePosition;

        getView().setActivityZones(viewActivityZones);
        getView().selectActivityZone(selectedZonePosition);

        getView().refreshActivityZones();
        updateAddButtonVisibility();
    }

    /**
     * Crops the snapshot to the camera's zoom rectangle, which is expressed in 1280x720
     * coordinates and scaled to the bitmap's real size. Example: a 640x360 bitmap gives
     * corrections of 0.5, so a zoom at (200,100) sized 640x360 crops (100,50) sized 320x180.
     * Returns null when there is no frame.
     */
    private Drawable generateLastImage(BitmapDrawable fullFrame){
        CameraInfo.PropertiesData pd = mCamera.getPropertiesData();
        if(fullFrame != null){
            Bitmap fullSizeSnapshot = fullFrame.getBitmap();

            double xCorrection = (double) fullSizeSnapshot.getWidth() / 1280d; // 1280 - full frame resolution
            double yCorrection = (double) fullSizeSnapshot.getHeight() / 720d; // 720 - full frame resolution

            Bitmap zoomedSnapshot = Bitmap.createBitmap(fullSizeSnapshot,
                    (int) (pd.getZoom().getTopleftx() * xCorrection),
                    (int) (pd.getZoom().getToplefty() * yCorrection),
                    (int) (pd.getZoom().toRect().width() * xCorrection),
                    (int) (pd.getZoom().toRect().height() * yCorrection));

            return new BitmapDrawable(AppSingleton.getInstance().getResources(), zoomedSnapshot);
        }

        return null;
    }

    @Override
    public void onViewInvisible() {
        super.onViewInvisible();

        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onAddZoneButtonClicked() {
        // The new zone has no id, which makes manageActivityZone add it rather than update it on
        // save.
        ActivityZone newZone = createNewZone();

        viewActivityZones.add(newZone);

        SettingsActivityZonesView sv = getView();

        // The new zone is appended, so its index is the last one and it becomes the selection.
        selectedZonePosition = viewActivityZones.size() - 1;
        sv.selectActivityZone(selectedZonePosition);
        sv.refreshActivityZones();

        updateAddButtonVisibility();
        updateSaveButton();
    }

    @Override
    public void onNewActivityZoneSelected(int position) {
        selectedZonePosition = position;

        getView().selectActivityZone(selectedZonePosition);
        getView().refreshActivityZones();
    }

    @Override
    public void onActivityZoneDeleteRequested(int position) {
        // Zones with an id exist in the cloud and are removed locally only after the delete
        // request succeeds; unsaved zones are dropped at once.
        ActivityZone zone = viewActivityZones.get(position);

        if (zone.getId() != null) {

            getView().startLoading();

            manageActivityZone(zone, true, (result, value, errorObject) -> {
                if (result && getView() != null) {
                    onActivityZoneDeleted(position);
                }

                if (getView() != null) {
                    getView().stopLoading();
                }
            });
        } else {
            onActivityZoneDeleted(position);
        }
    }

    /**
     * Removes the zone, stops listening to it and shifts the selection. Example with three zones:
     * deleting selected index 2 leaves size 2, so selection moves to 1; deleting index 0 while 2
     * is selected moves selection to 1; deleting the only zone gives -1.
     */
    private void onActivityZoneDeleted(int position){
        ActivityZone removed = viewActivityZones.remove(position);
        removed.removeOnChangedListener(mActivityZoneChangedListener);

        if(position == selectedZonePosition){
            if(position >= viewActivityZones.size()){
                position = viewActivityZones.isEmpty() ? -1 : position - 1;
            }

            selectedZonePosition = position;

            getView().selectActivityZone(selectedZonePosition);
        } else if(position < selectedZonePosition) {
            selectedZonePosition--;
            getView().selectActivityZone(selectedZonePosition);
        }

        getView().refreshActivityZones();
        updateAddButtonVisibility();
        updateSaveButton();
    }

    @Override
    public void onAction(){
        super.onAction();

        // Each request below gets its own sub-processor; this callback reloads the zones from the
        // camera's properties and refreshes the buttons once the requests are done.
        MultipleAsyncResponseProcessor processor = new MultipleAsyncResponseProcessor((s, e, m) -> {
            if(getView() != null){
                updateViewActivityZones();
                updateSaveButton();
                getView().stopLoading();
            }
        });

        // trim() makes whitespace-only names count as blank, and one blank name blocks the whole
        // save.
        if (Stream.of(viewActivityZones)
                .anyMatch(z -> z.getName().trim().isEmpty())) {

            getView().displayError(getString(R.string.error_generic_field_cannot_be_blank));
        } else {
            getView().startLoading();

            // Only zones that differ from their saved copy are sent; a new zone's lookup yields
            // null, so it is always sent.
            Stream.of(viewActivityZones)
                    .filterNot(z -> z.equals(getSavedZoneById(z.getId())))
                    .forEach(z -> manageActivityZone(z, false,
                            processor.addResponseProcessor(null)));
        }
    }

    private void updateAddButtonVisibility(){
        if(getView() != null){
            getView().setAddButtonVisible(isAddButtonVisible());
        }
    }

    private void updateZoneHintVisibility(){
        if(getView() != null){
            getView().setZoneHintVisible(isZoneHintVisible());
        }
    }

    private void updateSaveButton(){
        getView().setBarActionEnabled(isSaveEnabled());
    }

    /**
     * The hint is driven by two ActivityZonesUtil checks on the camera: the first must hold and
     * the second must not.
     */
    private boolean isZoneHintVisible(){
        return ActivityZonesUtil.isWrongChangerForActivityZones(mCamera)
                && !ActivityZonesUtil.isCameraUsingCloudActivityZones(mCamera);
    }

    /**
     * The add button hides once the zone count reaches the device maximum, or when capabilities
     * are unknown.
     */
    private boolean isAddButtonVisible(){
        return mDeviceCapabilities != null
                && viewActivityZones.size() < mDeviceCapabilities.getMaxActivityZones();
    }

    /**
     * Save is enabled when any zone differs from the saved zone with the same id, which includes
     * every zone not yet saved.
     */
    private boolean isSaveEnabled(){
        return Stream.of(viewActivityZones)
                .anyMatch(z -> !z.equals(getSavedZoneById(z.getId())));
    }

    private ActivityZone createNewZone() {
        ActivityZone zone;
        // The zone shape follows the same capability check that sets the edit mode in bind.
        if (is8PointZonesSupported()) {
            zone = ActivityZone.generate8PointZone();
        } else {
            zone = ActivityZone.generate4PointZone();
        }

        zone.setName(generateNewZoneName(viewActivityZones));

        return zone;
    }

    private boolean is8PointZonesSupported(){
        return mDeviceCapabilities != null
                && mDeviceCapabilities.getActivityZonesTypes() != null
                && mDeviceCapabilities.getActivityZonesTypes()
                .contains(DeviceCapabilities.ActivityZoneTypes.PolygonMotionZone);
    }

    /**
     * Starts from the label plus count+1 and increments the number while a zone already has that
     * name, trying at most getMaxActivityZones times. Example: existing "Zone 1" and "Zone 3" give
     * base "Zone 3", which is taken, so the result is "Zone 4".
     */
    private String generateNewZoneName(List<ActivityZone> list) {
        String base = getString(R.string.camera_settings_label_zone) + " " + (list.size() + 1);
        int counter = list.size() + 1;

        String newName = base;

        for (int i = 0; i < mDeviceCapabilities.getMaxActivityZones(); ++i) {
            final String tempName = newName;
            if (Stream.of(list)
                    .anyMatch(z -> z.getName().contentEquals(tempName))) {

                newName = getString(R.string.camera_settings_label_zone) + " " + ++counter;
            } else {
                break;
            }
        }

        return newName;
    }

    /**
     * Clones keep edits made in the view away from the saved map, which change detection compares
     * against; the result is sorted by ActivityZone's natural order. Without properties an empty
     * mutable list is returned, so adding zones still works.
     */
    private List<ActivityZone> getActivityZones(){
        if (mCamera != null && mCamera.getPropertiesData() != null
                && mCamera.getPropertiesData().getMapActivityZones() != null) {

            return Stream.of(mCamera.getPropertiesData()
                    .getMapActivityZones())
                    .map(Map.Entry::getValue)
                    .map(ActivityZone::clone)
                    .sorted().toList();
        }

        return new ArrayList<>();
    }

    /**
     * A null id means the zone was never saved, and it yields null, so such a zone never equals a
     * saved one.
     */
    private ActivityZone getSavedZoneById(String id) {
        if (id != null && mCamera.getPropertiesData() != null
                && mCamera.getPropertiesData().getMapActivityZones() != null) {

            return mCamera.getPropertiesData().getMapActivityZones().get(id);
        } else {
            return null;
        }
    }

    private void manageActivityZone(ActivityZone zone, boolean delete, final IAsyncResponseProcessor processor) {
        // Wraps the caller's callback so every failed request also shows an alert with the error
        // text before the result is forwarded.
        IAsyncResponseProcessor modifiedProcessor = (result, value, errorObject) -> {
            if (!result && getView() != null) {
                AlertModel model = new AlertModel();
                model.setTitle(getString(R.string.error_operation_failed));
                model.setMessage(getString(R.string.label_reason) + String.valueOf
                        (errorObject));
                getView().displayAlertDialog(model);
            }

            if (processor != null) {
                processor.onHttpFinished(result, value, errorObject);
            }
        };

        // Unsaved zones are added with a free color; delete requests delete; everything else is
        // sent as an update.
        if (!delete && zone.getId() == null) {
            zone.setColor(getFirstAvailableColor());
            HttpApi.getInstance().addCloudActivityZone(modifiedProcessor, mCamera, zone);
        } else if (delete) {
            HttpApi.getInstance().deleteCloudActivityZone(modifiedProcessor, mCamera, zone);
        } else {
            HttpApi.getInstance().updateCloudActivityZone(modifiedProcessor, mCamera, zone);
        }
    }

    /**
     * Picks the first entry in ActivityZone.COLORS not used by any zone in the view; if all are
     * taken it falls back to the first color.
     */
    private int getFirstAvailableColor(){
        return Stream.of(ActivityZone.COLORS)
                .filterNot(c -> Stream.of(viewActivityZones)
                        .anyMatch(v -> v.getColor() == c))
                .findFirst()
                .orElse(ActivityZone.COLORS[0]);
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // Snapshot notifications redraw the image whatever device they name; the redraw is
        // deferred through the view's post instead of being applied in the notification callback.
        if(notification.getType() == IBSNotification.NotificationType.newSnapshot){
            if(mCamera.getLastFullFrameSnapshotDrawable() != null){
                getView().post(()
                        -> getView().setLastImage(generateLastImage(mCamera.getLastFullFrameSnapshotDrawable())));
            }
        } else if ((notification.getDeviceId() != null && notification.getDeviceId()
                .equalsIgnoreCase(mCamera.getDeviceId()))
                || (notification.getSmartDevice() != null && notification.getSmartDevice()
                .getDeviceId().equalsIgnoreCase(mCamera.getDeviceId()))) {

            getView().post(this::updateZoneHintVisibility);
        }
    }
}
