/*
 * A dialog that suggests geocoded matches while the user types an address and reports the one
 * picked. Each text change cancels any pending lookup and schedules a new one two seconds later on
 * a single-thread scheduler. The scheduled runnable reads the latest text, moves to the UI thread
 * and asks Geocoder for matches. onLocationHintsFetched filters the results into the list shared
 * with the adapter and switches between the progress bar, the list and the not-found text. A tap
 * passes the chosen location to the listener.
 */
package com.torvilor.android.geo;

import com.torvilor.android.geo.geocoder.GeocodingLocation;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.appsee.Appsee;
import com.torvilor.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import com.torvilor.android.geo.geocoder.Geocoder;

public class GeoAddressHintFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = GeoAddressHintFragment.class.getName();

    /**
     * This same list instance is given to the adapter, so changes here appear after
     * notifyDataSetChanged.
     */
    private List<GeocodingLocation> mHints = new ArrayList<>();
    /**
     * Captured in onCreate, which runs before onCreateDialog. It is used there and by the fetch
     * runnable.
     */
    private Activity activity;
    private ListView mListViewItems;
    /**
     * The latest typed text. It is written on the UI thread and read by the scheduled runnable
     * when that fires.
     */
    private String mAddress;
    private EditText mEditAddress;
    private GeocodingLocationsAdapter mAdapter;
    private View mResetButton;
    private View mTextNotFound;
    private String mInitAddress;

    private OnGeoHintSelectedListener mListener;

    private View mProgressBar;
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * The pending debounced lookup, or null when none is waiting. It is cleared when the text
     * changes and when results arrive.
     */
    private ScheduledFuture mScheduledTask;

    @Override
    public void onStop() {
        // Stopping cancels any pending lookup and dismisses the dialog, allowing state loss, so
        // the dialog is closed rather than kept across a stop.
        if (mScheduledTask != null)
            mScheduledTask.cancel(true);
        super.onStop();
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // shutdownNow stops the scheduler thread, so no lookup can be scheduled after this.
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs on the scheduler thread. It checks the text again and makes the Geocoder call on the UI
     * thread through runOnUiThread.
     */
    private Runnable mFetchRunnable = new Runnable() {
        @Override
        public void run() {

            if (mAddress != null && !mAddress.trim().isEmpty()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Geocoder.getInstance().fetchLocationsForAddress(mAddress, new OnLocationsFetchedCallback() {
                            @Override
                            public void onLocationsFetched(List<GeocodingLocation> geocodingLocations) {
                                onLocationHintsFetched(geocodingLocations);
                            }
                        });
                    }
                });
            }
        }
    };


    public interface OnGeoHintSelectedListener {
        void onGeoHintSelected(GeocodingLocation location);
    }

    /**
     * The initial address is stored in the arguments, read back in onCreate, and put into the edit
     * field by onCreateDialog.
     */
    public static GeoAddressHintFragment newInstance(String initAddress) {
        Bundle args = new Bundle(1);
        args.putString("com.torvilor.android.ADDRESS", initAddress);

        GeoAddressHintFragment fragment = new GeoAddressHintFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnGeoHintSelectedListener(OnGeoHintSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.geo_address_hint_fragment, null, false);
        mAdapter = new GeocodingLocationsAdapter(activity, R.layout.geo_address_hint_item_layout, mHints);
        mTextNotFound = v.findViewById(R.id.textNotFound);
        mResetButton = v.findViewById(R.id.imageReset);
        mProgressBar = v.findViewById(R.id.progressBar);
        mEditAddress = ((EditText) v.findViewById(R.id.editAddress));
        Appsee.markViewAsSensitive(mEditAddress);

        //Open keyboard automatically
        mEditAddress.requestFocus();
        // Focus is requested and the input method is asked to show the keyboard as soon as the
        // dialog view is built.
        InputMethodManager keyboard = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(mEditAddress, 0);

        mListViewItems = (ListView) v.findViewById(R.id.listViewHints);
        Appsee.markViewAsSensitive(mListViewItems);
        mListViewItems.setAdapter(mAdapter);
        mListViewItems.setOnItemClickListener(this);

        // Clearing the text goes through the text watcher, which hides the progress bar, the list
        // and the not-found text.
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditAddress.setText("");
            }
        });

        mEditAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Debounce: typing "Ma" and then "Main" within two seconds cancels the first lookup,
            // so only "Main" is fetched, two seconds after the last change. Text made only of
            // whitespace shows the progress bar but schedules nothing.
            @Override
            public void afterTextChanged(Editable s) {
                if (mScheduledTask != null) {
                    mScheduledTask.cancel(true);
                    mScheduledTask = null;
                }

                if (s.length() >= 1) {
                    mTextNotFound.setVisibility(View.GONE);
                    mListViewItems.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);

                    mAddress = s.toString();
                    if (!mAddress.trim().isEmpty())
                        mScheduledTask = mScheduler.schedule(mFetchRunnable, 2, TimeUnit.SECONDS);
                } else {
                    mTextNotFound.setVisibility(View.GONE);
                    mListViewItems.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        });

        // Setting the text fires the watcher, which must already be attached. A non-blank initial
        // address is therefore looked up two seconds after the dialog is built.
        if (mInitAddress != null)
            mEditAddress.setText(mInitAddress);

        builder.setView(v)
                .setNegativeButton(getString(R.string.activity_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                getDialog().cancel();
                            }
                        }
                );

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            mInitAddress = args.getString("com.torvilor.android.ADDRESS");
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Called by the Geocoder callback. A null or empty result shows the not-found text and leaves
     * the old hints in the hidden list. Otherwise, entries that are null or have a blank address
     * are dropped: [A "Main St", null, B "  "] keeps only A. View updates are posted so they run
     * on the UI thread.
     */
    public void onLocationHintsFetched(List<GeocodingLocation> addresses) {
        mScheduledTask = null;
        if (addresses != null && !addresses.isEmpty()) {
            mHints.clear();

            for (GeocodingLocation location : addresses) {
                if (location != null && !location.getAddress().trim().isEmpty()) {
                    mHints.add(location);
                }
            }

            if (!mHints.isEmpty()) {
                mListViewItems.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.GONE);
                        mListViewItems.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mTextNotFound.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        mTextNotFound.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            mTextNotFound.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mTextNotFound.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The listener is optional; the dialog is cancelled either way.
        if (mListener != null)
            mListener.onGeoHintSelected(mAdapter.getGeoHintLocation(i));
        getDialog().cancel();
    }

}
