/*
 * Lets the user pick a color for a light, either its single color or one slot of its multi-color
 * set, from a color wheel or a palette of recent colors. The target is either a rule's action
 * device (when the inherited rule is set) or a light looked up by the id in the arguments. Rule
 * edits stay local, while direct light edits are applied to the model at once, sent over HTTP, and
 * rolled back if the request fails. The palette's colors are loaded from shared preferences when
 * the view is built and written back in onStop.
 */
package com.torvilor.android.settings.lights;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.babycam.ColorPalette;
import com.torvilor.android.babycam.ColorPaletteColor;
import com.torvilor.android.babycam.ColorPickerCircle;
import com.torvilor.android.babycam.OnColorPaletteColorClickListener;
import com.torvilor.android.babycam.OnColorPickerCircleActionListener;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.ModeWizardBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightColorPickerFragment extends ModeWizardBaseFragment implements OnColorPickerCircleActionListener, OnColorPaletteColorClickListener {
	/**
	 * Argument key whose string value must match a Mode constant name; Mode.valueOf throws on any
	 * other text.
	 */
	public static final String MODE = "SettingsLightColorPickerFragment.MODE";
	/**
	 * Argument key for which multi-color slot to edit; mMultiIndex defaults to 1 when it is
	 * absent.
	 */
	public static final String MULTI_COLOR_INDEX = "SettingsLightColorPickerFragment.MULTI_COLOR_INDEX";
	

	public enum Mode {
		MULTI,
		SINGLE
	}
	
	/**
	 * Caps the palette entries both read from and written to preferences.
	 */
	private static final int MAX_RECENT_COLORS = 6;
	/**
	 * Default palette, used only when no recent-color list has been saved yet.
	 */
	private static final Integer[] COLORS = {
		0xFF0000FF,
		0xFF00FFFF,
		0xFF00FF00,
		0xFFFF0000,
		0xFFFF00FF,
		0xFFFFFF00
	};
	
	private ColorPickerCircle mColorPicker;
	private ColorPalette mColorPalette;
	private Mode mMode = Mode.SINGLE;
	/**
	 * Used only in MULTI mode, as the slot passed to the rule or light color getters and setters.
	 */
	private int mMultiIndex = 1;
	private LightInfo mLightInfo;
	private DeviceCapabilities mCapabilities;

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null, null, R.layout.settings_light_color_picker, null, new SetupField[0]);
	}
	
	@Override
	public void setupHeader(View v) {
		View view = v.findViewById(R.id.settings_bar_light);	
		if (view != null) {
			String[] text = {
					getBackString(),
					getString(R.string.lights_setting_title_choose_color),
					null
			};
			bar.setup(view, text, null, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		if (rule != null) {
			// The light must be resolved before getCurrentColor runs below, since that method
			// reads mLightInfo or the rule.
			mLightInfo = (LightInfo) rule.getActionDevice(actionDeviceId);
		} else {
			mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
		}
		
		if (mLightInfo == null) {
			// On this early return the picker and palette fields stay null, which is why onStop
			// checks mColorPalette before saving.
			delayedFinish();
			return v;
		}
		mCapabilities = mLightInfo.getDeviceCapabilities();
		
		if (getArguments().containsKey(MODE)) {
			mMode = Mode.valueOf(getArguments().getString(MODE));
		}
		if (getArguments().containsKey(MULTI_COLOR_INDEX)) {
			mMultiIndex = getArguments().getInt(MULTI_COLOR_INDEX, 1);
		}
		
		mColorPicker = (ColorPickerCircle) v.findViewById(R.id.settings_light_color_picker);
		mColorPicker.setInnerCircleEnabled(true);
		mColorPicker.setMode(ColorPickerCircle.MODE.color);
		mColorPicker.setActionListener(this);
		mColorPicker.setColor(getCurrentColor());
		
		mColorPalette = (ColorPalette) v.findViewById(R.id.settings_light_color_palette);
		List<Integer> recentColors = getSavedRecentColors();
		if (recentColors == null) {
			// Arrays.asList wraps the shared static array; an empty saved list is not null, so it
			// yields an empty palette rather than the defaults.
			mColorPalette.setColors(Arrays.asList(COLORS));	
		} else {
			mColorPalette.setColors(recentColors); 
		}
		
		mColorPalette.setOnColorPaletteColorClickListener(this);

		updateColorPicker();
				
		return v;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mColorPalette != null) {
			saveRecentColors(mColorPalette.getColorValues());
		}
	}

	private List<Integer> getSavedRecentColors()
	{
		List<Integer> recentColors = null;
		// Reads the same preferences file and key that saveRecentColors writes.
		SharedPreferences settings = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
		String val = settings.getString(Constants.PREFERENCES_NAMES.recentColorList.name(), null);
		if(val != null)
		{
			String[] hexColors = val.split(",");
			recentColors = new ArrayList<>();
			int idx = 0;
			for (String part : hexColors) {
				// The counter advances before parsing, so malformed entries still count toward the
				// six-entry cap.
				if (++idx > MAX_RECENT_COLORS) break;
				try {
					// Parsed as a long and then narrowed so eight-digit values above
					// Integer.MAX_VALUE still load; "FF0000FF" gives 4278190335L and then the int
					// -16776961.
					Integer color = (int) Long.parseLong(part, 16);
					recentColors.add(color);
				}
				catch (NumberFormatException ex)
				{
					Log.e(TAG_LOG, "Invalid color value: " + part);
					continue;
				}
			}
		}
		else
		{
			Log.d(TAG_LOG, "No saved recent colors found");
		}
		return recentColors;
	}

	private void saveRecentColors(List<Integer> recentColors)
	{
		// An empty palette is never written, so the previously saved list stays in place.
		if (recentColors == null || recentColors.isEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		// %08X prints the int's 32-bit pattern, so -16776961 becomes "FF0000FF", which is the
		// exact form getSavedRecentColors parses back.
		sb.append(String.format("%08X", recentColors.get(0)));
		for (int i = 1; i < recentColors.size() && i < MAX_RECENT_COLORS; ++i) {
			sb.append(",");
			sb.append(String.format("%08X", recentColors.get(i)));
		}
		
		String colorList = sb.toString();
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString(Constants.PREFERENCES_NAMES.recentColorList.name(), colorList);
		// commit writes synchronously, so the list is stored before the fragment goes further.
		editor.commit();
	}
	
	private @ColorInt int getCurrentColor() {
		int color = 0;
		switch(mMode) {
			case MULTI:
				// With a rule the value comes from the rule's stored action; otherwise it is read
				// straight from the light model.
				color = rule != null ? rule.getMultiColor(actionDeviceId, mMultiIndex) : mLightInfo.getColor(mMultiIndex);
				break;
			case SINGLE:
			default:
				color = rule != null ? rule.getSingleColor(actionDeviceId) : mLightInfo.getSingleColor();
				break;
		}
		return color;
	}
	
	private void setColor(@ColorInt int color)
	{
        // Runs when the HTTP call ends: it redraws the picker from the model, which was rolled
        // back if the call failed, and closes the wait dialog.
        IAsyncResponseProcessor processor = new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {
                updateColorPicker();
                AppSingleton.getInstance().stopWaitDialog();
            }
        };

        if (mMode == Mode.SINGLE)
			setSingleColor(color, processor);
		else 
			setMultiColor(color, processor);
		// The chosen color is added to the palette whether it came from the wheel or from the
		// palette itself.
		mColorPalette.addColor(new ColorPaletteColor(color, CameraInfo.NIGHTLIGHT_MODE.rgb));
		
		// Redraws at once from the already-updated model; in rule mode this is the only refresh,
		// because the processor is never called there.
		updateColorPicker();
	}
	
	private void setSingleColor(@ColorInt int color, final IAsyncResponseProcessor responseProcessor)
	{
		if (rule != null) {
			rule.setSingleColor(actionDeviceId, color);
		} else {
            // Kept so the failure callback can restore the previous color.
            final int backupColor =  mLightInfo.getSingleColor();
			mLightInfo.setSingleColor(color);
			
			JSONObject json = new JSONObject();
			try {
				// Only the low 24 bits are sent; for example 0xFF123456 becomes "0x123456",
				// dropping the alpha byte.
				json.put("single", String.format("0x%06X", (0xFFFFFF & color)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			AppSingleton.getInstance().startWaitDialog(getActivity());
			HttpApi.getInstance().setLight(json, mLightInfo, true, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (!success) {
                        mLightInfo.setSingleColor(backupColor);
                    }
                    if (responseProcessor != null) {
                        responseProcessor.onHttpFinished(success, id, errMessage);
                    }
                }
            });
		}
	}
	
	private void setMultiColor(@ColorInt int color, final IAsyncResponseProcessor responseProcessor)
	{
		if (rule != null) {
			rule.setMultiColor(actionDeviceId, mMultiIndex, color);
		} else {
            // Saved before the slot is overwritten, so a failed request restores only this slot.
            final int backupColor =  mLightInfo.getColor(mMultiIndex);
			mLightInfo.setColor(mMultiIndex, color);
			
			AppSingleton.getInstance().startWaitDialog(getActivity());
			JSONObject json = new JSONObject();
            try {
                // The whole multi-color set is sent, built after the slot was updated on the line
                // above.
                json.put("multi", mLightInfo.getMultiJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }

			AppSingleton.getInstance().startWaitDialog(getActivity());

			HttpApi.getInstance().setLight(json, mLightInfo, true, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (!success) {
                        // The callback reads mMultiIndex when it runs, not the value it had when
                        // the request started.
                        mLightInfo.setColor(mMultiIndex, backupColor);
                    }
                    if (responseProcessor != null) {
                        responseProcessor.onHttpFinished(success, id, errMessage);
                    }
                }
            });
		}
	}

	@Override
	public void onTextCmdClick(String text) {
		if(text.equals(getBackString())) {
			getActivity().onBackPressed();
		}
	}

	private void updateColorPicker() {
		mColorPicker.setMode(ColorPickerCircle.MODE.color);
		// Used both right after a change and after the HTTP reply, so the wheel always shows what
		// the model currently holds.
		mColorPicker.setColor(getCurrentColor());
	}
	
	@Override
	public void onStartTouch(ColorPickerCircle colorPicker) {}

	@Override
	public void onStopTouch(ColorPickerCircle colorPicker) {
		// Colors are applied only when a touch ends; value changes during a drag are ignored.
		setColor(colorPicker.getColor());
	}

	@Override
	public void onColorPickerValueChanged(ColorPickerCircle colorPicker, int value) {}
	
	@Override
	public void onColorPaletteColorClick(ColorPaletteColor color) {
		setColor(color.getColor());
	}
}
