/*
 * Edits one emergency address in the US. onCreateView loads the stored location, or a blank one,
 * fills the text fields, and fills the state spinner either from cached codes or after an
 * asynchronous load. mLocation and mStates are shared by setStates and save. save writes the
 * trimmed fields and the code of the selected state back into mLocation and sets the country to
 * US. It then validates the location and sends it, and closes the screen only when the server
 * reports success.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.e911.setup.SetupEmergencyLocationValidator;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the emergency (E911) address named by the EMERGENCY_LOCATION_ID argument, or creates a
 * new one without it. The state is picked from the US state codes, which are loaded from the
 * static content when they are not cached yet. Save sends the address and closes the screen.
 */
public class SettingsEmergencyLocationEditFragment extends SettingsBaseFragment {

    private static final String COUNTRY_US = "US";

    /**
     * The location being edited. It is never null after onCreateView, because a missing or unknown
     * id yields a new empty location.
     */
    private EmergencyLocation mLocation;
    private EditText mNameEdit;
    private EditText mAddressEdit;
    private EditText mCityEdit;
    private EditText mPostalCodeEdit;
    private Spinner mStateSpinner;
    /**
     * Entities behind the spinner rows, in the same order, so a spinner position indexes this list
     * directly in save.
     */
    private final List<VuezoneModel.JSONSpinnerEntity> mStates = new ArrayList<>();

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_emergency_location_edit, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        View header = view.findViewById(R.id.settings_bar_emergency_location_edit);
        if (header == null)
            return;
        String[] titles = {getBackString(), getString(R.string.account_settings_title_e911), getSaveString()};
        bar.setup(header, titles, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Without arguments or without the id, a new location is edited.
        String locationId = getArguments() != null ? getArguments().getString("com.torvilor.android.EMERGENCY_LOCATION_ID") : null;
        mLocation = locationId != null ? E911LocationStorage.getInstance().getEmergencyLocation(locationId) : null;
        if (mLocation == null) {
            mLocation = new EmergencyLocation();
        }

        mNameEdit = (EditText) view.findViewById(R.id.emergency_location_edit_name);
        mAddressEdit = (EditText) view.findViewById(R.id.emergency_location_edit_address);
        mCityEdit = (EditText) view.findViewById(R.id.emergency_location_edit_city);
        mPostalCodeEdit = (EditText) view.findViewById(R.id.emergency_location_edit_postal_code);
        mStateSpinner = (Spinner) view.findViewById(R.id.emergency_location_edit_state);

        mNameEdit.setText(mLocation.getName());
        mAddressEdit.setText(mLocation.getAddress1());
        mCityEdit.setText(mLocation.getCity());
        mPostalCodeEdit.setText(mLocation.getPostalCode());

        // Cached codes are used at once; otherwise the spinner stays empty until the load answers.
        if (VuezoneModel.jsonStatesUS != null) {
            setStates(VuezoneModel.jsonStatesUS);
        } else {
            VuezoneModel.getStaticUSCodes((success, entities) -> {
                // A failed load or a detached fragment leaves the spinner empty, and save then
                // stores a null state.
                if (success && entities != null && getActivity() != null) {
                    // The load may answer off the main thread, and the spinner must be changed on
                    // it.
                    getActivity().runOnUiThread(() -> setStates(entities));
                }
            });
        }
        return view;
    }

    /**
     * Fills the state list and selects the location's state.
     */
    private void setStates(VuezoneModel.JSONSpinnerEntity[] states) {
        // Clearing first keeps mStates aligned with the new adapter if this runs again.
        mStates.clear();
        List<String> names = new ArrayList<>();
        // The index the matching entry will get. For example, with codes AL, AK, AZ and a stored
        // state AK, the match happens while mStates holds one entry, so selected is 1. Without a
        // match the first state stays selected and is saved unless the user changes it.
        int selected = 0;
        for (VuezoneModel.JSONSpinnerEntity state : states) {
            if (state.getCode() != null && state.getCode().equals(mLocation.getState())) {
                selected = mStates.size();
            }
            mStates.add(state);
            names.add(state.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStateSpinner.setAdapter(adapter);
        mStateSpinner.setSelection(selected);
    }

    @Override
    public void onTextCmdClick(String command) {
        // Commands are matched by the label text shown in the header bar.
        if (command.equals(getBackString())) {
            onBack();
        } else if (command.equals(getSaveString())) {
            save();
        }
    }

    private void save() {
        mLocation.setName(textOrNull(mNameEdit));
        mLocation.setAddress1(textOrNull(mAddressEdit));
        mLocation.setCity(textOrNull(mCityEdit));
        mLocation.setPostalCode(textOrNull(mPostalCodeEdit));
        // An empty spinner reports -1, and any out-of-range index gives a null state instead of an
        // exception.
        int statePosition = mStateSpinner.getSelectedItemPosition();
        mLocation.setState(statePosition >= 0 && statePosition < mStates.size() ? mStates.get(statePosition).getCode() : null);
        mLocation.setCountry(COUNTRY_US);

        // Incomplete input stops here with a toast, and nothing is sent.
        if (!new SetupEmergencyLocationValidator().validate(mLocation)) {
            Toast.makeText(getActivity(), R.string.e911_location_edit_error_incomplete, Toast.LENGTH_LONG).show();
            return;
        }

        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().setEmergencyLocation(mLocation, (success, code, error) -> {
            // If the fragment was detached while the request ran, the result is dropped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                AppSingleton.getInstance().stopWaitDialog();
                if (success) {
                    onBack();
                } else if (error != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private static String textOrNull(EditText editText) {
        // Trims the text and turns blank fields into null. For example, "  Main St " gives "Main
        // St" and "   " gives null.
        String text = editText.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Told when a static content list (country, state or security question codes) has loaded.
     */
    public interface OnStaticContentLoadingListener {
        /**
         * Receives the loaded entities. A false success or null entities mean there is no list.
         */
        void onHttpFinished(boolean success, VuezoneModel.JSONSpinnerEntity[] entities);
    }
}
