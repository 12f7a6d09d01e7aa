/*
 * Settings row that carries a CameraInfo alongside its title and subtitle, and answers true from
 * isCameraItem so callers can identify it.
 */
package com.torvilor.android.settings;

import com.torvilor.android.camera.CameraInfo;

public class EntryItemCamera extends EntryItem {


	CameraInfo cameraInfo;
	public EntryItemCamera(String title, String subtitle, CameraInfo cameraInfo) {
		super(title, subtitle);
		
		this.cameraInfo = cameraInfo;

	}
	
	public CameraInfo getCameraInfo()
	{
		return cameraInfo;
	}
	@Override
	public boolean isCameraItem(){
		return true;
	}

}
