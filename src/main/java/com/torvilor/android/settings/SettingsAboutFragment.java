/*
 * Settings screen showing the app version and build date, an untitled divider, then four legal
 * links. onCreate builds the adapter over the items list and the response processor for the terms
 * of service request; onCreateView refills that same list and attaches the click listener. A tap
 * on a legal row either opens a WebFrameActivity with a URL taken from string resources or, for
 * the terms of service, asks the server for the link and opens it when the response arrives.
 */
package com.torvilor.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAboutFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener {
    public static final String LOG_TAG = SettingsAboutFragment.class.getCanonicalName();

    @Override
    public SetupScreen getSetupScreen() {
        // Only the title string and the layout are supplied; every other SetupScreen argument is
        // null.
        return new SetupScreen(null, null, null, R.string.system_settings_label_about, R.layout.settings_about, null, null);
    }

    @Override
    public void setupHeader(View view){
        // The header is set up only when the inflated layout contains the settings bar view;
        // otherwise nothing happens.
        View settingsBarView = view.findViewById(R.id.settings_bar_fragment_about_list);
        if (settingsBarView == null)
            return;

        // Three labels: the back text, the screen title, and an empty third slot.
        String [] lables = new String[3];
        lables[0] = getBackString();
        lables[1] = getResourceString(R.string.system_settings_label_about);
        lables[2] = "";

        bar.setup(settingsBarView, lables, null, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        // Only the back label has an action; any other clicked text is ignored.
        if (text.equals(getBackString())) {
            onBack();
        }
    }


    /**
     * Shared by the adapter and onItemClick, so a list position indexes straight into this list.
     */
    ArrayList<Item> items = new ArrayList<>();
    ListView listview = null;
    EntryAdapter adapter;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        AppSingleton.getInstance().sendViewGA("Settings_About");

        // The adapter is created once over items; onCreateView refills that same list instead of
        // replacing it, so the adapter keeps seeing the current rows.
        adapter = new EntryAdapter(getActivity(), items);

        // Opens the terms of service link returned by the server
        tocResponseProcessor = new IAsyncSSEResponseProcessor() {
            // Success here only means the request was accepted; the page opens later in
            // parseJsonResponseObject. On failure the wait dialog is stopped and the error is
            // reported to the user.
            @Override
            public void onHttpFinished(boolean isSuccessful, int errorCode, String errorMessage) {
                if(isSuccessful){
                    Log.d(LOG_TAG,"==== BS request accepted by hmsweb.Waiting for basestation response .... ======");
                } else {
                    Log.e(LOG_TAG, "Basestation request failed on hmsweb. Error ID:" + errorCode + " Error message:" + errorMessage);
                    AppSingleton.getInstance().stopWaitDialog();
                    VuezoneModel.reportUIError("", errorMessage);
                }
            }

            @Override
            public synchronized void parseJsonResponseObject(JSONObject response) {
                AppSingleton.getInstance().stopWaitDialog();

                Log.d(LOG_TAG, "APD - JSONResponse from termsAndConditionsLink: " + response.toString());
                try {
                    if (response.has("success") && response.getBoolean("success")) {
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("tocLink")) {
                                String tocLink = data.getString("tocLink");
                                // The server link travels in the "URL" extra, the same key the
                                // static links in onItemClick use.
                                Intent intent = new Intent(getActivity(), WebFrameActivity.class);
                                intent.putExtra("URL", tocLink);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    com.torvilor.android.logger.Log.e(TAG_LOG, "Exception: " + e.getMessage());
                }
            }

            @Override
            public void parseJsonResponseArray(JSONArray result) {
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onHttpSSEFailed(boolean isTimeout, int errorCode, String errorMessage, String errorDetail) {
                Log.d(LOG_TAG, "APD - termsAndConditionsLink Failed onHttpSSEFailed: " + errorMessage + " isTimeout: " + isTimeout);
                AppSingleton.getInstance().stopWaitDialog();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The layout returned by the base class must contain listView_setting_about_list, because
        // the adapter is set on it without a null check.
        listview = view.findViewById(R.id.listView_setting_about_list);
        listview.setAdapter(adapter);

        // The rows are rebuilt on every onCreateView, so clearing first stops them from doubling
        // when the view is recreated.
        items.clear();

        EntryItem applicationNameVersionItem = new EntryItem(getResourceString(R.string.about_label_version), AppSingleton.getInstance().getApplicationVersionName());
        items.add(applicationNameVersionItem);

        EntryItem versionAndReleasedItem = new EntryItem(getResourceString(R.string.about_label_released), VuezoneModel.BUILD_DATE);
        items.add(versionAndReleasedItem);

        // Resulting positions: 0 version, 1 released, 2 this divider, 3 terms of service, 4 FFmpeg
        // license, 5 GPL, 6 data processing agreement.
        items.add(new SectionItem(null));

        items.add(new EntryItem(getResourceString(R.string.account_setup_label_terms_of_service), null));
        items.add(new EntryItem(getResourceString(R.string.about_review_ffmpeg_license), null));
        items.add(new EntryItem(getResourceString(R.string.account_setup_ios_label_gpl_attributed), null));
        items.add(new EntryItem(getString(R.string.about_data_processing_agreement), null));

        listview.setOnItemClickListener(this);

        return view;
    }


    /**
     * Field initializers run when the fragment is constructed, before onCreate, so this null does
     * not overwrite the processor that onCreate assigns.
     */
    private IAsyncSSEResponseProcessor tocResponseProcessor = null;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, tapping position 3 returns the terms of service row, while position 2 is
        // the SectionItem and fails the instanceof check below.
        Item itObj = items.get(position);

        if(itObj instanceof EntryItem){

            EntryItem entryItem = (EntryItem) itObj;

            // Rows are told apart by comparing the title with the localized string, so the four
            // titles must stay distinct; the version and release rows match none and do nothing.
            if(entryItem.getTitle().equals(getResourceString(R.string.account_setup_label_terms_of_service))){
                HttpApi.getInstance().getCurrentURLForTOC(tocResponseProcessor);
            } else if(entryItem.getTitle().equals(getResourceString(R.string.about_review_ffmpeg_license))){
                Intent intent = new Intent(getActivity(), WebFrameActivity.class);
                intent.putExtra("URL", getResourceString(R.string.ffmpeg_license_url));
                startActivity(intent);
            } else if(entryItem.getTitle().equals(getResourceString(R.string.account_setup_ios_label_gpl_attributed))){
                Intent intent = new Intent(getActivity(), WebFrameActivity.class);
                intent.putExtra("URL", getResourceString(R.string.gpl_license_url));
                startActivity(intent);
            } else if(entryItem.getTitle().equals(getString(R.string.about_data_processing_agreement))){
                Intent intent = new Intent(getActivity(), WebFrameActivity.class);
                intent.putExtra("URL", getString(R.string.data_processing_agreement_url));
                startActivity(intent);
            }
        }
    }
}
