/*
 * Shows a setup screen where the user enters one part of a pet tracker profile, picked by an
 * integer list type in the launch intent: type 2 shows a weight text box with a pound/kilogram
 * unit spinner, and type 3 shows year and month spinners. onCreate fills and shows only the views
 * for that type. The save action in the centered action bar reads the same extra again to decide
 * which views to read. The chosen values go back to the caller as string extras under result code
 * 2000, and the activity then closes.
 */
package com.torvilor.android.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Calendar;

public class PetTrackerProfileSelection extends SetupBase {

    public static final String TAG = PetTrackerProfileSelection.class.getName();
    /**
     * Passed to setResult in place of RESULT_OK, so the launching screen must compare the returned
     * result code against this value to pick up the selection.
     */
    public static final int SELECTION_RESULT_CODE = 2000;

    /**
     * Stays empty when there are no extras or the list type is neither 2 nor 3, so the action bar
     * then gets an empty title.
     */
    private String screenTitle = "";
    private Spinner weightTypeSpinner;
    private EditText etWeight;
    private Spinner birthYearSpinner;
    private Spinner birthMonthSpinner;
    /**
     * Shared by both modes: it holds the unit list in weight mode and the year list in birth-date
     * mode, while the months get their own adapter.
     */
    private ArrayAdapter<String> adapter;
    private ArrayAdapter<String> monthAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so that the save Runnable below can read the same list type later; it is null when
        // the activity starts without extras, and both branches are then skipped.
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                // List type 2 selects the weight, 3 the birth date
                if (extras.getInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", -1) == 2) {
                    screenTitle = getString(R.string.system_setup_pet_tracker_label_weight);
                    final ArrayList<String> weightTypes = new ArrayList<>();
                    weightTypes.add(getString(R.string.system_setup_pet_tracker_profile_weight_lbs_unit));
                    weightTypes.add(getString(R.string.system_setup_pet_tracker_profile_weight_kg_unit));

                    adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, weightTypes);
                    adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                    etWeight = (EditText) findViewById(R.id.etWeight);
                    weightTypeSpinner = (Spinner) findViewById(R.id.weightTypeSpinner);

                    etWeight.setVisibility(View.VISIBLE);
                    weightTypeSpinner.setVisibility(View.VISIBLE);
                    weightTypeSpinner.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else if (extras.getInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", -1) == 3) {
                    screenTitle = getString(R.string.system_setup_pet_tracker_profile_label_birthdate);

                    // Offer the current year and the 29 years before it
                    final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    final ArrayList<String> years = new ArrayList<>();
                    // With current year Y, index 0 holds Y and index 29 holds Y-29, newest first,
                    // so the spinner opens on the current year by default.
                    for (int i = 0; i < 30; i++) {
                        years.add(String.valueOf(currentYear - i));
                    }

                    birthYearSpinner = (Spinner) findViewById(R.id.birthYearSpinner);
                    birthYearSpinner.setVisibility(View.VISIBLE);
                    adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, years);
                    adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                    birthYearSpinner.setAdapter(adapter);

                    // These are localized labels, and the save step returns the selected label
                    // text rather than a month number, so the caller receives a display string.
                    final ArrayList<String> months = new ArrayList<>();
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_january));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_february));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_march));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_april));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_may));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_june));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_july));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_august));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_september));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_october));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_november));
                    months.add(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_december));

                    monthAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, months);
                    monthAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                    birthMonthSpinner = (Spinner) findViewById(R.id.birthMonthSpinner);
                    birthMonthSpinner.setVisibility(View.VISIBLE);
                    birthMonthSpinner.setAdapter(monthAdapter);
                }

            } catch (Exception e) {
                // Any exception in the setup above ends up here, including a NullPointerException
                // when a view id is missing from the current layout. The activity is then finished
                // and an internal-error title is reported.
                Log.e(TAG, "Exception when reading extras.");
                e.printStackTrace();
                finish();
                VuezoneModel.reportUIError(null, getString(R.string.error_internal_title));
            }
        }

        // The save button runs this Runnable. With no extras or an unknown list type it returns
        // without setting a result or finishing, so the screen stays open.
        setActionBarTitleCentered(getSupportActionBar(), screenTitle, getString(R.string.activity_save), new Runnable() {
            @Override
            public void run() {
                if (extras == null) {
                    return;
                }
                if (extras.getInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", -1) == 2) {
                    Intent intent = new Intent();
                    // The weight is passed on as the raw text of the box with no parsing, so an
                    // empty or non-numeric entry reaches the caller unchanged.
                    intent.putExtra("com.torvilor.android.SELECTION_WEIGHT_VALUE", etWeight.getText().toString());
                    intent.putExtra("com.torvilor.android.SELECTION_WEIGHT_UNIT_TYPE", weightTypeSpinner.getSelectedItem().toString());
                    setResult(SELECTION_RESULT_CODE, intent);
                    finish();
                } else if (extras.getInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", -1) == 3) {
                    Intent intent = new Intent();
                    intent.putExtra("com.torvilor.android.SELECTION_BIRTH_MONTH_VALUE", birthMonthSpinner.getSelectedItem().toString());
                    intent.putExtra("com.torvilor.android.SELECTION_BIRTH_YEAR_VALUE", birthYearSpinner.getSelectedItem().toString());
                    setResult(SELECTION_RESULT_CODE, intent);
                    finish();
                }
            }
        });

    }

    @Override
    public SetupScreen getSetupScreen() {
        // Supplies the layout that holds all three optional input groups. The title resource here
        // is always the weight label, even in birth-date mode, while onCreate passes screenTitle
        // separately to the action bar.
        return new SetupScreen(null, null, null,
                R.string.system_setup_pet_tracker_label_weight,
                R.layout.activity_pet_tracker_profile_selection, null, new SetupField[0]);
    }
}
