/*
 * Lets the user pick one camera from a list of ids passed in the fragment arguments, and hands the
 * chosen camera's device id back. onCreate turns the ids into CameraInfo objects through
 * VuezoneModel and preselects the current camera. A click on a row changes the selection, redraws
 * the list and updates the Save button. Save passes the device id and mChoiceId to
 * AppSingleton.onChoiceDone, and every header command then navigates back.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsCameraChoiceFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Says which choice this screen answers, and is passed back unchanged with the result.
	 */
	private int mChoiceId;
	private String mTitle;
	private List<CameraInfo> mCameras;
	private CameraInfo mSelectedCamera;

	private ListView mListView;
	private SettingsCameraChoiceAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() == null) {
			finish();
		}
		Bundle extras = getArguments();
		mTitle = extras.getString("com.torvilor.android.CHOICES_TITLE");
		mChoiceId = extras.getInt("com.torvilor.android.CHOICES_ID");
		ArrayList<String> cameraIds = extras.getStringArrayList("com.torvilor.android.CHOICES");
		String currentCamera = extras.getString("com.torvilor.android.CHOICES_CURRENT");

		mCameras = new ArrayList<>();
		if(cameraIds != null) {
			for(String id : cameraIds) {
				// Ids that the model does not know are skipped, so the list can be shorter than
				// the ids passed in.
				CameraInfo camera = VuezoneModel.getCamera(id);
				if(camera != null) {
					mCameras.add(camera);
				}
			}
		}

		if(currentCamera != null) {
			// The current camera is looked up on its own, so it can be selected even if it is not
			// in the list, and Save is then already enabled.
			mSelectedCamera = VuezoneModel.getCamera(currentCamera);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mListView = (ListView) view.findViewById(R.id.settings_camera_choice_listview);
		// The adapter reads the fragment's own mCameras list, so a clicked position indexes the
		// same camera in onItemClick.
		mAdapter = new SettingsCameraChoiceAdapter(getActivity(), R.layout.settings_rule_camera_choice_item, mCameras);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setFocusable(true);
		return view;
	}
	
	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null, R.string.camera_settings_label_title, 
				R.layout.settings_rule_camera_choice, null, new SetupField[0]);
	}
	
	@Override
	public void setupHeader(View v) {
		View view = v.findViewById(R.id.settings_bar_fragment_camera_choice);
		String[] text = {getBackString(), mTitle, getSaveString()};
		bar.setup(view, text, null, this);
		// Save is enabled only while a camera is selected; onItemClick calls this again after each
		// pick.
		updateSaveButton();
	}
	
	@Override
	public void onTextCmdClick(String text) {
		if(text.equals(getSaveString())) {
			Log.d(TAG_LOG, "Choosen camera: "+mSelectedCamera.getDeviceId());
			AppSingleton.getInstance().onChoiceDone(mChoiceId, mSelectedCamera.getDeviceId());
		}
		// Both Save and Back end by going back, using activityMain when activity is null.
		if(activity != null) {
			activity.onBackPressed();
		} else {
			activityMain.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// notifyDataSetChanged redraws every row, so the old selection loses its highlight and the
		// new one gains it.
		mSelectedCamera = mCameras.get(position);
		mAdapter.notifyDataSetChanged();
		updateSaveButton();
	}

	private void updateSaveButton() {
		if(bar != null) {
			bar.setRightEnabled(mSelectedCamera != null);
		}
	}
	
	private class SettingsCameraChoiceAdapter extends ArrayAdapter<CameraInfo> {

		private List<CameraInfo> mCameras;
		
		public SettingsCameraChoiceAdapter(Context context, int resource, List<CameraInfo> cameras) {
			// No list is passed to the superclass; getCount, getItem and getView all read this
			// adapter's own list instead.
			super(context, resource);
			mCameras = cameras;
		}

		@Override
		public int getCount() {
			return mCameras.size();
		}
		
		@Override
		public CameraInfo getItem(int position) {
			return mCameras.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its old colour and radio image until the lines below reset both
			// on every bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.settings_rule_camera_choice_item, null);
			}
			
			CameraInfo camera = mCameras.get(position);
			// Cameras are matched by device id, ignoring case, so a selection found by a separate
			// model lookup still matches the listed camera even if it is a different object.
			boolean cameraIsSelected = mSelectedCamera != null && mSelectedCamera.getDeviceId().equalsIgnoreCase(camera.getDeviceId());
			
			ArloTextView cameraNameTextView = (ArloTextView) convertView.findViewById(R.id.camera_choice_item_camera_name);
			cameraNameTextView.setTextColor(ContextCompat.getColor(
					getContext(), cameraIsSelected? R.color.arlo_green : R.color.arlo_black));
			cameraNameTextView.setText(camera.getDeviceName());

			ImageView cameraRadioImageView = (ImageView) convertView.findViewById(R.id.camera_choice_item_radio_image);
			cameraRadioImageView.setImageResource(cameraIsSelected? R.drawable.ic_radio_selected: R.drawable.ic_radio_unselected);
			
			return convertView;
		}
	}
}
