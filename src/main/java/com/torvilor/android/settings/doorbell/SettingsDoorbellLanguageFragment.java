/*
 * Lets the user choose the audio language of one doorbell. On view creation it resolves the
 * doorbell from the UNIQUE_ID argument and loads its cached model, building an unsaved one with a
 * default tag when none exists. It then requests the available languages and shows them as tick
 * items, sorted with English variants first, with the current language ticked. A tap on a row or
 * on its tick goes through processRefreshSelection. When the language changes, it saves the new
 * tag, passes the save a callback that deletes the old language's audio files, and fetches the QRM
 * list for the new language behind a wait dialog. The pending language request is kept in
 * languagesTask so onDestroyView can cancel it.
 */
package com.torvilor.android.settings.doorbell;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.ArloSmartDeviceCacheModel;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.QRMManager;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Doorbell audio language selection fragment.
 *
 */
public class SettingsDoorbellLanguageFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener
{

    private static final String TAG = SettingsDoorbellLanguageFragment.class
            .getName();

    /**
     * Backs the adapter and is refilled on the UI thread when languages arrive; onItemClick
     * indexes it directly by list position, since the list has no header rows.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private ListView mListView;
    private EntryAdapter mAdapter;
    private DoorbellInfo mDoorbellInfo;
    private ProgressBar pbLoading;
    /**
     * Holds the doorbell's language tag; when the database has no entry it lives only in memory
     * until the user picks a different language.
     */
    ArloSmartDeviceCacheModel mDeviceCacheModel;
    /**
     * The language currently shown as ticked; it is always compared by language tag string, not by
     * Locale equality.
     */
    Locale mCurrentLocale;

    @Override
    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(null, null, null, null, R.layout.settings_doorbell_language, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view)
    {
        View header = view.findViewById(R.id.settings_bar_doorbell);
        if (header == null)
            return;
        // Back label, screen title, and no right-hand command.
        String[] tittles = { getBackString(), getString(R.string.a9a5e47e5d049ebe6b58467336720ac15), null };
        bar.setup(header, tittles, null, this);
    }

