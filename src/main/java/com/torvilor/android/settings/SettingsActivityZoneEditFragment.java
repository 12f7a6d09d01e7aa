/*
 * Lets the user draw, name and save one activity zone over the camera's last full-frame snapshot,
 * or delete an existing one. onCreate finds the camera and, when a zone id argument is given, that
 * zone in the camera's zone map; onCreateView puts either that zone or a new default rectangle
 * into the SelectAreaImageView and shows its name and colour in a one-row list. Save and delete go
 * through updateActivityZones, which stores the pending request in action and sends an HTTP
 * request. When the camera reports activity-zone support, it then sends a get whose JSON event
 * bsResponseProcessor checks against action and the camera id before updating the shared zone map
 * and calling delayedFinish. The fragment receives SSE notifications only between onStart and
 * onStop, and closes itself when zones become unavailable.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.AlertDialogEditTextVerified;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import com.torvilor.android.communication.SseUtils;

// Fragment for creating, editing and deleting a camera activity zone
public class SettingsActivityZoneEditFragment extends SetupBaseFragment {

    /**
     * Backs the single-row list and is notified after a rename so the row shows the new title.
     */
    EntryAdapter adapter;
    /**
     * Holds the editable zone shape; on save, its getActivityZone result replaces zone before the
     * request is sent.
     */
    SelectAreaImageView imageView;
    /**
     * The existing zone from the camera map, or a default zone built in onCreateView; the response
     * processor also reads its id to match events.
     */
    ActivityZone zone;
    CameraInfo camera;
    /**
     * Null means create mode: it hides the delete button and makes updateActivityZones send an add
     * instead of a set or delete.
     */
    String zoneId;
    /**
     * Its title is the name written into the zone at save time, so a rename only takes effect on
     * save.
     */
    EntryItem entryItemZoneInfo;

    /**
     * The last request sent (add, delete or set), null until the first save or delete;
     * bsResponseProcessor accepts an "is" event only while this is one of those three.
     */
    HttpApi.BS_ACTION action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings_Zone");
        // The camera is used without a null check throughout, so the argument must name a camera
        // that DeviceUtils knows.
        camera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_INFO"));
        // A missing id argument gives null, which puts the screen in create mode.
        zoneId = getArguments().getString("com.torvilor.android.ACTIVITY_ZONE_ID", null);
        if (zoneId != null){
            zone = camera.getPropertiesData().getMapActivityZones().get(zoneId);
            // When the id is not in the map, zone stays null and onCreateView builds a default
            // zone, while zoneId stays set.
            if (zone == null){
                Log.e(TAG_LOG, "No zone found with such id! Finishing.");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        imageView = (SelectAreaImageView) v.findViewById(R.id.settings_arloq_activity_zone_imageview);
        // Without a snapshot, the image view keeps whatever its layout gives it.
        Drawable fullFrameSnapshot = camera.getLastFullFrameSnapshotDrawable();
        if (fullFrameSnapshot != null) {
            imageView.setImageDrawable(fullFrameSnapshot);
        }
        imageView.setIsEditMode(true);
        imageView.setParentScrollView((BlockableScrollView) v.findViewById(R.id.settings_arloq_activity_zone_scrollview));

        if (zone == null) {
            // The default shape is a rectangle with corners from 0.1 to 0.7 across and 0.1 to 0.8
            // down, spanning 0.6 of the width and 0.7 of the height.
            zone = new ActivityZone(new PointF(.1f, .1f), new PointF(.7f, .1f), new PointF(.7f, .8f), new PointF(.1f, .8f), null, null);
            // The default name is derived from the names already in the camera's zone map.
            zone.setName(getDefaultZoneName());
            setColorForNewZone(zone);
        } else {
            // An existing zone for which isColorTaken reports transparent is given the first
            // palette colour that no zone in the map reports as taken.
            if (zone.isColorTaken(Color.TRANSPARENT)) {
                int color = getFirstAvailableColor();
                zone.setColor(color);
            }
        }

        if (zoneId == null) {
            // A zone that has not been created yet has nothing to delete.
            v.findViewById(R.id.settings_arloq_button_delete_zone).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.settings_arloq_button_delete_zone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Zone",  "Delete", null);
                    // true selects the delete branch, which this listener can only reach when
                    // zoneId is set.
                    updateActivityZones(true);
                }
            });
        }

        // The zone is handed to the image view for editing; what the user drags is read back
        // through getActivityZone on save.
        imageView.addActivityZone(zone, true);
        imageView.setZoom(camera.getPropertiesData().getZoom().toRect(), false, true);

        ListView listView = (ListView) v.findViewById(R.id.settings_arloq_activity_zone_info_listview);

        // The single row shows the zone name and a colour dot; its title is what
        // updateActivityZones copies into the zone.
        entryItemZoneInfo = new EntryItem(zone.getName(), null);
        entryItemZoneInfo.setDrawable(getCircleDrawable(zone.getColor()));

        ArrayList<Item> items = new ArrayList<>();
        items.add(entryItemZoneInfo);

        adapter = new EntryAdapter(this.getActivity(), items);

        listView.setAdapter(adapter);
        // The list has only one row, so any tap opens the rename dialog for it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showInputAlert(entryItemZoneInfo);
            }
        });

        return v;
    }

    /**
     * The positive button gets no listener at build time and is rewired in onShow, so a tap does
     * not dismiss the dialog by default; the dialog closes only through cancel() after a non-empty
     * name is accepted.
     */
    private void showInputAlert(final EntryItem item) {
        AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings_Zone_Name");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        final AlertDialogEditTextVerified inputEditText = (AlertDialogEditTextVerified) getActivity().getLayoutInflater().inflate(R.layout.default_alert_dialog_edit_text_verified, null);

        // Prefilled with the current row title so the user edits rather than retypes.
        inputEditText.setText(item.getTitle());
        inputEditText.setHint(R.string.camera_settings_place_holder_zone_name);
        inputEditText.setMaxLines(1);

        LinearLayout linLayout = new LinearLayout(getActivity());

        linLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linLayout.setLayoutParams(linLayoutParam);
        // 10 dp of padding is converted to pixels for the current screen density.
        int content_padding = AppSingleton.getInstance().getPixelsForDp(10);
        linLayout.setPadding(content_padding, content_padding, content_padding, content_padding);

        linLayout.addView(inputEditText);

        alertDialogBuilder.setView(linLayout);

        alertDialogBuilder.setTitle(getResourceString(R.string.camera_settings_place_holder_zone_name)).setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Zone_Name", "Cancel", null);
                dialog.cancel();
            }
        }).setPositiveButton(getResourceString(android.R.string.ok), null);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // AlertDialog buttons exist only once the dialog is shown, which is why the
                // listener is attached here.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Zone_Name", "Save", null);
                        // Only when the field check passes does it go on; the length check below
                        // still catches an empty string with a toast.
                        if (AppSingleton.getInstance().CheckFieldForNullAndDisplayError(getActivity(), inputEditText, null)) {

                            String enteredValue = inputEditText.getText().toString();

                            if (enteredValue.length() == 0) {
                                Toast.makeText(getActivity(), getResourceString(R.string.error_generic_field_cannot_be_blank), Toast.LENGTH_SHORT).show();
                            } else {
                                // Only the list row changes here; the zone itself is renamed in
                                // updateActivityZones.
                                item.setTitle(enteredValue);
                                adapter.notifyDataSetChanged();
                                alertDialog.cancel();
                            }
                        }
                    }
                });
            }
        });
        // Asks for the soft keyboard to be visible as soon as the dialog opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show();
        // The theme is applied after show(), once the dialog's views exist.
        VuezoneModel.setArloTheme(alertDialog);
    }

    @Override
    public SetupScreen getSetupScreen() {
        // The screen only supplies its layout and declares no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_activity_zone_edit, null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View v){
        View view = v.findViewById(R.id.settings_bar_activity_zone_edit);
        if (view != null){
            // The header title falls back to the default zone name while zone is still null.
            bar.setup(view, new String[]{getBackString(), zone != null ? zone.getName() : getDefaultZoneName(), getSaveString()}, null, this);
        }
    }

    /**
     * Returns the first of "<label> 1", "<label> 2", "<label> 3" that no existing zone uses; if
     * all three are used it returns "<label> N+1", where N is the number of zones. For example,
     * with zones named label 1, label 2 and label 3, N is 3 and the result is "<label> 4".
     */
    private String getDefaultZoneName(){
        Set<String> keySet = camera.getPropertiesData().getMapActivityZones().keySet();
        Iterator<String> iterator = keySet.iterator();
        // A set of names gives contains lookups for the three fixed candidates below.
        Set<String> zoneNames = new TreeSet<>();
        int i = 0;
        while (iterator.hasNext()){
            String key = iterator.next();
            ActivityZone zone = camera.getPropertiesData().getMapActivityZones().get(key);
            zoneNames.add(zone.getName());
            i++;
        }

        if (!zoneNames.contains(getResourceString(R.string.camera_settings_label_zone) + " 1"))
            return getResourceString(R.string.camera_settings_label_zone) + " 1";
        if (!zoneNames.contains(getResourceString(R.string.camera_settings_label_zone) + " 2"))
            return getResourceString(R.string.camera_settings_label_zone) + " 2";
        if (!zoneNames.contains(getResourceString(R.string.camera_settings_label_zone) + " 3"))
            return getResourceString(R.string.camera_settings_label_zone) + " 3";
        else
            return getResourceString(R.string.camera_settings_label_zone) + " " + (camera.getPropertiesData().getMapActivityZones().size() + 1);
    }

    @Override
    public void onTextCmdClick(String text){
        // Header buttons report their text, so commands are told apart by comparing against the
        // back and save strings; back leaves without sending anything.
        if (getBackString().equals(text)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Zone","Cancel", null);
            getActivity().onBackPressed();
        } else if (getSaveString().equals(text)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Zone", "Save", null);
            // false means save, which becomes an add or a set depending on zoneId.
            updateActivityZones(false);
        }
    }

    /**
     * Receives the JSON event for the get request sent by postActionAgainIfDeviceFailsToReceive
     * and routes on its "action": "is" rebuilds the zone list and resends a request the server
     * does not reflect, "new" stores the created zone, "deleted" removes it, and anything else is
     * reported as an error.
     */
    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseText) {

        }

        @Override
        public synchronized void parseJsonResponseObject(final JSONObject jobj) {
            try {

                // Action
                String sAction = jobj.getString("action");

                HttpApi.BS_ACTION action;

                // "new" is mapped by hand to the NEW constant. Any other string must match a
                // BS_ACTION name exactly, or valueOf throws and the catch below shows an error
                // alert.
                if (sAction.equals("new")) {
                    action = HttpApi.BS_ACTION.NEW;
                } else {
                    action = HttpApi.BS_ACTION.valueOf(jobj.getString("action"));
                }

                // The request this fragment last sent, compared with the event's action to decide
                // whether the event is expected.
                HttpApi.BS_ACTION currentAction = SettingsActivityZoneEditFragment.this.action;

                // Check if action is correct
                if ((action == HttpApi.BS_ACTION.is) && (currentAction == HttpApi.BS_ACTION.add || currentAction == HttpApi.BS_ACTION.delete || currentAction == HttpApi.BS_ACTION.set)) { // "is" only refreshes the full list of activity zones

                    // Resource
                    String resource = jobj.getString("resource");
                    // The camera id is the second slash-separated segment of the resource; for
                    // "a/b/c" it is "b".
                    String sCameraId = resource.split("/")[1];

                    // Check that the response belongs to this camera
                    if (!sCameraId.equals(camera.getDeviceId())) {
                        Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                        // The whole event is pretty-printed with a two-space indent into the error
                        // alert.
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jobj.toString(2));
                    } else {
                        JSONObject objProperties = jobj.getJSONObject("properties");

                        // When properties carry a non-null activityState, only the state name is
                        // checked: valueOf throws on an unknown name, which lands in the catch.
                        // The zone list is not touched and delayedFinish is not called.
                        if (!objProperties.isNull("activityState")) {

                            String state = objProperties.getString("activityState");
                            IBSNotification.ActivityState.valueOf(state);

                        } else {
                            // Zones
                            if (objProperties.has("zones")) {
                                JSONArray zonesArr = objProperties.getJSONArray("zones");
                                // The shared map is cleared and refilled from the event, so zones
                                // the server no longer lists are dropped.
                                camera.getPropertiesData().getMapActivityZones().clear();
                                for (int i = 0; i < zonesArr.length(); i++) {

                                    ActivityZone thisZone = new ActivityZone();
                                    thisZone.parseJsonResponseObject(zonesArr.getJSONObject(i));
                                    camera.getPropertiesData().getMapActivityZones().put(thisZone.getId(), thisZone);
                                    // Ids are matched without regard to case, and the zones are
                                    // compared by their JSON text. For the zone being edited, a
                                    // difference while a set is pending sends the update again,
                                    // and its callback puts the local zone back into the map.
                                    if (thisZone.getId().equalsIgnoreCase(zone.getId()) && !thisZone.getJSONObject().toString().contentEquals(zone.getJSONObject().toString())){
                                        if (SettingsActivityZoneEditFragment.this.action == HttpApi.BS_ACTION.set){ //Action is set and cloud responded with mismatched zone.. command set zone again
                                            HttpApi.getInstance().updateCloudActivityZone(new IAsyncResponseProcessor() {
                                                @Override
                                                public void onHttpFinished(boolean success, int id, String errMessage) {
                                                    AppSingleton.getInstance().stopWaitDialog();
                                                    if (!success) {
                                                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + errMessage);

                                                    } else {
                                                        camera.getPropertiesData().getMapActivityZones().put(zone.getId(), zone);
                                                    }
                                                }
                                            }, camera, zone);
                                        }
                                    }
                                }

                                // After the rebuild, a pending delete whose zone is still listed
                                // sends the delete again, and a pending add whose zone (with a
                                // known id) is not listed sends the add again; neither changes
                                // action.
                                if (SettingsActivityZoneEditFragment.this.action == HttpApi.BS_ACTION.delete && camera.getPropertiesData().getMapActivityZones().containsKey(zone.getId())) {

                                    HttpApi.getInstance().deleteCloudActivityZone(new IAsyncResponseProcessor() {
                                        @Override
                                        public void onHttpFinished(boolean success, int id, String errMessage) {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            if (!success) {
                                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + errMessage);

                                            } else {
                                                camera.getPropertiesData().getMapActivityZones().remove(zone.getId());
                                            }
                                        }
                                    }, camera, zone);

                                } else if (SettingsActivityZoneEditFragment.this.action == HttpApi.BS_ACTION.add && !camera.getPropertiesData().getMapActivityZones().containsKey(zone.getId()) && zone.getId() != null) {

                                    // The re-sent add stores the local zone in the map only when
                                    // it succeeds.
                                    HttpApi.getInstance().addCloudActivityZone(new IAsyncResponseProcessor() {
                                        @Override
                                        public void onHttpFinished(boolean success, int id, String errMessage) {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            if (!success) {
                                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + errMessage);
                                            } else {
                                                camera.getPropertiesData().getMapActivityZones().put(zone.getId(), zone);
                                            }
                                        }
                                    }, camera, zone);
                                }
                            }

                            // Runs for every matching event without activityState, whether or not
                            // a request was re-sent above.
                            delayedFinish();
                        }

                    }

                    // The wait dialog is stopped for every "is" event that reaches this branch,
                    // whether the camera id matched or not.
                    AppSingleton.getInstance().stopWaitDialog();
                } else if (action == HttpApi.BS_ACTION.NEW) {

                    // Resource
                    String resource = jobj.getString("resource");
                    // The id lies between the first and second slash; for "a/b/c" it is "b". With
                    // no second slash index_next is -1, substring throws, and the catch reports
                    // the error.
                    int index = resource.indexOf("/");
                    int index_next = resource.indexOf("/", index + 1);
                    String sCameraId = resource.substring(index + 1, index_next);

                    // Check that the response belongs to this camera
                    if (!sCameraId.equals(camera.getDeviceId())) {
                        Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jobj.toString(2));
                    } else {
                        JSONObject objProperties = jobj.getJSONObject("properties");

                        // The server's properties, including the assigned id, fill the local zone
                        // before it is stored under that id.
                        zone.parseJsonResponseObject(objProperties);
                        HashMap<String, ActivityZone> mapActivityZones = camera.getPropertiesData().getMapActivityZones();
                        mapActivityZones.put(zone.getId(), zone);

                        delayedFinish();
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                } else if (action == HttpApi.BS_ACTION.deleted) {

                    // Resource
                    String resource = jobj.getString("resource");
                    // Same camera-id check as the "is" branch; on a match, the zone is removed
                    // from the map by the edited zone's id.
                    String sCameraId = resource.split("/")[1];

                    // Check that the response belongs to this camera
                    if (!sCameraId.equals(camera.getDeviceId())) {
                        Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jobj.toString(2));
                    } else {
                        CameraInfo.PropertiesData propsData = camera.getPropertiesData();

                        propsData.getMapActivityZones().remove(zone.getId());
                        delayedFinish();
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                }
                else {
                    // Reached for any other action, and for an "is" event while no add, delete or
                    // set is pending.
                    AppSingleton.getInstance().stopWaitDialog();
                    Log.e(TAG_LOG, "Response action is not type is or new");
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jobj.toString(2));
                }

            } catch (Throwable e) {
                // Reporting the error can itself throw; the inner catch still stops the wait
                // dialog so it is not left on screen.
                try {
                    AppSingleton.getInstance().stopWaitDialog();
                    Log.e(TAG_LOG, "Mode parsing failed", e);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jobj.toString(2));
                } catch (Throwable e1) {
                    AppSingleton.getInstance().stopWaitDialog();
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray jarray) {
            // Events are expected as JSON objects, so an array is only logged.
            Log.e(TAG_LOG, "We should be not here");

        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, int errorCode, final String errReason, String transId) {
            // An SSE failure clears the wait dialog and passes the reason to the shared UI error
            // reporter.
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError(null, errReason);
        }
    };

    /**
     * There are three paths: add in create mode, delete, or set for an existing zone. Each sets
     * action before sending, shows the wait dialog, and on HTTP failure stops the dialog and shows
     * an error. On success, when a get was sent, the dialog stays up until bsResponseProcessor
     * handles the reply; otherwise the dialog is stopped and the screen closes right away.
     */
    private void updateActivityZones(final boolean delete) {
        if (zoneId == null) {
            // The shape comes from what the user drew; the name comes from the list row.
            zone = imageView.getActivityZone();
            zone.setName(entryItemZoneInfo.getTitle());
            // A new zone takes the first colour that no existing zone in the map reports as taken.
            setColorForNewZone(zone);

            AppSingleton.getInstance().startWaitDialog(getActivity());
            // Set before the request so the event processor sees the pending action even if a
            // reply arrives quickly.
            action = HttpApi.BS_ACTION.add;
            HttpApi.getInstance().addCloudActivityZone(new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (!success) {
                        AppSingleton.getInstance().stopWaitDialog();
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + errMessage);
                    } else {
                        // true means a get was sent and the event processor will stop the dialog
                        // and finish the screen.
                        if (!postActionAgainIfDeviceFailsToReceive()){
                            AppSingleton.getInstance().stopWaitDialog();
                            delayedFinish();
                        }
                    }
                }
            }, camera, zone);
        } else {
            if (delete) {

                AppSingleton.getInstance().startWaitDialog(getActivity());
                // The zone sent is the one loaded in onCreate, so the user's unsaved edits to its
                // shape are not used.
                action = HttpApi.BS_ACTION.delete;
                HttpApi.getInstance().deleteCloudActivityZone(new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int id, String errMessage) {
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + errMessage);
                        } else {
                            if (!postActionAgainIfDeviceFailsToReceive()){
                                AppSingleton.getInstance().stopWaitDialog();
                                delayedFinish();
                            }
                        }
                    }
                }, camera, zone);

            } else {
                // The colour is read from the current zone before zone is replaced by the image
                // view's copy, then copied onto it so an edit keeps its colour.
                int color = zone.getColorIntValue();

                zone = imageView.getActivityZone();
                zone.setName(entryItemZoneInfo.getTitle());
                zone.setColor(color);

                AppSingleton.getInstance().startWaitDialog(getActivity());
                action = HttpApi.BS_ACTION.set;
                HttpApi.getInstance().updateCloudActivityZone(new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int id, String errMessage) {
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + errMessage);
                        } else {
                            if (!postActionAgainIfDeviceFailsToReceive()){
                                AppSingleton.getInstance().stopWaitDialog();
                                delayedFinish();
                            }
                        }
                    }
                }, camera, zone);
            }
        }
    }

    private void setColorForNewZone(ActivityZone activityZone) {
        int color = getFirstAvailableColor();
        activityZone.setColor(color);
    }

    /**
     * Both gradient stops use the same colour, which gives a solid 24 dp circle used as the row's
     * colour dot.
     */
    public static Drawable getCircleDrawable(int color) {
        GradientDrawable newDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{color, color});
        newDrawable.setShape(GradientDrawable.OVAL);
        newDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        newDrawable.setSize(AppSingleton.getInstance().getPixelsForDp(24), AppSingleton.getInstance().getPixelsForDp(24));

        return newDrawable;
    }

    /**
     * Walks ActivityZone.COLORS in order and returns the first colour for which no zone in the
     * camera's map reports isColorTaken. For example, with a palette A, B, C and zones using A and
     * C, it returns B. When every colour is taken, it falls back to COLORS[0].
     */
    private int getFirstAvailableColor() {
        Collection<ActivityZone> zones = camera.getPropertiesData().getMapActivityZones().values();
        for (int c: ActivityZone.COLORS){
            boolean isUsed = false;

            for (ActivityZone activityZone: zones){
                isUsed = activityZone.isColorTaken(c);
                if (isUsed){
                    break;
                }
            }

            if (!isUsed){
                return c;
            }
        }

        return ActivityZone.COLORS[0];
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The normalized selection is captured before the base class handles the change, then
        // restored 300 ms later and redrawn, so the drawn zone keeps its place relative to the
        // image.
        final Rect normalizedRect = imageView.getNormalizedRect();
        super.onConfigurationChanged(newConfig);
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.updateSelectionCoords(normalizedRect);
                imageView.invalidate();
            }
        }, 300);
    }

    @Override
    public void onNotification(IBSNotification bsn){
        // isCamera is true for any transaction SSE on a camera resource without checking its id,
        // or for a device notification whose device id matches this camera.
        boolean isCamera = false;
        if (bsn.isTransactionSse() && bsn.getResourceType() == HttpApi.BS_RESOURCE.cameras)
            isCamera = true;
        else if (bsn.getSmartDevice() != null && bsn.getSmartDevice().getDeviceId().equals(camera.getDeviceId()))
            isCamera = true;
        // Closes the screen when the camera no longer offers activity zones, or when a camera
        // notification arrives while its connection state is not available.
        if (!camera.isActivityZonesAvailable() || (isCamera && camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available))
            delayedFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on resume, so returning to the screen after zone support is lost closes
        // it.
        if (!camera.isActivityZonesAvailable()){
            delayedFinish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so notifications reach the fragment only while it is
        // started.
        SseUtils.addSSEListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
    }

    /**
     * Returns true only when the camera has capabilities that report activity-zone support. In
     * that case it sends a get whose event goes to bsResponseProcessor, which stops the wait
     * dialog and finishes the screen, so callers skip their own finish. On false, nothing is sent.
     */
    public boolean postActionAgainIfDeviceFailsToReceive(){
        DeviceCapabilities capabilities = camera.getDeviceCapabilities();
        if (capabilities != null && capabilities.hasActivityZonesSupport()) {
            HttpApi.getInstance().manageArloQActivityZone(camera, zone, HttpApi.BS_ACTION.get, bsResponseProcessor);
            return true;
        }

        return false;
    }
}
