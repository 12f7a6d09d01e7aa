/*
 * Lets the user edit a camera's night light from a screen of controls: a circular picker in color
 * or temperature mode, a palette of preset and recently sent values, a brightness seek bar, a
 * breathing-mode button and a color/temperature switch. onCreate looks up the camera by the id
 * string in the intent, then fills every control from the camera's properties data, falling back
 * to capability defaults. Each user action sends one setNightLight request through the HttpApi
 * singleton and disables the affected controls until the asynchronous callback. The callback hops
 * back with runOnUiThread to re-enable them and, on success, re-read the values from the
 * properties data. The breathing state (breath mode and night light both enabled) drives the
 * breathing button background and the five dim overlays, while the mode switch highlight follows
 * the picker's own mode.
 */
package com.torvilor.android.babycam;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

/**
 * NightLightModeEditorActivity activity for editing night light mode - color or temperature
 */
public class NightLightModeEditorActivity extends RequestPermissionsCompatActivity
        implements View.OnClickListener,
        OnColorPaletteColorClickListener {
    /**
     * Used as the log tag when a night light request fails.
     */
    private final static String TAG = NightLightModeEditorActivity.class.getSimpleName();
    /**
     * Camera being edited, found by the id passed in the intent; its properties data supplies the
     * starting values and is read again after every successful request.
     */
    private CameraInfo mCameraInfo;
    /**
     * May be null; every read goes through a null check of the whole chain and otherwise keeps a
     * hard default or leaves the control unchanged.
     */
    private DeviceCapabilities mCapabilities;
    private ColorPickerCircle mColorPicker;
    private ColorPalette mColorPalette;
    private SeekBar mBrightnessSeekbar;
    private View mBreathingModeButton;
    /**
     * The five dim overlays are always shown or hidden together by updateDimBackground while
     * breathing is active.
     */
    private View mDimColorPicker;
    private View mDimSwitch;
    private View mDimBrightness;
    private View mDimRecent;
    private View mDimBreathing;
    /**
     * Clicking this toggles the picker between color and temperature; the two buttons below only
     * show which side is highlighted.
     */
    private View mModeSwitch;
    private View mModeColorButton;
    private View mModeTemperatureButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this extra there is no camera to edit, so the activity closes before inflating
        // its layout; the return keeps the rest of onCreate from running.
        if(getIntent().hasExtra("com.torvilor.android.CAMERA_INFO") == false) {
            finish();
            return;
        }
        // The result is dereferenced on the next line, so this lookup must yield a camera for the
        // id in the intent.
        mCameraInfo = DeviceUtils.getInstance().getCamera(
                getIntent().getStringExtra("com.torvilor.android.CAMERA_INFO"));
        mCapabilities = mCameraInfo.getDeviceCapabilities();

        setContentView(R.layout.night_light_mode_editor_activity);
        findViewById(R.id.mode_editor_button_close).setOnClickListener(this);

        //color picker
        mColorPicker = findViewById(R.id.mode_editor_color_picker);
        mColorPicker.setActionListener(mColorPickerListener);
        // Any stored mode other than temperature, such as rgb or rainbow, opens the picker in
        // color mode.
        if(mCameraInfo.getPropertiesData().getNightLightMode() == CameraInfo.NIGHTLIGHT_MODE.temperature) {
            mColorPicker.setMode(ColorPickerCircle.MODE.temperature);
        } else {
            mColorPicker.setMode(ColorPickerCircle.MODE.color);
        }


        int temperature = mCameraInfo.getPropertiesData().getNightLightTemperature();
        // A stored value of -1 is treated as unset: the capability default is used if present,
        // otherwise 2500, e.g. -1 with no default in capabilities gives 2500.
        if(temperature == -1) {
            //read default temperature from capabilities if available
            if(mCapabilities != null && mCapabilities.getNightLight() != null &&
                    mCapabilities.getNightLight().getDefaultTemperature() != null) {
                temperature = mCapabilities.getNightLight().getDefaultTemperature();
            }
            else {
                temperature = 2500;
            }
        }
        mColorPicker.setTemperature(temperature);
        // setTemperatureValues is called only when capabilities list the values; otherwise the
        // picker is left as it is.
        if(mCapabilities != null && mCapabilities.getNightLight() != null &&
                mCapabilities.getNightLight().getTemperatureValues() != null) {
            mColorPicker.setTemperatureValues(mCapabilities.getNightLight().getTemperatureValues());
        }

        int color = mCameraInfo.getPropertiesData().getNightLightColor();

        // Same fallback as for temperature: -1 takes the capability default color, or Color.RED
        // when none is given.
        if(color == -1) {
            //read default color from capabilities if available
            if(mCapabilities != null && mCapabilities.getNightLight() != null &&
                    mCapabilities.getNightLight().getDefaultColor() != null) {
                color = mCapabilities.getNightLight().getDefaultColor();
            }
            else {
                color = Color.RED;
            }
        }
        mColorPicker.setColor(color);


        // color palette
        mColorPalette = findViewById(R.id.mode_editor_color_palette);

        // The preset colors come from capabilities only; without them setColors is not called.
        if(mCapabilities != null && mCapabilities.getNightLight() != null &&
                mCapabilities.getNightLight().getPaletteColors() != null) {
            mColorPalette.setColors(mCapabilities.getNightLight().getPaletteColors());
        }
        mColorPalette.setOnColorPaletteColorClickListener(this);

        //get current
        if(mCameraInfo.getPropertiesData().getNightLightMode() == CameraInfo.NIGHTLIGHT_MODE.temperature) {
            mColorPalette.addColor(new ColorPaletteColor(mCameraInfo.getPropertiesData().getNightLightTemperature(),
                    CameraInfo.NIGHTLIGHT_MODE.temperature));
        }
        else {
            mColorPalette.addColor(new ColorPaletteColor(mCameraInfo.getPropertiesData().getNightLightColor(),
                    CameraInfo.NIGHTLIGHT_MODE.rgb));
        }


        // brightness
        mBrightnessSeekbar = findViewById(R.id.moder_editor_brightness_seekbar);
        mBrightnessSeekbar.setOnSeekBarChangeListener(mBrightnessSeekBarListener);
        // Only the range's maximum is applied to the seek bar.
        if(mCapabilities != null && mCapabilities.getNightLight() != null &&
                mCapabilities.getNightLight().getBrightnessRange() != null) {
            mBrightnessSeekbar.setMax(mCapabilities.getNightLight().getBrightnessRange().getMax());
        }
        // Set after setMax because SeekBar clamps progress to the current max, so a stored
        // brightness above the default max of 100 would otherwise be cut down.
        mBrightnessSeekbar.setProgress(mCameraInfo.getPropertiesData().getNightLightBrightness());


        // breathing mode button
        mBreathingModeButton = findViewById(R.id.mode_editor_button_breathing_mode);
        mBreathingModeButton.setOnClickListener(this);

        // breath active if breath enabled and nightlight enabled
        mBreathingModeButton.setBackgroundResource(
                mCameraInfo.getPropertiesData().isBreathModeEnabled() && mCameraInfo.getPropertiesData().isNightLightEnabled() ?
                        R.drawable.button_nightlight_transparent_active_selector :
                        R.drawable.button_nightlight_transparent_selector);

        mDimColorPicker = findViewById(R.id.mode_editor_dim_color_picker);
        mDimSwitch = findViewById(R.id.mode_editor_dim_switch);
        mDimBrightness = findViewById(R.id.mode_editor_dim_brightness);
        mDimRecent = findViewById(R.id.mode_editor_dim_recent);
        mDimBreathing = findViewById(R.id.mode_editor_dim_breathing);
        // Needs all five dim views found first, since it sets their visibility.
        updateDimBackground();


        // mode switch
        mModeSwitch = findViewById(R.id.mode_editor_mode_switch);
        mModeSwitch.setOnClickListener(this);

        mModeColorButton = findViewById(R.id.mode_editor_mode_color_button);
        mModeTemperatureButton = findViewById(R.id.mode_editor_mode_temperature_button);
        // Called once the picker mode is set and both buttons are found, because it reads the
        // former and styles the latter.
        updateModeSwitch();
    }

    @Override
    public void onClick(View v) {
        // Ids other than these three are ignored.
        switch(v.getId()) {
            case R.id.mode_editor_button_close:
                finish();
                break;
            case R.id.mode_editor_button_breathing_mode:
                onBreathingModeClicked();
                break;
            case R.id.mode_editor_mode_switch:
                onModeSwitchClicked();
                break;
        }
    }

    /**
     * Toggles breathing: when not active it starts rainbow mode; when active it switches to the
     * first palette entry, or turns the night light off if the palette has none.
     */
    private void onBreathingModeClicked() {
        // if breath or nightlight not enabled -> make it fully active and set breath mode
        boolean enable = !(mCameraInfo.getPropertiesData().isBreathModeEnabled() && mCameraInfo.getPropertiesData().isNightLightEnabled());

        // Disabled until the request's callback runs; both success and failure paths re-enable it,
        // so a second tap cannot send a second request meanwhile.
        mBreathingModeButton.setEnabled(false);

        if(enable) {
            // The local properties and button background are changed before the request, so the
            // screen shows rainbow mode at once.
            mCameraInfo.getPropertiesData().setNightLightMode(CameraInfo.NIGHTLIGHT_MODE.rainbow);
            mCameraInfo.getPropertiesData().setNightLightEnabled(true);
            mCameraInfo.getPropertiesData().setNightLightEnabled(true);
            mBreathingModeButton.setBackgroundResource(R.drawable.button_nightlight_transparent_active_selector);
            // Requests the light on, in rainbow mode with parameter 0.
            HttpApi.getInstance().setNightLight(mCameraInfo, true, CameraInfo.NIGHTLIGHT_MODE.rainbow, 0, -1,
                    -1, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int responseCode, String errorMessage) {
                            if(success) {
                                NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // breath active if breath enabled and nightlight enabled
                                        mBreathingModeButton.setBackgroundResource(
                                                mCameraInfo.getPropertiesData().isBreathModeEnabled() && mCameraInfo.getPropertiesData().isNightLightEnabled() ?
                                                        R.drawable.button_nightlight_transparent_active_selector :
                                                        R.drawable.button_nightlight_transparent_selector);
                                        mBreathingModeButton.setEnabled(true);
                                        updateDimBackground();
                                    }
                                });
                            }
                            else {
                                // On failure only the button is re-enabled; the background and
                                // local properties set before the request stay as they are.
                                Log.e(TAG, "failed enabling breath mode: " + errorMessage);
                                NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBreathingModeButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    });
        }
        else {
            //disable breath mode - start nightlight with first palette color
            ColorPaletteColor firstColor = mColorPalette.getColor(0);
            if(firstColor != null) {
                // Locks picker, palette and mode switch while the request runs; both callback
                // paths unlock them.
                setControlsActive(false);
                HttpApi.getInstance().setNightLight(mCameraInfo, true, firstColor.getMode(), firstColor.getParameter(), -1, -1, new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int responseCode, String errorMessage) {
                        if (success) {
                            NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Here only rgb maps to color mode and every other mode maps
                                    // to temperature, unlike onCreate, where only temperature maps
                                    // to temperature.
                                    mColorPicker.setMode(
                                            mCameraInfo.getPropertiesData().getNightLightMode() == CameraInfo.NIGHTLIGHT_MODE.rgb ?
                                                    ColorPickerCircle.MODE.color : ColorPickerCircle.MODE.temperature);
                                    // Both color and temperature are refreshed so that a later
                                    // mode switch starts from the stored value of either side.
                                    mColorPicker.setColor(mCameraInfo.getPropertiesData().getNightLightColor());
                                    mColorPicker.setTemperature(mCameraInfo.getPropertiesData().getNightLightTemperature());
                                    mBreathingModeButton.setEnabled(true);
                                    updateDimBackground();
                                    // Must follow the setMode above, since the highlight is taken
                                    // from the picker's mode.
                                    updateModeSwitch();
                                    setControlsActive(true);
                                }
                            });
                        } else {
                            Log.e(TAG, "failed changing nightLight: " + errorMessage);
                            NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBreathingModeButton.setEnabled(true);
                                    setControlsActive(true);
                                }
                            });
                        }
                    }
                });
            }
            else {
                //disable night light
                mCameraInfo.getPropertiesData().setNightLightEnabled(false);
                mBreathingModeButton.setBackgroundResource(R.drawable.button_nightlight_transparent_selector);
                // Turns the light off; no mode is given, so null is passed.
                HttpApi.getInstance().setNightLight(mCameraInfo, false, null, 0, -1,
                        -1, new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int responseCode, String errorMessage) {
                                if(success) {
                                    NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // breath active if breath enabled and nightlight enabled
                                            mBreathingModeButton.setBackgroundResource(
                                                    mCameraInfo.getPropertiesData().isBreathModeEnabled() && mCameraInfo.getPropertiesData().isNightLightEnabled() ?
                                                            R.drawable.button_nightlight_transparent_active_selector :
                                                            R.drawable.button_nightlight_transparent_selector);
                                            mBreathingModeButton.setEnabled(true);
                                            updateDimBackground();
                                        }
                                    });
                                }
                                else {
                                    Log.e(TAG, "failed disabling breath mode: " + errorMessage);
                                    NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBreathingModeButton.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        });
            }
        }

        // Runs right after the request is started, not after it completes, so it reflects the
        // local flags at that moment: after the rainbow path the overlays show only if breath mode
        // was already flagged, and after the off path they hide.
        updateDimBackground();
    }


    /**
     * Uses GONE rather than INVISIBLE, so the hidden overlays also take no layout space.
     */
    private void updateDimBackground() {
        // back color picker, switch, brightness, recent and breathing button in "active" state - black
        // if breath and nightlight enabled
        int background = mCameraInfo.getPropertiesData().isBreathModeEnabled() && mCameraInfo.getPropertiesData().isNightLightEnabled() ?
                View.VISIBLE : View.GONE;

        mDimColorPicker.setVisibility(background);
        mDimSwitch.setVisibility(background);
        mDimBrightness.setVisibility(background);
        mDimRecent.setVisibility(background);
        mDimBreathing.setVisibility(background);
    }

    /**
     * Reads the picker's mode, not the camera's, so it has to be called after every setMode for
     * the highlight to match.
     */
    private void updateModeSwitch() {
        if(mColorPicker.getMode() == ColorPickerCircle.MODE.temperature) {
            mModeColorButton.setBackgroundResource(android.R.color.transparent);
            mModeTemperatureButton.setBackgroundResource(R.drawable.button_nightlight_transparent_active_selector);
        }
        else {
            mModeTemperatureButton.setBackgroundResource(android.R.color.transparent);
            mModeColorButton.setBackgroundResource(R.drawable.button_nightlight_transparent_active_selector);
        }
    }

    /**
     * Flips the picker mode locally first and sends its current value for the new mode; the
     * highlight is updated at the end without waiting for the reply.
     */
    private void onModeSwitchClicked() {
        if(mColorPicker.getMode() == ColorPickerCircle.MODE.color) {
            // change mode to temperature - make it active
            mColorPicker.setMode(ColorPickerCircle.MODE.temperature);
            // The picker's held temperature is sent as is, e.g. the value shown before the user
            // last switched to color.
            final int temperature = mColorPicker.getTemperature();
            setControlsActive(false);
            HttpApi.getInstance().setNightLight(mCameraInfo, true, CameraInfo.NIGHTLIGHT_MODE.temperature, temperature, -1, -1, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(final boolean success, int responseCode, String errorMessage) {
                    if(success) {
                        NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the picker takes the temperature from the properties
                                // data, so it shows what is stored there after the request.
                                mColorPicker.setTemperature(mCameraInfo.getPropertiesData().getNightLightTemperature());
                                setControlsActive(true);
                            }
                        });
                    } else {
                        // On failure the picker stays in temperature mode and only the controls
                        // are unlocked.
                        Log.e(TAG,"failed changing nightLight: " + errorMessage);
                        NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setControlsActive(true);
                            }
                        });
                    }
                }
            });
        }
        else{
            // change mode to color - make it active
            mColorPicker.setMode(ColorPickerCircle.MODE.color);
            // Same as the temperature branch, using the picker's held color with rgb mode.
            final int color = mColorPicker.getColor();
            setControlsActive(false);
            HttpApi.getInstance().setNightLight(mCameraInfo, true, CameraInfo.NIGHTLIGHT_MODE.rgb, color, -1, -1, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(final boolean success, int responseCode, String errorMessage) {
                    if(success) {
                        NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the color is re-read from the properties data.
                                mColorPicker.setColor(mCameraInfo.getPropertiesData().getNightLightColor());
                                setControlsActive(true);
                            }
                        });
                    } else {
                        NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setControlsActive(true);
                            }
                        });
                    }
                }
            });
        }
        // Runs synchronously after the request is started, so the highlight follows the new picker
        // mode even if the request later fails.
        updateModeSwitch();
    }

    /**
     * Only onStopTouch acts, so dragging sends nothing and one request goes out per finished
     * touch.
     */
    private OnColorPickerCircleActionListener mColorPickerListener = new OnColorPickerCircleActionListener() {
        @Override
        public void onStartTouch(ColorPickerCircle colorPickerCircle) {

        }

        @Override
        public void onStopTouch(ColorPickerCircle colorPickerCircle) {
            // The branch follows the picker's current mode, so the same gesture sends either an
            // rgb color or a temperature.
            switch(colorPickerCircle.getMode()) {
                case color:
                    // Captured as final so the callback can add exactly the sent value to the
                    // palette.
                    final int color = colorPickerCircle.getColor();
                    setControlsActive(false);
                    HttpApi.getInstance().setNightLight(mCameraInfo, true, CameraInfo.NIGHTLIGHT_MODE.rgb, color, -1, -1, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int responseCode, String errorMessage) {
                            if(success) {
                                NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mColorPicker.setColor(mCameraInfo.getPropertiesData().getNightLightColor());
                                        // The sent value is added to the palette only after
                                        // success, so failed attempts never appear among the
                                        // recent entries.
                                        mColorPalette.addColor(new ColorPaletteColor(color, CameraInfo.NIGHTLIGHT_MODE.rgb));
                                        setControlsActive(true);
                                    }
                                });
                            } else {
                                Log.e(TAG, "failed changing nightLight: " + errorMessage);
                                NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setControlsActive(true);
                                    }
                                });
                            }
                        }
                    });
                    break;
                case temperature:
                    // Captured for the same reason as the color: the palette entry added on
                    // success uses the value that was sent.
                    final int temperature = colorPickerCircle.getTemperature();
                    setControlsActive(false);
                    HttpApi.getInstance().setNightLight(mCameraInfo, true, CameraInfo.NIGHTLIGHT_MODE.temperature, temperature, -1, -1, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int responseCode, String errorMessage) {
                            if(success) {
                                NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mColorPicker.setTemperature(mCameraInfo.getPropertiesData().getNightLightTemperature());
                                        // Added with temperature mode, so clicking this entry
                                        // later restores temperature rather than a color.
                                        mColorPalette.addColor(new ColorPaletteColor(temperature, CameraInfo.NIGHTLIGHT_MODE.temperature));
                                        setControlsActive(true);
                                    }
                                });
                            } else {
                                Log.e(TAG, "failed changing nightLight: " + errorMessage);
                                NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setControlsActive(true);
                                    }
                                });
                            }
                        }
                    });
                    break;
            }
        }

        @Override
        public void onColorPickerValueChanged(ColorPickerCircle colorPickerCircle, int color) {

        }
    };

    /**
     * Only onStopTrackingTouch sends a request, one per finished drag; the other two callbacks do
     * nothing.
     */
    private SeekBar.OnSeekBarChangeListener mBrightnessSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // Read at release, so the last position of the drag is what is sent.
            final int progress = seekBar.getProgress();
            // Only the seek bar is locked here; the other controls stay usable during the
            // brightness request.
            mBrightnessSeekbar.setEnabled(false);
            // No mode is given; the progress goes in the last argument, where every other request
            // in this class passes -1.
            HttpApi.getInstance().setNightLight(mCameraInfo, true, null, -1, -1, progress, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int responseCode, String errorMessage) {
                    if(success) {
                        NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Snaps the bar to the stored brightness after success; on failure
                                // it keeps the position the user released at.
                                mBrightnessSeekbar.setProgress(mCameraInfo.getPropertiesData().getNightLightBrightness());
                                mBrightnessSeekbar.setEnabled(true);
                            }
                        });
                    } else {
                        Log.e(TAG, "failed changing nightLight brightness: " + errorMessage);
                        NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBrightnessSeekbar.setEnabled(true);
                            }
                        });
                    }
                }
            });
        }
    };


    /**
     * Re-sends the clicked entry's saved mode and parameter, e.g. a temperature entry sends
     * temperature mode with its value.
     */
    @Override
    public void onColorPaletteColorClick(ColorPaletteColor colorPaletteColor) {
       setControlsActive(false);
       int parameterToSet = colorPaletteColor.getParameter();
       CameraInfo.NIGHTLIGHT_MODE modeToSet = colorPaletteColor.getMode();

       //send to camera

       HttpApi.getInstance().setNightLight(
               mCameraInfo,
               true,
               modeToSet,
               parameterToSet,
               -1,
               -1,
               new IAsyncResponseProcessor() {
                   @Override
                   public void onHttpFinished(boolean success, int responseCode, String errorMessage) {
                       if(success) {
                           NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // Same refresh as the breathing path: only rgb maps to color
                                   // mode, and both stored values are loaded; the breathing button
                                   // and dim overlays are not touched.
                                   mColorPicker.setMode(
                                           mCameraInfo.getPropertiesData().getNightLightMode() == CameraInfo.NIGHTLIGHT_MODE.rgb ?
                                                   ColorPickerCircle.MODE.color : ColorPickerCircle.MODE.temperature);
                                   mColorPicker.setColor(mCameraInfo.getPropertiesData().getNightLightColor());
                                   mColorPicker.setTemperature(mCameraInfo.getPropertiesData().getNightLightTemperature());
                                   updateModeSwitch();
                                   setControlsActive(true);
                               }
                           });
                       } else {
                           Log.e(TAG, "failed changing nightLight: " + errorMessage);
                           NightLightModeEditorActivity.this.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   setControlsActive(true);
                               }
                           });
                       }
                   }
               });
    }

    /**
     * Locks or unlocks the mode switch, picker and palette together; the brightness bar and
     * breathing button are enabled separately by their own handlers.
     */
    private void setControlsActive(boolean active) {
        mModeSwitch.setEnabled(active);
        mColorPicker.setActive(active);
        mColorPalette.setActive(active);
    }
}