    /**
     * Tap in toolbar.
     */
    @Override
    public void onTextCmdClick(String label)
    {
        if ( label.equals(getBackString()))
        {
            onBack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
             @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If no doorbell matches, the fragment schedules its finish and returns before any list
        // setup, so the handlers below never run on an unset model.
        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
        if (mDoorbellInfo == null) {
            delayedFinish();
            return view;
        }
        DatabaseModelController controller = new DatabaseModelController();
        mDeviceCacheModel = controller.getArloSmartDeviceCacheModel(mDoorbellInfo.getUniqueId());
        // The database is closed as soon as the cached model has been read.
        controller.CloseDatabase();
        if (mDeviceCacheModel == null)
        {
            mDeviceCacheModel = new ArloSmartDeviceCacheModel();
            mDeviceCacheModel.setUniqueId(mDoorbellInfo.getUniqueId());
            // The saved QRM language preference wins; US English ("en-US") is only the fallback
            // when that preference is null.
            String languageTag = VuezoneModel.getDefaultQRMLanguagePreference();
            if (languageTag == null)
            {
                languageTag = Locale.US.toLanguageTag(); //Set default language to be US English
            }
            mDeviceCacheModel.setLanguageTag(languageTag);
        }
        mCurrentLocale = Locale.forLanguageTag(mDeviceCacheModel.getLanguageTag());

        pbLoading = view.findViewById(R.id.pbListLoading);
        mListView = view.findViewById(R.id.listView_language_settings);
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(this);
        mAdapter = new EntryAdapter(getActivity(), mItems);
        // Tick taps come back through onCheckClick, row taps through onItemClick; both end in
        // processRefreshSelection.
        mAdapter.setOnCheckClickedListener(this);
        mListView.setAdapter(mAdapter);
        // Filled by the request below and only read inside its callback.
        ArrayList<Locale> list = new ArrayList<>();
        setLoading(true);
        // The task handle is cleared first, so a later onDestroyView does not cancel a request
        // that has already finished.
        languagesTask = HttpApi.getInstance().getDoorbellAudioLanguages(list, (isOK, successStatusCode, errorStatusCode) -> {
            languagesTask = null;
            if (isOK)
            {
                // Sorting and adapter changes run on the UI thread because they touch views and
                // the adapter's backing list.
                getActivity().runOnUiThread(() -> {
                    // The US display name of plain "en", that is "English", so any locale whose US
                    // name contains it counts as an English variant.
                    String englishDisplaySuffix = new Locale("en").getDisplayName(Locale.US);
                    // Default English (no accent)
                    // first, then the other languages
                    Collections.sort(list, (leftLocale, rightLocale) -> {
                        String left = leftLocale.getDisplayName(Locale.US);
                        String right = rightLocale.getDisplayName(Locale.US);
                        if(left.contains(englishDisplaySuffix) && !right.contains(englishDisplaySuffix))
                        {
                            return -1;
                        }
                        else if(!left.contains(englishDisplaySuffix) && right.contains(englishDisplaySuffix))
                        {
                            return 1;
                        }
                        else if(left.contains(englishDisplaySuffix) && right.contains(englishDisplaySuffix))
                        {
                            // For example, "English (United States)" sorts before "English (United
                            // Kingdom)", and both sort before plain "English", which would come
                            // first in ascending order.
                            return right.compareTo(left); //English variants in reverse alphabetical order
                        }
                        else
                        {
                            // Non-English languages are ascending by US display name, for example
                            // "French" before "German".
                            return left.compareTo(right);
                        }
                    });
                    mItems.clear();
                    mItems.addAll(Stream.of(list).map(language -> {
                        // The label uses the device's default locale, while the sort used US
                        // names, so the shown order can look non-alphabetical in other locales.
                        EntryItemCheck item = new EntryItemCheck(language.getDisplayName(), null);
                        item.setItemObject(language);
                        item.setTickIcon(true);
                        item.setClickable(true);
                        // Only the selected row shows a tick.
                        item.setHideTickIfNotSelected(true);
                        if (language.toLanguageTag().equals(mCurrentLocale.toLanguageTag()))
                        {
                            item.setSelected(true);
                        }
                        return item;
                    }).toList());
                    mAdapter.notifyDataSetChanged();
                });
            }
            else
            {
                Log.e(TAG, "get greetings failed: " + errorStatusCode);
            }
            setLoading(false);
        });
        return view;
    }

    /**
     * Display the progress bar
     *
     * @param bLoading true to display
     */
    private void setLoading(boolean bLoading)
    {
        // INVISIBLE rather than GONE keeps the list's layout space while the spinner shows.
        mListView.setVisibility(bLoading ? View.INVISIBLE : View.VISIBLE);
        pbLoading.setVisibility(bLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Item item = mItems.get(position);
        processRefreshSelection(item);
    }

    @Override
    public void onCheckClick(EntryItemCheck item)
    {
        processRefreshSelection(item);
    }

    /**
     * Clears every tick and then ticks the given item, so exactly one row is selected; the cast
     * holds because each row is built as an EntryItemCheck.
     */
    private void processRefreshSelection(Item item)
    {
        for (Item i : mItems)
        {
            if (i.isCheck())
            {
                ((EntryItemCheck) i).setSelected(false);
            }
        }
        ((EntryItemCheck) item).setSelected(true);
        final Locale selectedLocale = (Locale) item.getItemObject();
        // Re-tapping the current language only redraws; nothing is saved or fetched.
        if (!selectedLocale.toLanguageTag().equals(mCurrentLocale.toLanguageTag()))
        {
            mDeviceCacheModel.setLanguageTag(selectedLocale.toLanguageTag());
            DatabaseModelController controller = new DatabaseModelController();
            // The old locale is captured before mCurrentLocale is overwritten, so the delete
            // callback removes the previous language's files, not the new one's.
            Locale localeToDelete = mCurrentLocale;
            controller.saveArloSmartDeviceCacheModel(mDeviceCacheModel, () -> QRMManager.getInstance().deleteAudioFilesForLanguage(getActivity(), localeToDelete.toLanguageTag()));
            mCurrentLocale = selectedLocale;
            applyLanguageChange();
            controller.CloseDatabase();
        }
        // Redraws in both cases so the moved tick is shown.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the QRM list for the selected language while a wait dialog is shown.
     */
    private void applyLanguageChange()
    {
        // The wait dialog is stopped in the fetch callback whatever the result.
        AppSingleton.getInstance().startWaitDialog(getActivity());//  start the wait dialog
        // Passed to the fetch to be filled; this method never reads it.
        ArrayList list = new ArrayList<>();
        QRMManager.getInstance().fetchQRMList(getActivity(), list,
                mCurrentLocale.toLanguageTag(),
                (isOK, successStatusCode, errorStatusCode) -> {
                    AppSingleton.getInstance().stopWaitDialog();
                });
    }

    /**
     * The in-flight language request, or null once its callback has run or the view is destroyed.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> languagesTask;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancels the language request if it has not reported back, so its callback is not run for
        // a destroyed view.
        if (languagesTask != null)
        {
            languagesTask.cancel(true);
            languagesTask = null;
        }
    }
}
