/*
 * Shows a single-choice list of SelectionObject items passed in the launching intent and returns
 * the chosen one. onCreate reads the list and an optional current choice from the extras, and
 * matches that choice by name to pick the row highlighted at start. Taps move the highlight, which
 * is stored only as the adapter's selected index. The action-bar save action reads it back through
 * getSelectedObject and returns it under result code SELECTION_RESULT_CODE. getSetupScreen
 * supplies the activity_selection layout with no setup fields.
 */
package com.torvilor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.SelectionObject;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

public class SelectionActivity extends SetupBase {

    public static final String TAG = SelectionActivity.class.getCanonicalName();

    /**
     * Result code passed to setResult in place of RESULT_OK, so callers must compare against this
     * value.
     */
    public static final int SELECTION_RESULT_CODE = 2000;


    private ListView listView;
    /**
     * Row shown as selected at start; it stays 0, the first row, when no name matches.
     */
    private int selectedPosition;
    private SelectionAdapter adapter;
    private ArrayList<SelectionObject> mListObjects = new ArrayList<>();
    /**
     * The caller's current choice, matched against the list by name only.
     */
    private SelectionObject objSelected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Get the extras
        Bundle extras = getIntent().getExtras();
        listView = (ListView) findViewById(R.id.activity_selection_listview);
        if (extras != null) {
            // On failure it logs, finishes and reports an internal error; finish only schedules
            // closing, so the rest of onCreate still runs.
            try {
                // The cast to ArrayList<SelectionObject> is unchecked, so element types are not
                // verified here.
                mListObjects = (ArrayList<SelectionObject>) extras.getSerializable("com.torvilor.android.SELECTION_OBJECT_LIST");
                SelectionObject selectionObject = (SelectionObject) extras.getSerializable("com.torvilor.android.SELECTION_OBJECT");

                if (selectionObject != null) {
                    objSelected = selectionObject;
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception when reading extras.");
                ex.printStackTrace();
                finish();
                VuezoneModel.reportUIError(null, getString(R.string.error_internal_title));
            }
        }



        //Create the listView adapter
        adapter = new SelectionAdapter(this, R.layout.selection_item, mListObjects);


        listView.setAdapter(adapter);
        selectedPosition = 0;

        if (objSelected != null) {
            // The first row with an equal name wins, so with duplicate names the earliest one is
            // chosen. Example: list [A, B, C] with current choice B gives selectedPosition 1.
            int counter = 0;
            for (SelectionObject obj : mListObjects) {
                if (obj.getName().contentEquals(objSelected.getName())) {
                    selectedPosition = counter;
                    break;
                }
                counter++;
            }
        }

        listView.setSelection(selectedPosition); //select the first or the correct element
        // These calls only bring the row into view; the highlight comes from the adapter index set
        // next.
        listView.smoothScrollToPosition(selectedPosition);
        adapter.setSelectedIndex(selectedPosition);
        // Redraws the rows so getView sees the new index.
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setSelection(position);
                // Moves the single highlighted row; the choice is kept only when save is pressed.
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();
            }
        });

        setActionBarTitleCentered(getSupportActionBar(), "", getString(R.string.activity_save), new Runnable() {
            @Override
            public void run() {
                // Null when the index lies outside the list, for example with an empty list, and a
                // null extra is then returned.
                SelectionObject selObj = adapter.getSelectedObject();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("com.torvilor.android.SELECTION_OBJECT", selObj);
                setResult(SELECTION_RESULT_CODE, resultIntent);
                finish();
            }
        });
    }


    public class SelectionAdapter extends ArrayAdapter<SelectionObject>
    {
        /**
         * -1 means no row is chosen, and getSelectedObject returns null for it.
         */
        private int mSelectedIndex = -1;

        public SelectionAdapter(Context context, int resource, List<SelectionObject> objects) {
            super(context, resource, objects);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when one is given and inflates selection_item only when
            // there is none.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.selection_item, null);
            }

            //*****The outlets
            View selectionCheckImgView = v.findViewById(R.id.selection_item_check);
            ArloTextView nameTextView = (ArloTextView) v.findViewById(R.id.selection_item_name);

            // Each row sets both check visibility and text color, so a recycled view never keeps
            // the look of the row it showed before.
            if (position == mSelectedIndex) {
                selectionCheckImgView.setVisibility(View.VISIBLE);
                nameTextView.setTextColor(getContext().getResources().getColor(R.color.arlo_green));
            } else {
                selectionCheckImgView.setVisibility(View.GONE);
                nameTextView.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
            }

            nameTextView.setText(getItem(position).getName());

            return v;
        }

        public void setSelectedIndex(int index) {
            mSelectedIndex = index;
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public SelectionObject getSelectedObject() {
            // Guards against both the -1 default and an index left over from a longer list.
            if (mSelectedIndex < 0 || mSelectedIndex >= getCount()) {
                return null;
            }
            return getItem(mSelectedIndex);
        }
    }

    @Override
    public SetupScreen getSetupScreen() {

        // Only the layout is given; the empty SetupField array means the screen has no setup
        // fields.
        return new SetupScreen(
                null,
                null,
                null,
                null,
                R.layout.activity_selection,
                null,
                new SetupField[]{

                });
    }

}
