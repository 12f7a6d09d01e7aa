/*
 * Lets the user pick a device model from a spinner and, for the model that needs it, enter an IMEI
 * and ICCID before continuing. Spinner positions map one-to-one to Model constants because the
 * adapter is filled from Model.values() in declaration order. Selecting a model stores it in
 * mSelectedModel. updateFields then shows or hides the two text fields, and updateNextButton
 * decides whether Next is enabled. Edits to either field re-run that Next check through the shared
 * watcher. When the flow is an ISimCardFlow, a previously entered SKU, ICCID and IMEI prefill the
 * form, and Next hands the model's SKU and both field values back to that flow.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.setupnew.flow.ISimCardFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;

public class SetupArloGoModelFragment extends SetupSimpleFragment {

    private Spinner mModelSpinner;
    private EditTextHintMaterial mIMEIEditText;
    private EditTextHintMaterial mICCIDEditText;

    /**
     * Null until the spinner first reports a selection, and updateNextButton keeps Next disabled
     * while it is null.
     */
    private Model mSelectedModel;

    /**
     * Both text fields share this watcher, so any edit re-evaluates whether Next may be enabled;
     * the other two callbacks are left empty.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup viewGroup,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);

        // Inflated without a parent so the base class can place it as main content; the lookups
        // below search view, so they rely on setMainContentView having attached this layout inside
        // it.
        setMainContentView(inflater.inflate(R.layout.setup_arlogo_model_fragment, null));

        ((ArloTextView) view.findViewById(R.id.setup_arlogo_model_header_textview))
                .setTypeface(AppTypeface.BOLD);

        mIMEIEditText = view.findViewById(R.id.setup_arlogo_model_imei_edittext);
        mIMEIEditText.addTextChangedListener(mTextWatcher);

        mICCIDEditText = view.findViewById(R.id.setup_arlogo_model_iccid_edittext);
        mICCIDEditText.addTextChangedListener(mTextWatcher);

        // Setup the spinner
        mModelSpinner = view.findViewById(R.id.setup_arlogo_model_spinner);

        // Labels are built from Model.values() in order, so spinner position i is
        // Model.values()[i]; with two constants, position 0 is M6311B_VML4030_100NAS and position
        // 1 is OTHER.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.setup_new_spinner_item_layout,
                Stream.of(Model.values())
                        .map(model -> model.getName(getActivity()))
                        .toList());
        mModelSpinner.setAdapter(dataAdapter);
        mModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                onModelSelected(Model.values()[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The default choice is OTHER, ordinal 1, which hides the IMEI and ICCID fields once the
        // selection is reported.
        mModelSpinner.setSelection(Model.OTHER.ordinal());

        // Populate using existing data
        if (setupFlow instanceof  ISimCardFlow) {
            ISimCardFlow simCardFlow = (ISimCardFlow) setupFlow;

            if (simCardFlow.getSku() != null) {
                // An unknown SKU falls back to OTHER, while a stored SKU of VML4030-100NAS selects
                // position 0.
                Model existingModel = Model.forSku(simCardFlow.getSku(), Model.OTHER);
                mModelSpinner.setSelection(existingModel.ordinal());
            }

            // Setting text fires the shared watcher, so the Next state is recomputed after
            // prefill.
            if (simCardFlow.getIccid() != null) {
                mICCIDEditText.setText(simCardFlow.getIccid());
            }

            if (simCardFlow.getImei() != null) {
                mIMEIEditText.setText(simCardFlow.getImei());
            }

        }

        return view;
    }

    /**
     * Only M6311B_VML4030_100NAS needs input, and Next is enabled only when both IMEI and ICCID
     * are non-empty, so one filled field keeps it disabled. OTHER and any other constant fall into
     * the default and allow Next.
     */
    private void updateNextButton() {
        if (mSelectedModel == null) {
            setNextButtonEnabled(false);
            return;
        }

        switch (mSelectedModel) {
            case M6311B_VML4030_100NAS:
                setNextButtonEnabled(!mIMEIEditText.isEmpty() && !mICCIDEditText.isEmpty());
                break;

            case OTHER:
            default:
                setNextButtonEnabled(true);
                break;
        }
    }

    /**
     * Follows the same split as updateNextButton: the IMEI and ICCID fields are shown only for
     * M6311B_VML4030_100NAS and hidden for OTHER or when no model is selected.
     */
    private void updateFields() {
        if (mSelectedModel == null) {
            mIMEIEditText.setVisibility(View.GONE);
            mICCIDEditText.setVisibility(View.GONE);
            return;
        }

        switch (mSelectedModel) {
            case M6311B_VML4030_100NAS:
                mIMEIEditText.setVisibility(View.VISIBLE);
                mICCIDEditText.setVisibility(View.VISIBLE);
                break;

            case OTHER:
            default:
                mIMEIEditText.setVisibility(View.GONE);
                mICCIDEditText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The model is stored first because both updates read mSelectedModel.
     */
    private void onModelSelected(Model model) {
        mSelectedModel = model;
        updateFields();
        updateNextButton();
    }

    @Override
    protected void onNextClick() {
        if (setupFlow instanceof ISimCardFlow) {
            // Both values are sent even when the fields are hidden for OTHER, so text typed before
            // switching models is still passed along.
            String imei = mIMEIEditText.getText();
            String iccid = mICCIDEditText.getText();

            ISimCardFlow simCardFlow = (ISimCardFlow) setupFlow;
            // The fourth argument is passed as null. The callback shows the shared wait dialog
            // while loading and hides it when loading ends.
            simCardFlow.onSimCardDataEntered(mSelectedModel.getSKU(), imei, iccid, null, new OperationCallback() {
                @Override
                public void onLoading(boolean isLoading) {
                    if (isLoading) {
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                    } else {
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }

                @Override
                public void onComplete(boolean success, String errorMessage) {
                    // Only failures are handled here, and a missing error message is replaced by
                    // the generic internal-error string.
                    if (!success) {
                        VuezoneModel.reportUIError(null,
                                errorMessage != null ?
                                        errorMessage : getString(R.string.error_internal_title));
                    }
                }
            });
        }
    }

    /**
     * Pairs a display-name string resource with the SKU reported for that choice; OTHER still
     * carries its own SKU, which onNextClick submits when OTHER is selected.
     */
    private enum Model {
        M6311B_VML4030_100NAS(R.string.label_arlogo_model_6311b_vml4030_100nas, "VML4030-100NAS"),
        OTHER(R.string.system_settings_arlo_smart_alerts_pg_label_other, "VML4030-100PAS");

        private int nameResource;
        private String sku;

        Model(int nameResource, String sku) {
            this.nameResource = nameResource;
            this.sku = sku;
        }

        public String getName(Context context) {
            return context.getString(nameResource);
        }

        public String getSKU() {
            return sku;
        }

        /**
         * Returns the first constant whose SKU equals the given one exactly, case included, or
         * defaultModel when none matches; sku must not be null because equals is called on it.
         */
        public static Model forSku(@NonNull String sku, Model defaultModel) {
            return Stream.of(Model.values())
                    .filter(model -> sku.equals(model.sku))
                    .findFirst()
                    .orElse(defaultModel);
        }
    }
}
