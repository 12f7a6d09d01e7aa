/*
 * A custom control bar for a baby camera that draws its buttons from a CameraInfo snapshot and
 * forwards taps to a BabycamControlsListener. update() is the single redraw path: it reads
 * night-light, speaker and sensor state from mCameraInfo and combines it with flags set by the
 * public setters. Two overlays, sensor statistics and night light, open and close with 200 ms
 * scale and fade animations. While the widget is visible and the night-light overlay is open, a
 * CountDownTimer ticks the night-light sleep time. Only the constructor that takes a CameraInfo
 * inflates the layout and binds the views. After the other two, the view fields and mCameraInfo
 * stay null, so update() and the setters depend on that constructor.
 */
package com.torvilor.android.babycam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.CircleProgressIndicator;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class BabycamWidgetControls extends RelativeLayout implements View.OnClickListener {

	/**
	 * Length in milliseconds of every show and hide animation in both overlays.
	 */
	private static final long ANIMATION_DURATION = 200L;

	private Context context;

	private ImageView mButtonMusic;
	private ImageView mButtonNightLight;
	private ImageView mButtonNightLightOnOff;
	private ImageView mButtonSpeaker;
	private CircleProgressIndicator mTimerIndicator;

	private ImageView mButtonNightLightOverlay;
	private ImageView mButtonNightLightModeEditor;
	private ImageView mButtonNightLightTimer;

	private View mNightLightOverlay;
	private View mNightLightOverlayBackground;
	private ArloTextView mTextNightLightTimer;

	private ImageView mButtonStatistic;
	private ImageView mButtonStatisticOverlay;

	private ImageView mButtonAirQuality;
	private ImageView mButtonHumidity;
	private ImageView mButtonTemperature;

	private ArloTextView mTextAirQuality;
	private ArloTextView mTextHumidity;
	private ArloTextView mTextTemperature;

	private View mStaticticOverlay;
	private View mStaticticOverlayBackground;

	/**
	 * May be null; every click branch checks it before calling out, so taps without a listener
	 * only open or close overlays.
	 */
	private BabycamControlsListener mListener;
	/**
	 * Dereferenced without a null check throughout update() and the countdown logic, so it must be
	 * set before either runs.
	 */
	private CameraInfo mCameraInfo;
	private CountDownTimer mSoundPlayerTimer;
	/**
	 * At most one countdown is kept; updateNightLightCountDownTimer cancels and drops it before
	 * deciding whether to start a new one.
	 */
	private CountDownTimer mNightLightCountDownTimer;
	/**
	 * Both overlay flags flip at the start of a show or hide, not when its animation ends;
	 * isHidingAllowed reads them.
	 */
	private boolean isStatisticOverlayVisible = false;
	private boolean isNightLightOverlayVisible = false;
	/**
	 * Player flags are cached so that update() can reapply them after a full redraw.
	 */
	private boolean isPlayerEnabled = false;
	private boolean isPlayerPlaying = false;
	private boolean isAudioStreamLoading = false;
	private boolean isAudioStreamLoadingAnimationRunning = false;
	/**
	 * Controls whether the night-light button is enabled, separate from whether the camera reports
	 * the light as on.
	 */
	private boolean isNightLightEnabled = false;
	/**
	 * Set through setVisible; the night-light countdown runs only while this is true.
	 */
	private boolean isVisible = false;

	public BabycamWidgetControls(Context context) {
		super(context);
	}

	public BabycamWidgetControls(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The only constructor that builds the UI. mCameraInfo is assigned before setup() because
	 * setup() ends with update().
	 */
	public BabycamWidgetControls(Context context, CameraInfo cameraInfo) {
		super(context);
		this.mCameraInfo = cameraInfo;
		this.context = context;
		setup(context);
	}

	/**
	 * Does not redraw; call update() afterwards for the new data to show.
	 */
	public void setCameraInfo(CameraInfo cameraInfo) {
		this.mCameraInfo = cameraInfo;
	}

	public void setListener(BabycamControlsListener listener) {
		this.mListener = listener;
	}

	/**
	 * Inflates the layout into this view with attachToRoot true, binds each child and registers
	 * this object as the click handler. The overlay containers get listeners too, so a tap on an
	 * overlay outside its buttons closes it through onClick.
	 */
	private void setup(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.babycam_widget_controls, this, true);

		mButtonSpeaker = (ImageView) findViewById(R.id.bbc_button_speaker);
		mButtonSpeaker.setOnClickListener(this);

		mButtonNightLight = (ImageView) findViewById(R.id.bbc_button_nightlight);
		mButtonNightLight.setOnClickListener(this);

		// Gets no click listener; updateSoundPlayerTimer keeps it hidden.
		mTimerIndicator = (CircleProgressIndicator) findViewById(R.id.bbc_timer_indicator);

		mButtonMusic = (ImageView) findViewById(R.id.bbc_button_music);
		mButtonMusic.setOnClickListener(this);

		mButtonStatistic = (ImageView) findViewById(R.id.bbc_button_statistic);
		mButtonStatistic.setOnClickListener(this);

		mStaticticOverlay = findViewById(R.id.bbc_statistic_overlay);
		mStaticticOverlay.setOnClickListener(this);

		mStaticticOverlayBackground = findViewById(R.id.bbc_statistic_overlay_background);

		mButtonStatisticOverlay = (ImageView) findViewById(R.id.bbc_stat_overlay_button_statistic);
		mButtonStatisticOverlay.setOnClickListener(this);
		// The overlay copies of the statistic and night-light buttons are tinted white, while the
		// bar buttons are tinted by state in update().
		mButtonStatisticOverlay.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white));

		mButtonAirQuality = (ImageView) findViewById(R.id.bbc_stat_overlay_button_air_quality);
		mButtonAirQuality.setOnClickListener(this);
		mTextAirQuality = (ArloTextView) findViewById(R.id.bbc_stat_overlay_text_air_quality);

		mButtonHumidity = (ImageView) findViewById(R.id.bbc_stat_overlay_button_humidity);
		mButtonHumidity.setOnClickListener(this);
		mTextHumidity = (ArloTextView) findViewById(R.id.bbc_stat_overlay_text_humidity);

		mButtonTemperature = (ImageView) findViewById(R.id.bbc_stat_overlay_button_temperature);
		mButtonTemperature.setOnClickListener(this);
		mTextTemperature = (ArloTextView) findViewById(R.id.bbc_stat_overlay_text_temperature);

		// Night light controls.
		mNightLightOverlay = findViewById(R.id.bbc_nightlight_overlay);
		mNightLightOverlayBackground  = findViewById(R.id.bbc_nightlight_overlay_background);
		mNightLightOverlay.setOnClickListener(this);

		mButtonNightLightOverlay = (ImageView) findViewById(R.id.bbc_nightlight_overlay_button);
		mButtonNightLightOverlay.setColorFilter(ContextCompat.getColor(context, android.R.color.white));
		mButtonNightLightOverlay.setOnClickListener(this);

		mButtonNightLightOnOff = (ImageView) findViewById(R.id.bbc_nightlight_onoff_button);
		mButtonNightLightOnOff.setOnClickListener(this);

		mButtonNightLightModeEditor = (ImageView) findViewById(R.id.bbc_nightlight_mode_editor_button);
		mButtonNightLightModeEditor.setOnClickListener(this);

		mButtonNightLightTimer = (ImageView) findViewById(R.id.bbc_nightlight_timer_button);
		mButtonNightLightTimer.setOnClickListener(this);

		mTextNightLightTimer = (ArloTextView) findViewById(R.id.bbc_nightlight_timer_text);

		update();
	}

	/**
	 * Redraws every control from mCameraInfo and the cached flags, and restarts or stops the
	 * night-light countdown to match.
	 */
	public void update() {
		// The icon follows the camera's night-light on state. Whether the button can be tapped
		// comes from isNightLightEnabled further down.
		mButtonNightLight.setImageResource(mCameraInfo.getPropertiesData().isNightLightEnabled() ? R.drawable.ic_bbc_nightlight : R.drawable.ic_bbc_nightlight_disabled);
		mButtonNightLightOverlay.setImageResource(mCameraInfo.getPropertiesData().isNightLightEnabled() ? R.drawable.ic_bbc_nightlight : R.drawable.ic_bbc_nightlight_disabled);

		mButtonMusic.setEnabled(isPlayerEnabled);
		mButtonMusic.setColorFilter( isPlayerPlaying ? ContextCompat.getColor(getContext(), R.color.arlo_green) : ContextCompat.getColor(getContext(), R.color.bbc_control_disabled));
		// The sound timer indicator is always hidden here.
		updateSoundPlayerTimer();

		mButtonNightLight.setEnabled(isNightLightEnabled);
		mButtonNightLightOnOff.setColorFilter(ContextCompat.getColor(getContext(), mCameraInfo.getPropertiesData().isNightLightEnabled() ? R.color.arlo_green : R.color.bbc_control_disabled));
		boolean isNightLightTimerEnabled = mCameraInfo.getPropertiesData().isNightLightTimerEnabled();
		mButtonNightLightTimer.setColorFilter(ContextCompat.getColor(getContext(), isNightLightTimerEnabled? R.color.arlo_green : R.color.bbc_control_disabled));
		// Shows the remaining sleep time as hh:mm:ss. For example, 3,725,000 ms becomes 01:02:05.
		// The countdown started below then overwrites it every second.
		if ( isNightLightTimerEnabled ) {
			mTextNightLightTimer.setText(formatTimerTime(mCameraInfo.getPropertiesData().timeLeftBeforeNightLightSleep()));
		} else {
			mTextNightLightTimer.setText("");
		}
		updateNightLightCountDownTimer();

		// This code is to show that always listen is enabled local to device
		if (StreamUtils.getInstance().isAlwaysListening(mCameraInfo.getDeviceId())) {
			mButtonSpeaker.setImageResource(R.drawable.ic_devices_alwayslisten_on);
			mButtonSpeaker.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_green));
		} else {
			mButtonSpeaker.setImageResource(R.drawable.ic_devices_alwayslisten_off);
			mButtonSpeaker.setColorFilter(ContextCompat.getColor(getContext(), R.color.bbc_control_disabled));
		}

		// Sensor config
		if (mCameraInfo.getPropertiesData().getSensorsEnabled() && mCameraInfo.getPermissions().canSeeSensorTimeline()) {
			mButtonStatistic.setEnabled(true);

			HashMap<SensorConfig.SENSOR_TYPE, SensorConfig> mapSensorConfigs = mCameraInfo.getPropertiesData().getMapSensorConfigs();
			// Set if any recorded sensor is abnormal; it turns the statistic button orange instead
			// of green.
			boolean isAbnormal = false;
			SensorConfig temperature = mapSensorConfigs.get(SensorConfig.SENSOR_TYPE.temperature);
			// If the map has no temperature entry, the temperature button and text keep whatever
			// they showed before, whereas a missing humidity entry is greyed out below.
			if ( temperature != null ) {
				if ( temperature.recordingEnabled() ) {
					if (temperature.isAbnormal()) {
						mButtonTemperature.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_bbc_orange));
						isAbnormal = true;
					} else {
						mButtonTemperature.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_green));
					}
					String temperatureText;
					// The camera's unit setting picks both the string resource and which converted
					// value is shown.
					if (mCameraInfo.isCelsius()) {
					 	temperatureText = getContext().getString(R.string.sensor_label_temperature_value_celcius, temperature.getDisplayValue());
					} else {
						temperatureText = getContext().getString(R.string.sensor_label_temperature_value_fahrenheit, temperature.getDisplayValueFahrenheit());
					}
					mTextTemperature.setText(temperatureText);
				} else {
					mButtonTemperature.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
					mTextTemperature.setText("");
				}
			}
			SensorConfig humidity = mapSensorConfigs.get(SensorConfig.SENSOR_TYPE.humidity);
			if ( humidity != null ) {
				if ( humidity.recordingEnabled() ) {
					if (humidity.isAbnormal()) {
						mButtonHumidity.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_bbc_orange));
						isAbnormal = true;
					} else {
						mButtonHumidity.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_green));
					}
					mTextHumidity.setText(getContext().getString(R.string.sensor_label_humidity_value, humidity.getDisplayValue()));
				} else {
					mButtonHumidity.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
					mTextHumidity.setText("");
				}
			} else {
				mButtonHumidity.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
				mTextHumidity.setText("");
			}
			SensorConfig airQuality = mapSensorConfigs.get(SensorConfig.SENSOR_TYPE.airQuality);
			// Air quality shows a state label, not a number. Abnormal starts from the sensor's own
			// check, and very abnormal can only become true through the device's alert settings.
			if ( airQuality != null ) {
				DeviceCapabilities caps = mCameraInfo.getDeviceCapabilities();
				boolean isAirQualityAbnormal = airQuality.isAbnormal();
				boolean isVeryAbnormal = false;

				// Prefer the device's own alert thresholds when it reports them.
				if (caps != null && caps.getAmbientSensor(SensorConfig.SENSOR_TYPE.airQuality) != null) {
					DeviceCapabilities.AmbientSensor.AlertSettings alertSettings = caps.getAmbientSensor(SensorConfig.SENSOR_TYPE.airQuality).getAlertSettings();
					if (alertSettings != null) {
						isAirQualityAbnormal = airQuality.isAirQualityAbnormal(alertSettings);
						isVeryAbnormal = airQuality.isAirQualityVeryAbnormal(alertSettings);
					}
				}

				// The flags computed above are ignored when recording is off; the sensor is then
				// just greyed out.
				if ( airQuality.recordingEnabled() ) {
					if (isAirQualityAbnormal || isVeryAbnormal) {
						mButtonAirQuality.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_bbc_orange));
						mTextAirQuality.setText(getContext().getString(isVeryAbnormal ? R.string.sensor_state_label_very_abnormal : R.string.sensor_state_label_abnormal));
						isAbnormal = true;
					} else {
						mButtonAirQuality.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_green));
						mTextAirQuality.setText(getContext().getString(R.string.sensor_state_label_normal));
					}
				} else {
					mButtonAirQuality.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
					mTextAirQuality.setText("");
				}
			}
			if ( isAbnormal ) {
				mButtonStatistic.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_bbc_orange));
			} else {
				mButtonStatistic.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_green));
			}
		} else {
			mButtonStatistic.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
			if (mCameraInfo.getPropertiesData().getMapSensorConfigs() == null){
				mButtonStatistic.setEnabled(false);
			} else {
				mButtonStatistic.setEnabled(true);
			}
			mButtonTemperature.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
			mTextTemperature.setText("");
			mButtonHumidity.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
			mTextHumidity.setText("");
			mButtonAirQuality.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_inactive));
			mTextAirQuality.setText("");
		}
	}

	/**
	 * Always hides the indicator, whatever the player state.
	 */
	private void updateSoundPlayerTimer() {
		mTimerIndicator.setVisibility(View.GONE);
	}

	/**
	 * Dispatches on the id of the tapped view. Bar buttons open overlays or notify the listener.
	 * Taps on an overlay or its own copy of the bar button close it. Sensor buttons notify the
	 * listener and then close the statistics overlay.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bbc_button_speaker:
				if (mListener != null)
					mListener.onAudioStreamClicked(mCameraInfo);
				break;
			// Opening this overlay also starts the countdown, through setDisplayNightLightOverlay.
			case R.id.bbc_button_nightlight:
				setDisplayNightLightOverlay(true);
				break;
			case R.id.bbc_button_statistic:
				// The overlay opens even without a listener; the listener is notified afterwards.
				setDisplayStatisticOverlay(true);
				if (mListener != null) {
					mListener.onAirSensorTimeLineButtonClicked(mCameraInfo);
				}
				break;
			// Tapping the dimmed overlay or its copy of the statistic button closes the overlay.
			case R.id.bbc_statistic_overlay:
			case R.id.bbc_stat_overlay_button_statistic:
				setDisplayStatisticOverlay(false);
				break;
			case R.id.bbc_nightlight_overlay:
			case R.id.bbc_nightlight_overlay_button:
				setDisplayNightLightOverlay(false);
				break;
			case R.id.bbc_button_music:
				if (mListener != null)
					mListener.onMusicButtonClicked(mCameraInfo);
				break;
			// The listener is called before the overlay begins to close, with the same CameraInfo
			// the widget holds.
			case R.id.bbc_stat_overlay_button_air_quality:
				if (mListener != null)
					mListener.onAirQualityButtonClicked(mCameraInfo);
				setDisplayStatisticOverlay(false);
				break;
			case R.id.bbc_stat_overlay_button_humidity:
				if (mListener != null)
					mListener.onHumidityButtonClicked(mCameraInfo);
				setDisplayStatisticOverlay(false);
				break;
			case R.id.bbc_stat_overlay_button_temperature:
				if (mListener != null)
					mListener.onTemperatureButtonClicked(mCameraInfo);
				setDisplayStatisticOverlay(false);
				break;

			// The three night-light actions only notify the listener and leave the overlay open.
			case R.id.bbc_nightlight_onoff_button:
				if ( mListener != null ) {
					mListener.onNightLightOnOffClicked(mCameraInfo);
				}
				break;
			case R.id.bbc_nightlight_mode_editor_button:
				if ( mListener != null ) {
					mListener.onNightLightEditorClicked(mCameraInfo);
				}
				break;
			case R.id.bbc_nightlight_timer_button:
				if ( mListener != null ) {
					mListener.onNightLightTimerClicked(mCameraInfo);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Stores the flag, then posts the change so the view is touched on the UI thread. The runnable
	 * reads the field when it runs, so if several calls queue up, each applies the latest value.
	 */
	public void setPlayerEnabled(boolean isEnabled) {
		this.isPlayerEnabled = isEnabled;
		post(new Runnable() {
			@Override
			public void run() {
				mButtonMusic.setEnabled(isPlayerEnabled);
			}
		});
	}

	/**
	 * Unlike setPlayerEnabled, the runnable captures the parameter, so each posted task applies
	 * the value it was given, in call order.
	 */
	public void setPlayerPlaying(final boolean isPlaying) {
		this.isPlayerPlaying = isPlaying;
		post(new Runnable() {
			@Override
			public void run() {
				mButtonMusic.setColorFilter( isPlaying ? ContextCompat.getColor(getContext(), R.color.arlo_green) : ContextCompat.getColor(getContext(), R.color.bbc_control_disabled));
			}
		});
	}

	/**
	 * Same pattern as setPlayerEnabled: the posted runnable reads the field when it runs.
	 */
	public void setNightLightEnabled(boolean isEnabled) {
		this.isNightLightEnabled = isEnabled;
		post(new Runnable() {
			@Override
			public void run() {
				mButtonNightLight.setEnabled(isNightLightEnabled);
			}
		});
	}

	/**
	 * Shows or hides the sensor overlay. On show, the three sensor buttons grow from zero and the
	 * texts and background fade in. On hide, they shrink and fade out. Only the background
	 * animation carries a listener, and its end callback sets the final values and, on hide, the
	 * visibility.
	 */
	private void setDisplayStatisticOverlay(boolean visible) {
		if (visible){
			isStatisticOverlayVisible = true;

			// Reset all views before animation.
			mButtonAirQuality.setScaleX(0.0f);
			mButtonAirQuality.setScaleY(0.0f);
			mButtonHumidity.setScaleX(0.0f);
			mButtonHumidity.setScaleY(0.0f);
			mButtonTemperature.setScaleX(0.0f);
			mButtonTemperature.setScaleY(0.0f);
			mTextAirQuality.setAlpha(0.0f);
			mTextHumidity.setAlpha(0.0f);
			mTextTemperature.setAlpha(0.0f);
			mStaticticOverlayBackground.setAlpha(0f);

			// The views become visible before the animations start, so the growth is seen from the
			// first frame.
			mStaticticOverlay.setVisibility(VISIBLE);
			mStaticticOverlayBackground.setVisibility(VISIBLE);

			// Run show animations.
			mButtonAirQuality.animate()
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonHumidity.animate()
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonTemperature.animate()
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);

			mTextAirQuality.animate()
			.alpha(1f)
			.setDuration(ANIMATION_DURATION);
			mTextHumidity.animate()
			.alpha(1f)
			.setDuration(ANIMATION_DURATION);
			mTextTemperature.animate()
			.alpha(1f)
			.setDuration(ANIMATION_DURATION);

			// ViewPropertyAnimator.setListener replaces any earlier listener on this view, so the
			// hide callback set below cannot fire at the end of a show.
			mStaticticOverlayBackground.animate()
			.alpha(1f)
			.setDuration(ANIMATION_DURATION)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Reset all views.
					mButtonAirQuality.setScaleX(1.0f);
					mButtonAirQuality.setScaleY(1.0f);
					mButtonHumidity.setScaleX(1.0f);
					mButtonHumidity.setScaleY(1.0f);
					mButtonTemperature.setScaleX(1.0f);
					mButtonTemperature.setScaleY(1.0f);
					mTextAirQuality.setAlpha(1f);
					mTextHumidity.setAlpha(1f);
					mTextTemperature.setAlpha(1f);
					mStaticticOverlayBackground.setAlpha(1f);
				}
			});

		} else {
			// Cleared immediately, so isHidingAllowed already returns true during the 200 ms
			// fade-out.
			isStatisticOverlayVisible = false;

			// Run hide animations.
			mButtonAirQuality.animate()
			.scaleX(0.0f)
			.scaleY(0.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonHumidity.animate()
			.scaleX(0.0f)
			.scaleY(0.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonTemperature.animate()
			.scaleX(0.0f)
			.scaleY(0.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);

			mTextAirQuality.animate()
			.alpha(0.0f)
			.setDuration(ANIMATION_DURATION);
			mTextHumidity.animate()
			.alpha(0.0f)
			.setDuration(ANIMATION_DURATION);
			mTextTemperature.animate()
			.alpha(0.0f)
			.setDuration(ANIMATION_DURATION);

			mStaticticOverlayBackground.animate()
			.alpha(0f)
			.setDuration(ANIMATION_DURATION)
			.setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// Reset all views.
					mButtonAirQuality.setScaleX(0.0f);
					mButtonAirQuality.setScaleY(0.0f);
					mButtonHumidity.setScaleX(0.0f);
					mButtonHumidity.setScaleY(0.0f);
					mButtonTemperature.setScaleX(0.0f);
					mButtonTemperature.setScaleY(0.0f);
					mTextAirQuality.setAlpha(0.0f);
					mTextHumidity.setAlpha(0.0f);
					mTextTemperature.setAlpha(0.0f);
					mStaticticOverlayBackground.setAlpha(0.0f);

					// INVISIBLE rather than GONE keeps the overlay's layout space; it stays hidden
					// until the next show sets it VISIBLE.
					mStaticticOverlayBackground.setVisibility(INVISIBLE);
					mStaticticOverlay.setVisibility(INVISIBLE);
				}
			});

		}
	}

	/**
	 * Works like setDisplayStatisticOverlay for the night-light overlay, then refreshes the
	 * countdown so it runs only while this overlay is open.
	 */
	private void setDisplayNightLightOverlay(boolean visible) {

		if (visible) {

			isNightLightOverlayVisible = true;

			// Reset all views before animation.
			mNightLightOverlayBackground.setAlpha(0f);
			mButtonNightLightModeEditor.setScaleX(0.0f);
			mButtonNightLightModeEditor.setScaleY(0.0f);
			mButtonNightLightOnOff.setScaleX(0.0f);
			mButtonNightLightOnOff.setScaleY(0.0f);
			mButtonNightLightTimer.setScaleX(0.0f);
			mButtonNightLightTimer.setScaleY(0.0f);
			mTextNightLightTimer.setAlpha(0.0f);

			mNightLightOverlayBackground.setVisibility(VISIBLE);
			mNightLightOverlay.setVisibility(VISIBLE);

			// Run show animations.
			mButtonNightLightModeEditor.animate()
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonNightLightOnOff.animate()
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonNightLightTimer.animate()
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);

			mTextNightLightTimer.animate()
			.alpha(1f)
			.setDuration(ANIMATION_DURATION);

			mNightLightOverlayBackground.animate()
			.alpha(1.0f)
			.setDuration(ANIMATION_DURATION)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Reset all views.
					mButtonNightLightModeEditor.setScaleX(1.0f);
					mButtonNightLightModeEditor.setScaleY(1.0f);
					mButtonNightLightOnOff.setScaleX(1.0f);
					mButtonNightLightOnOff.setScaleY(1.0f);
					mButtonNightLightTimer.setScaleX(1.0f);
					mButtonNightLightTimer.setScaleY(1.0f);

					mTextNightLightTimer.setAlpha(1f);
					mNightLightOverlayBackground.setAlpha(1f);
				}
			});

		} else {

			// Must be cleared before the updateNightLightCountDownTimer call below so that closing
			// the overlay cancels the countdown.
			isNightLightOverlayVisible = false;

			// Run hide animations.
			mButtonNightLightModeEditor.animate()
			.scaleX(0.0f)
			.scaleY(0.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonNightLightOnOff.animate()
			.scaleX(0.0f)
			.scaleY(0.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);
			mButtonNightLightTimer.animate()
			.scaleX(0.0f)
			.scaleY(0.0f)
			.setInterpolator(new DecelerateInterpolator())
			.setDuration(ANIMATION_DURATION);

			mTextNightLightTimer.animate()
			.alpha(0.0f)
			.setDuration(ANIMATION_DURATION);


			mNightLightOverlayBackground.animate()
			.alpha(0f)
			.setDuration(ANIMATION_DURATION)
			.setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// Reset all views.
					mButtonNightLightModeEditor.setScaleX(0.0f);
					mButtonNightLightModeEditor.setScaleY(0.0f);
					mButtonNightLightOnOff.setScaleX(0.0f);
					mButtonNightLightOnOff.setScaleY(0.0f);
					mButtonNightLightTimer.setScaleX(0.0f);
					mButtonNightLightTimer.setScaleY(0.0f);

					mTextNightLightTimer.setAlpha(0.0f);
					mNightLightOverlayBackground.setAlpha(0.0f);

					mNightLightOverlayBackground.setVisibility(INVISIBLE);
					mNightLightOverlay.setVisibility(INVISIBLE);
				}
			});
		}

		updateNightLightCountDownTimer();
	}

	/**
	 * The posted runnable captures the parameter, so each call applies its own value in order.
	 */
	public void setNightLightOnOffClickable(final boolean isEnabled) {
		post(new Runnable() {
			@Override
			public void run() {
				mButtonNightLightOnOff.setEnabled(isEnabled);
			}
		});
	}

	/**
	 * Splits milliseconds into whole hours, then minutes and seconds of what remains, dropping any
	 * fraction of a second. For example, 3,725,999 ms gives 1 h, 2 min and 5 s, shown as
	 * "01:02:05". %02d is a minimum width, so 100 hours or more print more digits.
	 */
	private String formatTimerTime(long time) {
		int hours = (int) TimeUnit.MILLISECONDS.toHours(time);
		int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.HOURS.toMillis(hours));
		int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(time - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Always cancels the current timer first, so two timers never write the text at once. A new
	 * one starts only if the widget is visible, the night-light overlay is open and the camera
	 * reports the timer enabled.
	 */
	private void updateNightLightCountDownTimer() {
		if (mNightLightCountDownTimer != null) {
			mNightLightCountDownTimer.cancel();
			mNightLightCountDownTimer = null;
		}

		// Returning after the cancel is what stops the ticking when the overlay closes or
		// setVisible(false) is called.
		if (!isVisible || !isNightLightOverlayVisible || !mCameraInfo.getPropertiesData().isNightLightTimerEnabled()) return;

		// The timer runs for the time left at this moment and ticks once a second. Each tick
		// rewrites the text with formatTimerTime.
		mNightLightCountDownTimer = new CountDownTimer(mCameraInfo.getPropertiesData().timeLeftBeforeNightLightSleep(), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				final String timeFormated = formatTimerTime(millisUntilFinished);
				mTextNightLightTimer.setText(timeFormated);
			}

			@Override
			public void onFinish() {
				// On finish, the sleep time is set to zero and update() is called through post.
				// update() then redraws and calls back here, where a new timer starts only if the
				// timer is still reported enabled.
				post(new Runnable() {
					@Override
					public void run() {
						mCameraInfo.getPropertiesData().setNightLightSleepTime(0L);
						update();
					}
				});
			}
		};
		mNightLightCountDownTimer.start();
	}


	/**
	 * Only stores the flag; nothing is redrawn.
	 */
	public void setAudioStreamLoading(boolean isAudioStreamLoading) {
		this.isAudioStreamLoading = isAudioStreamLoading;
	}

	/**
	 * Returns false while either overlay is marked visible, including during its show animation.
	 */
	public boolean isHidingAllowed() {
		if ( isStatisticOverlayVisible || isNightLightOverlayVisible ) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * These getters return the button views themselves, so callers can read or change them
	 * directly.
	 */
	public View getImageSpeaker() {
		return mButtonSpeaker;
	}

	public View getImageNightLight() {
		return mButtonNightLight;
	}

	public View getImagePlayer() {
		return mButtonMusic;
	}

	public View getImageSensors() {
		return mButtonStatistic;
	}

	public View getImageSensorsOverlay() {
		return mButtonStatisticOverlay;
	}

	/**
	 * Also triggers a full update(), which starts or cancels the night-light countdown to match
	 * the new visibility.
	 */
	public void setVisible(boolean b) {
		isVisible = b;
		update();
	}
}
