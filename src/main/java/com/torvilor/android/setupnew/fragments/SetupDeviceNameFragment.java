/*
 * Lets the user type a name and, on Continue, applies it in a way chosen by the page type and the
 * flow type. Continue is enabled only while the trimmed text is not empty and the field reports
 * valid input. On a camera-naming page in a camera flow with a selected camera, an unclaimed
 * camera is first added to its base station. The device list is then refreshed, the name is stored
 * on the local camera objects and the camera is renamed on the server; a claimed camera skips the
 * add step. Other pages hand the name to the discovery flow or save it as a custom space, and a
 * wait dialog is shown around the network work.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.setupnew.flow.DeviceDiscoverySetupFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupDeviceNameFragment extends SetupSimpleFragment implements View.OnClickListener {
    /**
     * The name field. Its isInputValid result, together with the trimmed-text check, decides
     * whether Continue is enabled.
     */
    EditTextHintMaterial etDeviceName;
    /**
     * Looked up at the end of onCreateView, and only for a camera flow. onStart uses it to pick
     * the description text and to ask the camera to identify itself.
     */
    private CameraInfo mCameraInfo;

    private ArloButton btnContinue;

    /**
     * Hidden when the view is created, and nothing in this class makes it visible again.
     */
    private ArloTextView tvHint;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with a null parent; it is placed into the parent's frame by setMainContentView.
        View content = inflater.inflate(R.layout.setup_device_name_fragment, null);
        etDeviceName = content.findViewById(R.id.etDeviceName);
        btnContinue = content.findViewById(R.id.setup_fragment_btn_continue);
        tvHint = content.findViewById(R.id.setup_text_hint);
        tvHint.setVisibility(View.GONE);

        // Continue starts disabled because the watcher runs only when the text changes, so an
        // untouched empty field would otherwise leave Continue enabled.
        btnContinue.setEnabled(false);
        setMainContentView(content);

        etDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace counts as empty. For example, "  " trims to "" and keeps the button
                // disabled. Every name used later is trimmed the same way.
                if (s.toString().trim().isEmpty() || !etDeviceName.isInputValid()) {
                    btnContinue.setEnabled(false);
                } else {
                    btnContinue.setEnabled(true);
                }

            }
        });

        etDeviceName.requestFocus();

        // The field gets focus and the soft keyboard is forced open so the user can type at once.
        // The click listener below also uses this imm to close the keyboard again.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        btnContinue.setOnClickListener((view) -> {
            // The keyboard is hidden before any branch runs, so it closes even on a path that then
            // does nothing.
            imm.hideSoftInputFromWindow(etDeviceName.getWindowToken(), 0);

            // Branches are checked in this order: the nameCamera page, then the addSpace page,
            // then any other page, but only when the flow is a DeviceDiscoverySetupFlow. Any other
            // combination does nothing beyond hiding the keyboard.
            if (getSetupPageModel().getSetupPageType() == SetupPageType.nameCamera) {

                // The camera path needs both a CameraSetupFlow and a selected camera id. Otherwise
                // the discovery-flow naming further down is used, and its cast throws if the flow
                // is of another type.
                if (setupFlow instanceof CameraSetupFlow && !TextUtils.isEmpty(((CameraSetupFlow)setupFlow).getSelectedCameraDeviceId())) {
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    CameraInfo camera = ((CameraSetupFlow)setupFlow).getDiscoveredCameras().get(((CameraSetupFlow)setupFlow).getSelectedCameraDeviceId());

                    // A camera that is missing from the discovered map or already claimed skips
                    // the add-device request and goes straight to the refresh-and-rename path.
                    if (camera != null && camera.isUnclaimed()) {

                        // Builds the body {"devices":[{"serialNumber": id, "modelId": model}]} for
                        // the add-device request.
                        JSONArray devicesArray = new JSONArray();
                        JSONObject payload = new JSONObject();
                        JSONObject singleDevice = new JSONObject();
                        try {
                            singleDevice.put("serialNumber", camera.getDeviceId());
                            singleDevice.put("modelId", camera.getModelId());
                            devicesArray.put(singleDevice);
                            payload.put("devices", devicesArray);
                        } catch (Exception e) {
                            // A JSON error is only logged, and the add request below is still sent
                            // with whatever payload was built.
                            Log.d(TimeZoneUtils.TAG_LOG, e.getMessage());
                        }

                        // The base station is found by the flow's selected device id, which is a
                        // separate value from the selected camera id. If no base station is found,
                        // naming fails at once with an error.
                        if (DeviceUtils.getInstance().getBaseStation(((CameraSetupFlow)setupFlow).getSelectedDeviceId()) == null) {
                            AppSingleton.getInstance().stopWaitDialog();
                            VuezoneModel.reportUIError(null, getString(R.string.error_unable_to_name_camera));
                        } else {
                            HttpApi.getInstance().addNewDevice(DeviceUtils.getInstance().getBaseStation(((CameraSetupFlow)setupFlow).getSelectedDeviceId()), new IAsyncSSEResponseProcessor() {
                                @Override
                                public void parseJsonResponseObject(JSONObject data) {
                                    Log.d(TimeZoneUtils.TAG_LOG, "APD addNewDevice JSON: " + data.toString());

                                    // The add counts as successful only when properties.devices is
                                    // a non-empty array. For example,
                                    // {"properties":{"devices":[{...}]}} goes on to the refresh,
                                    // while {"properties":{}} reports an error. An object with no
                                    // "properties" key is ignored, and the wait dialog stays open.
                                    if (data.has("properties")) {
                                        JSONObject properties = data.optJSONObject("properties");
                                        JSONArray devices = null;

                                        if (properties != null) {
                                            devices = properties.optJSONArray("devices");
                                        }

                                        if (devices != null && devices.length() > 0) {

                                            // After the refresh, the camera is looked up again in
                                            // DeviceUtils by the selected camera id, rather than
                                            // reusing the discovered object.
                                            HttpApi.getInstance().getDevices(getContext(), true, new IAsyncResponseProcessor() {
                                                @Override
                                                public void onHttpFinished(boolean success, int statusCode, String responseData) {
                                                    if (success) {
                                                        CameraInfo camera = DeviceUtils.getInstance().getCamera(((CameraSetupFlow)getSetupFlow()).getSelectedCameraDeviceId());
                                                        if (camera != null) {
                                                            // Discovery is restarted on the camera's parent base
                                                            // station, but only when the camera has one.
                                                            if (camera.getParentBasestation() != null) {
                                                                camera.getParentBasestation().startDiscovery();
                                                            }
                                                            // The matching discovered camera, found by a
                                                            // case-insensitive id match, gets the same name and
                                                            // claimed state, so the flow's own map stays in step
                                                            // with the camera object.
                                                            Stream.of(((CameraSetupFlow)setupFlow).getDiscoveredCameras().values())
                                                                    .filter(c -> c.getDeviceId().equalsIgnoreCase(camera.getDeviceId()))
                                                                    .findFirst()
                                                                    .ifPresent((discoveredCamera) -> {
                                                                                discoveredCamera.setDeviceName(etDeviceName.getText().toString().trim());
                                                                                discoveredCamera.setUnclaimed(false);
                                                                            });
                                                            // The name is set locally before the rename request.
                                                            // renameCamera therefore receives the trimmed text
                                                            // through camera.getDeviceName().
                                                            camera.setDeviceName(etDeviceName.getText().toString().trim());
                                                            camera.setUnclaimed(false);

                                                            HttpApi.getInstance().renameCamera(getActivity(), camera.getDeviceName(), camera, new IAsyncResponseProcessor() {

                                                                @Override
                                                                public void onHttpFinished(boolean success, int statusCode, String responseData) {
                                                                    AppSingleton.getInstance().stopWaitDialog();
                                                                    // The rename result is not checked here; the page
                                                                    // moves on whichever way the request ends.
                                                                    setupFlow.getFlowHandler().onNext();
                                                                }
                                                            });
                                                        } else {
                                                            // If the camera is not found after the refresh, the
                                                            // dialog closes with no error shown and the page
                                                            // stays where it is.
                                                            AppSingleton.getInstance().stopWaitDialog();
                                                        }
                                                    } else {
                                                        AppSingleton.getInstance().stopWaitDialog();
                                                        VuezoneModel.reportUIError(null, responseData);
                                                    }
                                                }
                                            });
                                        } else {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            VuezoneModel.reportUIError(null, getString(R.string.error_unable_to_name_camera));
                                        }
                                    }
                                }

                                @Override
                                public void parseJsonResponseArray(JSONArray response) {

                                }

                                @Override
                                public void onHttpFinished(boolean success, int errorCode, String response) {
                                    // Only failure is handled here. On success, the JSON-object
                                    // callback above decides what happens next.
                                    if (!success) {
                                        AppSingleton.getInstance().stopWaitDialog();
                                        VuezoneModel.reportUIError(null, getString(R.string.error_unable_to_name_camera));
                                    }
                                }

                                @Override
                                public void onHttpSSEFailed(boolean success, int statusCode, String result, String error) {
                                    AppSingleton.getInstance().stopWaitDialog();
                                    // An SSE failure reports the same naming error as an HTTP
                                    // failure.
                                    VuezoneModel.reportUIError(null, getString(R.string.error_unable_to_name_camera));
                                }

                            }, payload);
                        }
                    } else {
                        // This is the path for a claimed camera, or one that is not in the
                        // discovered map. It runs the refresh and rename without changing any
                        // claimed flags.
                        HttpApi.getInstance().getDevices(getContext(), false, new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int statusCode, String responseData) {
                                if (success) {
                                    CameraInfo camera = DeviceUtils.getInstance().getCamera(((CameraSetupFlow)getSetupFlow()).getSelectedCameraDeviceId());
                                    if (camera != null) {
                                        Stream.of(((CameraSetupFlow)setupFlow).getDiscoveredCameras().values())
                                                .filter(c -> c.getDeviceId().equalsIgnoreCase(camera.getDeviceId()))
                                                .findFirst()
                                                .ifPresent((discoveredCamera) -> {
                                                    discoveredCamera.setDeviceName(etDeviceName.getText().toString().trim());
                                                });

                                        camera.setDeviceName(etDeviceName.getText().toString().trim());

                                        HttpApi.getInstance().renameCamera(getActivity(), camera.getDeviceName(), camera, new IAsyncResponseProcessor() {

                                            @Override
                                            public void onHttpFinished(boolean success, int statusCode, String responseData) {
                                                AppSingleton.getInstance().stopWaitDialog();
                                                setupFlow.getFlowHandler().onNext();
                                            }
                                        });
                                    } else {
                                        AppSingleton.getInstance().stopWaitDialog();
                                    }
                                } else {
                                    AppSingleton.getInstance().stopWaitDialog();
                                    VuezoneModel.reportUIError(null, responseData);
                                }
                            }
                        });
                    }
                } else {
                    // The naming page without a usable camera selection hands the name to the
                    // discovery flow. The flow only advances when its callback reports success.
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    ((DeviceDiscoverySetupFlow)setupFlow).onDeviceNameSelected(etDeviceName.getText().toString().trim(), new OperationCallback() {
                        @Override
                        public void onComplete(boolean result, String error) {
                            AppSingleton.getInstance().stopWaitDialog();
                            if (result) {
                                setupFlow.getFlowHandler().onNext();
                            } else {
                                VuezoneModel.reportUIError(null, error);
                            }
                        }
                    });
                }
            } else if (getSetupPageModel().getSetupPageType() == SetupPageType.addSpace) {
                // A custom space is saved and the page moves on at once, with no wait dialog and
                // no network call.
                VuezoneModel.addCustomSpace(etDeviceName.getText().toString().trim());
                setupFlow.getFlowHandler().onNext();
            } else if (setupFlow instanceof DeviceDiscoverySetupFlow) {
                // The wait dialog stays open across both the naming call and the device refresh
                // that follows it.
                AppSingleton.getInstance().startWaitDialog(getActivity());
                ((DeviceDiscoverySetupFlow)setupFlow).onDeviceNameSelected(etDeviceName.getText().toString().trim(), new OperationCallback() {
                    @Override
                    public void onComplete(boolean result, String error) {
                        if (result) {
                            // After a successful naming, the device list is refreshed before
                            // advancing. If the refresh fails, the refresh response is reported.
                            HttpApi.getInstance().getDevices(getActivity(), true, (success, statusCode, responseData) -> {
                                AppSingleton.getInstance().stopWaitDialog();

                                if(success) {
                                    setupFlow.getFlowHandler().onNext();
                                }
                                else {
                                    VuezoneModel.reportUIError(null, responseData);
                                }

                            });
                        } else {
                            AppSingleton.getInstance().stopWaitDialog();
                            VuezoneModel.reportUIError(null, error);
                        }
                    }
                });
            }
        });


        // This runs after the listeners are set up. If no camera matches the selected id,
        // mCameraInfo stays null and onStart changes nothing.
        if (getSetupFlow() instanceof CameraSetupFlow) {
            mCameraInfo = DeviceUtils.getInstance().getCamera(((CameraSetupFlow)getSetupFlow()).getSelectedCameraDeviceId());

        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mCameraInfo != null) {
            DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();

            // A camera with an identity LED gets the name-camera description, and an identify
            // request with no callback is sent on every onStart. Other cameras get the generic
            // unique-name text.
            if (deviceCapabilities != null && deviceCapabilities.hasIdentityLED()) {
                setDescription(getString(R.string.setup_cam_info_name_camera));
                HttpApi.getInstance().identifyCamera(mCameraInfo, null);
            } else {
                setDescription(getString(R.string.db_setup_info_create_unique_name));
            }
        }
    }

    /**
     * Empty. Continue uses its own lambda, and this listener is not set on any view in this class.
     */
    @Override
    public void onClick(View v) {

    }
}
