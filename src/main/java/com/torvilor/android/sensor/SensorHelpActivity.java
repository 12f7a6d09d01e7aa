/*
 * Shows a fixed three-entry air-quality help page as a list of collapsible title and description
 * rows. onCreate builds the text from string resources into SensorHelpItem objects and hands them
 * to SensorHelpAdapter. The adapter inflates one row per item and ties a caret checkbox to the
 * description's visibility. Tapping a title clicks the caret, so both gestures toggle the same
 * row.
 */
package com.torvilor.android.sensor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.widget.ArloCheckBox;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

public class SensorHelpActivity extends SetupBase {

    private ListView listView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitleCentered(getSupportActionBar(), getString(R.string.bbc_sensor_edu_title_air_quality_explained));

        List<SensorHelpItem> sensorHelpItemList = new ArrayList<>();

        // Each piece ends with the separator that opens the next one, so joining them in order
        // yields a bulleted list. Paragraph 2 ends with a blank line and a tab-bullet-tab prefix,
        // which makes the iso-butane text the first bullet, and each gas line likewise opens the
        // next bullet.
        String paragraph1 = getString(R.string.bbc_sensor_edu_paragraph_1) + "\n\n";
        String paragraph2 = getString(R.string.bbc_sensor_edu_paragraph_2) + "\n\n" + "\t" + "\u2022" + "\t";
        String gasIsoButane = getString(R.string.bbc_sensor_edu_gas_iso_butane) + "\n" + "\t" + "\u2022" + "\t";
        String gasCo = getString(R.string.bbc_sensor_edu_gas_co) + "\n" + "\t" + "\u2022" + "\t";
        String gasH = getString(R.string.bbc_sensor_edu_gas_h) + "\n" + "\t" + "\u2022" + "\t";
        String gasEthanol = getString(R.string.bbc_sensor_edu_gas_ethanol) + "\n" + "\t" + "\u2022" + "\t";
        // The last gas ends with a blank line and a single tab, so the note label follows indented
        // but without a bullet; the note label and paragraph 3 then each open a bullet for the
        // text after them.
        String gasMethane = getString(R.string.bbc_sensor_edu_gas_methane) + "\n\n" + "\t";
        String noteLabel = getString(R.string.bbc_sensor_edu_label_note) + "\n\n" + "\u2022" + "\t";
        String paragraph3 = getString(R.string.bbc_sensor_edu_paragraph_3) + "\n" + "\u2022" + "\t";
        String paragraph4 = getString(R.string.bbc_sensor_edu_paragraph_4) + "\n";

        // The first description starts directly with paragraph 1.
        sensorHelpItemList.add(new SensorHelpItem("1. " + getString(R.string.bbc_sensor_edu_title_what_does_bbc_measure), paragraph1 + paragraph2 + gasIsoButane + gasCo + gasH + gasEthanol + gasMethane + noteLabel + paragraph3 + paragraph4));
        sensorHelpItemList.add(new SensorHelpItem("2. " + getString(R.string.bbc_sensor_edu_title_how_to_get_most_reading), getString(R.string.bbc_sensor_edu_paragraph_how_to_get_most_reading)));
        sensorHelpItemList.add(new SensorHelpItem("3. " + getString(R.string.bbc_sensor_edu_title_what_to_do_with_abnormal_reading), getString(R.string.bbc_sensor_edu_paragraph_what_to_do_with_abnormal_reading)));

        // The list is looked up after super.onCreate, whose content view must contain R.id.list;
        // otherwise findViewById returns null and setAdapter throws.
        listView = (ListView) findViewById(R.id.list);

        SensorHelpAdapter listViewAdapter = new SensorHelpAdapter(this, sensorHelpItemList);
        listView.setAdapter(listViewAdapter);
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Supplies only the title string and the layout resource for this screen; the other
        // arguments are null and no setup fields are declared.
        return new SetupScreen(null, null, null, R.string.bbc_sensor_edu_title_air_quality_explained, R.layout.educational_babycam_tutorial_air_quality_explained, null, new SetupField[0]);
    }

    public class SensorHelpItem {
        public SensorHelpItem(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public String title;
        public String description;
    }

    public class SensorHelpAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater layoutInflater;
        private List<SensorHelpItem> sensorHelpItemList;

        public SensorHelpAdapter(Context context, List<SensorHelpItem> sensorHelpItemList) {
            this.context = context;
            this.sensorHelpItemList = sensorHelpItemList;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return sensorHelpItemList.size();
        }

        @Override
        public SensorHelpItem getItem(int position) {
            return sensorHelpItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup root) {
            View v;
            // Each call inflates a new row, so a row's toggle state starts from the layout again
            // whenever the list rebuilds it.
            v = layoutInflater.inflate(R.layout.educational_babycam_tutorial_air_quality_item, root, false);

            final SensorHelpItem item = this.sensorHelpItemList.get(position);
            ArloTextView titleText = (ArloTextView)v.findViewById(R.id.title);
            final ArloTextView descriptionText = (ArloTextView)v.findViewById(R.id.description);

            descriptionText.setText(item.description);
            titleText.setText(item.title);
            final ArloCheckBox arloCheckBox = (ArloCheckBox)v.findViewById(R.id.caret);
            // The caret starts checked, and this call comes before the listener is attached, so it
            // does not hide the description; its first visibility comes from the layout.
            arloCheckBox.setChecked(true);
            arloCheckBox.setButtonDrawable(ContextCompat.getDrawable(context, R.drawable.selector_educational_caret));

            arloCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean open) {
                    // Checked hides the description and unchecked shows it: from the initial
                    // checked state, the first tap unchecks and sets VISIBLE, and the next tap
                    // checks and sets GONE.
                    descriptionText.setVisibility(open ? View.GONE : View.VISIBLE);
                }
            });

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // performClick toggles the checkbox, which fires the listener above, so the
                    // title and the caret share one toggle path.
                    arloCheckBox.performClick();
                }
            });

            return v;
        }
    }
}
