/*
 * Lets the user pick one string from a list and returns it to the caller. onCreate takes the list
 * from the intent extras or, for list type 1, fetches pet breed data and keeps only the dog
 * breeds. A preselected value from the extras is highlighted by refreshListAndSetSelected.
 * mCompleteList keeps every item, while mListObjects backs the adapter and displaySearchResults
 * refills it on each query change. Tapping a row only moves the highlight; the save action returns
 * the highlighted item under the selection extra with result code SELECTION_RESULT_CODE.
 */
package com.torvilor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectionSearchActivity extends SetupBase {
    /**
     * Passed to setResult in place of RESULT_OK, so a caller must compare against this value to
     * read the selection.
     */
    public static final int SELECTION_RESULT_CODE = 2000;
    public static final String TAG = SelectionSearchActivity.class.getName();
    /**
     * Holds every loaded item; search filters are always recomputed from this list, never from the
     * filtered one.
     */
    private ArrayList<String> mCompleteList = new ArrayList<>();
    /**
     * The list shown on screen, shared by reference with the adapter built in onCreate, so once
     * the adapter exists it must be changed in place.
     */
    private ArrayList<String> mListObjects = new ArrayList<>();
    private String objSelected = null;
    private ListView listView;
    private SelectionSearchAdapter adapter;
    private int selectedPosition;
    private SearchView searchView;
    /**
     * Stays empty unless list type 1 is requested, in which case it becomes the breed label.
     */
    private String screenTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        listView = (ListView) findViewById(R.id.activity_selection_listview);

        if (extras != null) {
            try {
                // The list comes from one of two sources: a server load when this flag is set,
                // otherwise a ready list in the SELECTION_OBJECT_LIST extra. A list type other
                // than 1 loads nothing and leaves both lists empty.
                if (extras.getBoolean("com.torvilor.android.SELECTION_OBJECT_LIST_REQUIRES_LOAD", false)) {
                    int listType = extras.getInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", -1);
                    if (listType == 1) {
                        //we have only dog breed list
                        screenTitle = getString(R.string.system_setup_pet_tracker_label_breed);
                        // New lists are made before the adapter is built below, so the adapter
                        // wraps this mListObjects and entries the callback adds reach it through
                        // the same list.
                        mCompleteList = new ArrayList<>();
                        mListObjects = new ArrayList<>();
                        AppSingleton.getInstance().startWaitDialog(this);
                        String[] path = {"ref","petbreeds"};
                        HttpApi.getInstance().getPetBreedsContent(path, new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int id, String contentResults) {
                                try {
                                    if(success) {
                                        JSONObject obj = new JSONObject(contentResults);
                                        if(obj.has("data")) {
                                            JSONArray data = obj.getJSONArray("data");
                                            if(data != null) {
                                                for (int i = 0; i < data.length(); i++) {
                                                    JSONObject objPet = data.getJSONObject(i);
                                                    // Only entries whose type equals "dog", ignoring
                                                    // case, contribute; entries for other animal types
                                                    // are skipped whole.
                                                    if(objPet.has("type") && objPet.getString("type").equalsIgnoreCase("dog")) {
                                                        if(objPet.has("breed")) {
                                                            JSONObject breedObj = objPet.getJSONObject("breed");
                                                            if(breedObj.has("breeds")) {
                                                                JSONArray breedsData = breedObj.getJSONArray("breeds");
                                                                if(breedsData != null) {
                                                                    //load dog breeds
                                                                    for (int j = 0; j < breedsData.length(); j++) {
                                                                        JSONObject objBreed = breedsData.getJSONObject(j);
                                                                        Iterator<String> keyIterator = objBreed.keys();
                                                                        // Each breed object contributes the value of the
                                                                        // first key its iterator yields, so {"en":"Beagle"}
                                                                        // adds "Beagle", and an object with no keys adds
                                                                        // nothing. The value goes into both lists, so the
                                                                        // full list and the shown list start out equal.
                                                                        if(keyIterator.hasNext()) {
                                                                            String key = keyIterator.next();
                                                                            String value = objBreed.getString(key);
                                                                            mCompleteList.add(value);
                                                                            mListObjects.add(value);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Re-applies the preselected value now that the list is
                                        // filled, and notifies the adapter to redraw.
                                        refreshListAndSetSelected();
                                    }
                                    // Reached on success and failure alike; a parse exception
                                    // jumps to the catch, which logs and also stops the dialog.
                                    AppSingleton.getInstance().stopWaitDialog();

                                } catch (Exception ex) {
                                    Log.d(TAG, "APD Exception during static content of dogbreeds: " + ex.getMessage());
                                    AppSingleton.getInstance().stopWaitDialog();
                                }
                            }
                        });
                    }
                }
                else {
                    // Unchecked cast of the caller's list. If the extra is missing, the list is
                    // null and addAll throws, and the catch below then finishes the activity.
                    mListObjects = (ArrayList<String>)extras.getSerializable("com.torvilor.android.SELECTION_OBJECT_LIST");
                    mCompleteList.addAll(mListObjects);
                }

                Serializable objOriginal = extras.getSerializable("com.torvilor.android.SELECTION_OBJECT");
                if(objOriginal != null)
                {
                    // A value that is not a String makes this cast throw, which lands in the same
                    // catch.
                    objSelected = (String)objOriginal;
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG, "Exception when reading extras.");
                ex.printStackTrace();
                // finish only asks for the activity to close; the rest of onCreate still runs.
                finish();
                VuezoneModel.reportUIError(null, this.getString( R.string.error_internal_title));
            }
        }

        adapter =
                new SelectionSearchAdapter(SelectionSearchActivity.this, R.layout.selection_item, mListObjects);

        listView.setAdapter(adapter);

        // On the extras path this highlights the preselected item at once. On the load path the
        // list may still be empty here, which gives position -1.
        refreshListAndSetSelected();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only moves the highlight; nothing is returned until the save action runs.
                listView.setSelection(position);
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();
            }
        });

        setActionBarTitleCentered(getActionBar(), screenTitle, getString(R.string.activity_save), new Runnable() {
            @Override
            public void run() {
                // Yields an empty string when nothing is highlighted, so the caller receives ""
                // rather than null.
                String result = adapter.getSelectedObject();

                Intent data = new Intent();
                data.putExtra("com.torvilor.android.SELECTION_OBJECT", result);
                setResult(SELECTION_RESULT_CODE, data);
                finish();
            }
        });

        // Keeps the keyboard down when the screen opens, even though it has a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchView = (SearchView) findViewById(R.id.searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Clearing focus hides the keyboard, and returning false leaves SearchView's
                // default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                displaySearchResults(newText);

                // Clearing the query also drops focus, which hides the keyboard once the full list
                // is back.
                if (newText.equalsIgnoreCase("")) {
                    searchView.clearFocus();
                }
                return false;
            }
        });

    }

    /**
     * Matches the selection against the shown list by exact, case-sensitive content and takes the
     * first match. The extra is read again on each call, so the highlight returns to the caller's
     * original value, not to a tapped row. With no value or no match, the position stays -1.
     */
    public void refreshListAndSetSelected() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Serializable objOriginal = extras.getSerializable("com.torvilor.android.SELECTION_OBJECT");
            if(objOriginal != null)
            {
                objSelected = (String)objOriginal;
            }
        }
        selectedPosition = -1;
        if(objSelected != null)
        {
            int position = 0;
            for (String selectionObject : mListObjects) {
                if (selectionObject.contentEquals(objSelected)) {
                    selectedPosition = position;
                    break;
                }
                position++;
            }
        }

        listView.setSelection(selectedPosition);
        listView.smoothScrollToPosition(selectedPosition);
        adapter.setSelectedIndex(selectedPosition);
        adapter.notifyDataSetChanged();
    }

    /**
     * Row adapter that draws a check mark and green text on the single highlighted index; the
     * index counts positions in the adapter's current, possibly filtered, list.
     */
    public class SelectionSearchAdapter extends ArrayAdapter<String> {
        private int mSelectedIndex = -1;

        public SelectionSearchAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so both branches below set visibility and color every time;
            // without that, a reused row would keep a stale check mark.
            if (convertView == null)
                convertView =
                        LayoutInflater.from(this.getContext()).inflate(R.layout.selection_item, null);
            View check = convertView.findViewById(R.id.selection_item_check);
            ArloTextView title = (ArloTextView) convertView.findViewById(R.id.selection_item_name);
            if (position == mSelectedIndex) {
                check.setVisibility(View.VISIBLE);
                title.setTextColor(getContext().getResources().getColor(R.color.arlo_green));
            } else {
                check.setVisibility(View.GONE);
                title.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
            }
            title.setText(this.getItem(position));
            return convertView;
        }

        public void setSelectedIndex(int position) {
            mSelectedIndex = position;
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public String getSelectedObject() {
            // Yields "" when the list is empty or the index is out of range, for example -1 after
            // a search filtered the selection out.
            return mListObjects.size() == 0 ? "" : mSelectedIndex >= 0 && mSelectedIndex<mListObjects.size() ? getItem(mSelectedIndex) : "";
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Gives SetupBase this screen's layout with no setup fields; the other slots are null.
        return new SetupScreen(null, null, null, null, R.layout.activity_selection_search, null, new SetupField[]{});
    }

    /**
     * Refills mListObjects in place rather than replacing it, because the adapter holds that list.
     * An item stays if it contains any space-separated word, ignoring case. For example, "lab ret"
     * keeps "Labrador Retriever" and "Golden Retriever". Empty text restores the full list; null
     * text leaves the list as it was.
     */
    private void displaySearchResults(String text) {
        if (text == null)
            return;

        // Remembers the highlighted item by value before the refill, because its index changes
        // with filtering. For example, "Beagle" at index 3 of the full list sits at 0 after typing
        // "bea", and indexOf finds it there; if it is filtered out, the highlight becomes -1. With
        // duplicates, indexOf picks the first copy.
        int index = adapter.getSelectedIndex();
        String selected = index >= 0 && index < mListObjects.size() ? mListObjects.get(index) : null;

        mListObjects.clear();
        mListObjects.addAll(mCompleteList);

        // Splitting on single spaces has edge cases. "lab  ret" yields an empty word that every
        // item contains, so nothing is removed. A query of only spaces yields no words, so every
        // item is removed.
        String[] arrSplit = text.toLowerCase().split(" ");

        //start with index from the end to prevent index issues while removing items.
        for (int i = mListObjects.size() - 1; i >= 0; i--) {

            String currentStr = mListObjects.get(i).toLowerCase();
            boolean removeItemFromResult = true;
            for (String searchStr : arrSplit) {
                if (currentStr.contains(searchStr)) {
                    removeItemFromResult = false;
                    break;
                }
            }

            if (removeItemFromResult)
                mListObjects.remove(i);
        }

        adapter.setSelectedIndex(selected == null ? -1 : mListObjects.indexOf(selected));
        adapter.notifyDataSetChanged();
    }

}
