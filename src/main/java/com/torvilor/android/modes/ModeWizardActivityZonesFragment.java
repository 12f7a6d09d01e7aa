/*
 * Shows a camera's activity zones over a full-frame snapshot and opens the zone editor for an
 * existing zone or a new one. onCreate finds the camera in one of two ways: from the base
 * station's own device id in alert-settings mode, or as the trigger device of the rule being
 * built. onCreateView draws each zone on the snapshot view and in the list, then shows the cached
 * snapshot or requests a new one through callFullFrameSnapshot. Base-station notifications later
 * put the arrived snapshot in place and may request it again, and updateSettingsButtons keeps the
 * spinner, Create button and list entries in step with the camera's snapshot state.
 */
package com.torvilor.android.modes;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingItemClickListener;
import com.torvilor.android.settings.SettingsActivityZoneEditFragment;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeWizardActivityZonesFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener {
   private CameraInfo camera;
   /**
    * Set when a newSnapshot notification for this camera arrives but no drawable is available;
    * after that, other notifications for this camera no longer request the snapshot again.
    */
   private Boolean hadTakeFFSnapshotOnceFailed = false;
   private ArloButton mButtonCreateNewZone;
   private SelectAreaImageView mImageViewSnapshot;
   private ProgressBar mProgressBar;
   private ListView mListView;
   /**
    * Backs the list adapter; each EntryItem carries its ActivityZone as item object, which
    * onItemClick reads back by list position.
    */
   private ArrayList<Item> mItemsZones = new ArrayList<Item>();
   /**
    * True when opened from alert settings, where the camera is looked up by the base station's
    * device id instead of through a rule.
    */
   private boolean isAlertSettings = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      try {
         // Any failure while resolving (missing arguments, unknown base station, no rule, trigger
         // device not a CameraInfo) is caught and the screen finishes, so camera may stay null and
         // onCreateView then returns the bare layout.
         BaseStation bs = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
         isAlertSettings = getArguments().getBoolean("com.torvilor.android.ALERT_SETTINGS", false);
         if (isAlertSettings) {
            camera = DeviceUtils.getInstance().getCamera(bs.getDeviceId());
         }else {
            // Prefers the rule this base station is creating and falls back to the shared
            // temporary rule.
            BaseRule rule = bs.getCreatingRule();
            if ( rule == null )
               rule = AppSingleton.getInstance().getTempRule();
            camera = (CameraInfo) rule.getTriggerDevice();
         }
      } catch (Exception e) {
         e.printStackTrace();
         finish();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // make sure we only work with correct cameras here
      if ( camera != null && !camera.isActivityZonesAvailable() )
         delayedFinish();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = super.onCreateView(inflater, container, savedInstanceState);
      // Without a resolved camera none of the views below are wired.
      if (camera == null)
         return v;

      mImageViewSnapshot = (SelectAreaImageView) v.findViewById(R.id.mode_wizard_activity_zones_imageview);
      mButtonCreateNewZone = (ArloButton) v.findViewById(R.id.mode_wizard_activity_zones_create_button);
      mButtonCreateNewZone.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
            ((OnSettingItemClickListener) getActivity()).nextFragment(new SettingsFragmentKlassBundle(args, SettingsActivityZoneEditFragment.class));
         }
      });
      mProgressBar = (ProgressBar) v.findViewById(R.id.mode_wizard_activity_zones_progress_bar);
      mListView = (ListView) v.findViewById(R.id.mode_wizard_activity_zones_listview);
      // Cleared before refilling so a recreated view does not duplicate entries.
      mItemsZones.clear();

      // The Create button is enabled only while the map holds fewer than three zones, so with two
      // zones it stays enabled and with three it is disabled; a null map also disables it.
      HashMap<String, ActivityZone> mapActivityZones = camera.getPropertiesData().getMapActivityZones();
      if (mapActivityZones != null) {
         for (ActivityZone zone : mapActivityZones.values()) {
            // Each zone is drawn on the snapshot and also listed with a circle in the zone's
            // color.
            mImageViewSnapshot.addActivityZone(zone, false);

            EntryItem itemZone = new EntryItem(zone.getName(), null);
            itemZone.setItemObject(zone);
            itemZone.setDrawable(SettingsActivityZoneEditFragment.getCircleDrawable(zone.getColor()));
            mItemsZones.add(itemZone);
         }
      }

      EntryAdapter adapter = new EntryAdapter(getActivity(), mItemsZones);
      mListView.setAdapter(adapter);
      mListView.setOnItemClickListener(this);

      // Enable/disable Create button
      mButtonCreateNewZone.setEnabled(mapActivityZones != null && mapActivityZones.size() < 3);

      // Show the last snapshot or grab a new one.
      Drawable dr = camera.getLastFullFrameSnapshotDrawable();
      if (dr != null) {
         mImageViewSnapshot.setImageDrawable(dr);
      } else if (getActivity() != null) {
         // When no snapshot is cached and the camera cannot take one, the view stays empty until a
         // newSnapshot notification supplies a drawable.
         if (camera.canTakeFullFrameSnapshot()) {
            callFullFrameSnapshot();
         }
      }
      return v;
   }

   @Override
   public SetupScreen getSetupScreen() {
      return new SetupScreen(null, null, null, null,
       R.layout.mode_wizard_activity_zones, null, new SetupField[]{});
   }

   @Override
   public void onTextCmdClick(String text) {
      // Only the back command is handled on this screen.
      if (getBackString().equals(text)) {
         getActivity().onBackPressed();
      }
   }

   @Override
   public void setupHeader(View v) {
      View view = v.findViewById(R.id.mode_wizard_activity_zones_bar);
      if (view != null) {
         String[] text = {getBackString(), getResourceString(R.string.mode_wiz_tittle_activity_zones), null};
         bar.setup(view, text, null, this);
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      // The normalized selection is read before the base class handles the change; the 300 ms
      // delay lets the view lay out at its new size before the selection is mapped back and the
      // zone areas recomputed.
      final Rect normalizedRect = mImageViewSnapshot.getNormalizedRect();
      super.onConfigurationChanged(newConfig);

      // restore the selection once the view has been laid out again
      mImageViewSnapshot.postDelayed(new Runnable() {
         @Override
         public void run() {
            mImageViewSnapshot.updateSelectionCoords(normalizedRect);
            mImageViewSnapshot.updateSelectionAreasIfNeeded();

            mImageViewSnapshot.invalidate();
         }
      }, 300);

   }

   @Override
   public void onNotification(IBSNotification notification) {
      // Activity zones are no longer available for this camera, so go back
      if ( !camera.isActivityZonesAvailable() )
         getActivity().onBackPressed();
      else {
         try {
            // A notification counts for this camera when either its device id or its smart
            // device's id matches the camera id, ignoring case.
            final boolean isThisCamera = (notification.getDeviceId() != null && notification.getDeviceId().equalsIgnoreCase(camera.getDeviceId())) ||
             (notification.getSmartDevice() != null && notification.getSmartDevice().getDeviceId().equalsIgnoreCase(camera.getDeviceId()));
            if (notification.getType() == IBSNotification.NotificationType.newSnapshot) {
               // Locks the same view object that updateSettingsButtons locks while it reads camera
               // state.
               synchronized (mImageViewSnapshot) {
                  mImageViewSnapshot.post(new Runnable() {
                     public void run() {
                        // The snapshot now should be available
                        if (camera.getLastFullFrameSnapshotDrawable() != null) {
                           mImageViewSnapshot.setImageDrawable(camera.getLastFullFrameSnapshotDrawable());
                        } else if (isThisCamera) {
                           // A snapshot notification for this camera with no drawable stops the
                           // re-request in the branch below.
                           hadTakeFFSnapshotOnceFailed = true;
                        }
                        updateSettingsButtons();
                     }
                  });
               }
            } else if (isThisCamera) {
                  // Any other notification for this camera may change its snapshot state, so the
                  // controls are refreshed.
                  updateSettingsButtons();
               // try to call full frame snapshot again
               if (camera.getLastFullFrameSnapshotDrawable() == null && camera.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed) {
                  callFullFrameSnapshot();
               }
            }
         } catch (Exception e) {
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
         }
      }
   }

   /**
    * Reads the snapshot capability and state under the view lock, then applies them on the UI
    * thread; if the fragment is detached it returns without changes. The spinner shows while
    * activityState is fullFrameSnapshot or a request is loading, and Create is enabled only when a
    * snapshot can be taken and fewer than three zones exist.
    */
   private void updateSettingsButtons() {
      synchronized (mImageViewSnapshot) {
         CameraInfo.PropertiesData propsData = camera.getPropertiesData();

         final boolean enabled = camera.canTakeFullFrameSnapshot();
         final int visibility = propsData.getActivityState() == IBSNotification.ActivityState.fullFrameSnapshot || camera.isLoadingFullFrameSnapshot() ? View.VISIBLE : View.GONE;
         Activity activity = getActivity();
         if (activity == null)
            return;
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // visibility of spinner
               mProgressBar.setVisibility(visibility);
               // Create button enable state
               HashMap<String, ActivityZone> zones = camera.getPropertiesData().getMapActivityZones();
               mButtonCreateNewZone.setEnabled(enabled && zones != null && zones.size() < 3);
               // update list view items enabled state
               for ( Item item:mItemsZones ) {
                  ((EntryItem)item).setEnabled(enabled);
                  ((EntryAdapter) mListView.getAdapter()).notifyDataSetChanged();
               }
            }
         });
      }
   }

   /**
    * Builds a set request addressed from the camera serial to the base station serial, setting
    * activityState to fullFrameSnapshot on the camera's resource; a JSONException is printed and
    * the partly filled object is returned.
    */
   private JSONObject formJSONSnapshot() {
      JSONObject obj = new JSONObject();
      try {
         obj.put("from", camera.getCameraSerial());
         obj.put("to", camera.getBasestationSerial());
         obj.put("transId", "android_settings_request");
         obj.put("action", "set");
         obj.put("resource", "cameras/" + camera.getCameraSerial().toString());

         JSONObject objProperties = new JSONObject();
         objProperties.put("activityState", "fullFrameSnapshot");
         obj.put("properties", objProperties);

      } catch (JSONException e) {
         e.printStackTrace();
      }

      return obj;
   }

   private void callFullFrameSnapshot() {
      if (!camera.canTakeFullFrameSnapshot()) {
         Log.e(TAG_LOG, "FullFrameSnapshot can not be taken - invalid state");
         return;
      }

      JSONObject jsonObject = formJSONSnapshot();

      // The loading flag is set before the call so the spinner appears at once; only a failed
      // request clears it here, while a successful one is followed up through onNotification.
      camera.setLoadingFullFrameSnapshot(true);
      updateSettingsButtons();
      HttpApi.getInstance().fullFrameSnapshot(camera, new IAsyncResponseProcessor() {
         @Override
         public void onHttpFinished(boolean success, int id, String errMessage) {
            if (!success) {
               camera.setLoadingFullFrameSnapshot(false);
               updateSettingsButtons();
            }
         }
      });
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      try {
         // The position indexes mItemsZones directly because the adapter was built from that list;
         // the editor receives both the camera id and the zone id.
         EntryItem item = (EntryItem) mItemsZones.get(position);
         Bundle args = new Bundle();
         args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
         args.putString("com.torvilor.android.ACTIVITY_ZONE_ID", ((ActivityZone) item.getItemObject()).getId());
         ((OnSettingItemClickListener) getActivity()).nextFragment(new SettingsFragmentKlassBundle(args, SettingsActivityZoneEditFragment.class));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
