/*
 * Shows a dialog where the user types an address and picks from geocoded suggestions. Each edit
 * cancels any pending lookup and schedules a new one two seconds later on a one-thread scheduler,
 * so only a pause in typing reaches the geocoder. The scheduled runnable hops back to the UI
 * thread to call Geocoder, and its callback refills the shared hint list behind the adapter.
 * onCreate must run before onCreateDialog because the dialog uses the activity and initial address
 * captured there. Picking a hint reports it to the listener and cancels the dialog; stopping
 * cancels the pending lookup and dismisses, and destroying shuts the scheduler down.
 */
package com.torvilor.android.geo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.geo.OnLocationsFetchedCallback;
import com.torvilor.android.geo.geocoder.Geocoder;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.geocoder.GeocodingLocationsAdapter;
import com.torvilor.android.utils.AppseeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GeoAddressHintFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "com.torvilor.android.geo.view.GeoAddressHintFragment";

    private GeocodingLocationsAdapter mAdapter;
    /**
     * Backing list handed to the adapter and refilled in place, so the adapter shows changes only
     * after notifyDataSetChanged.
     */
    private List<GeocodingLocation> mHints = new ArrayList<>();
    private EditText mEditAddress;
    /**
     * Pending delayed lookup, or null when none is queued; cleared both on cancel and when results
     * arrive.
     */
    private ScheduledFuture mScheduledTask;
    private String mInitAddress;
    /**
     * Its single thread only waits out the typing delay; the geocoder call itself is posted back
     * to the UI thread.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Latest text typed, read when the delayed runnable fires; because every edit reschedules, the
     * lookup always uses the most recent text.
     */
    private String mAddress;
    private ListView mListViewItems;

    /**
     * Runs on the scheduler thread after the delay, skips blank text, and posts the geocoder
     * request through the activity captured in onCreate.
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
                            public void onLocationsFetched(List<GeocodingLocation> locations) {
                                onLocationHintsFetched(locations);
                            }
                        });
                    }
                });
            }
        }
    };
    private View mTextNotFound;
    private View mProgressBar;
    private View mResetButton;
    private GeoAddressHintFragment.OnGeoHintSelectedListener mListener;
    private Activity activity;

    public GeoAddressHintFragment() {
    }


    @Override
    public void onStop() {
        // Cancelling first keeps a queued lookup from running after the dialog has stopped.
        if (mScheduledTask != null) {
            mScheduledTask.cancel(true);
        }
        super.onStop();
        // The dialog is dismissed on every stop, even after state has been saved, instead of being
        // restored later.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // shutdownNow also interrupts a waiting task; after this the scheduler accepts no new
        // work, so this instance cannot schedule again.
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * The address travels in the arguments and is read back in onCreate; null is allowed and
     * leaves the field empty.
     */
    public static GeoAddressHintFragment newInstance(String address) {
        final Bundle extras = new Bundle(1);
        extras.putString("com.torvilor.android.ADDRESS", address);

        GeoAddressHintFragment fragment = new GeoAddressHintFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    public void setOnGeoHintSelectedListener(GeoAddressHintFragment.OnGeoHintSelectedListener listener) {
        mListener = listener;
    }

    public interface OnGeoHintSelectedListener {
        void onGeoHintSelected(GeocodingLocation location);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.geo_address_hint_fragment, null, false);
        // Shares mHints with the adapter, so later refills of that list show up once the adapter
        // is notified.
        mAdapter = new GeocodingLocationsAdapter(activity, R.layout.geo_address_hint_item_layout, mHints);


        mTextNotFound = view.findViewById(R.id.textNotFound);
        mResetButton = view.findViewById(R.id.imageReset);


        mProgressBar = view.findViewById(R.id.progressBar);
        mEditAddress = (EditText) view.findViewById(R.id.editAddress);
        AppseeUtils.markViewAsSensitive(mEditAddress);

        mEditAddress.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditAddress, 0);

        mListViewItems = (ListView) view.findViewById(R.id.listViewHints);
        AppseeUtils.markViewAsSensitive(mListViewItems);

        mListViewItems.setAdapter(mAdapter);
        mListViewItems.setOnItemClickListener(this);

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with length 0, which cancels any
                // pending lookup and hides all result views.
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

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke cancels the previous pending lookup, so typing "Main St" quickly
                // produces one request, two seconds after the last key.
                if (mScheduledTask != null) {
                    mScheduledTask.cancel(true);
                    mScheduledTask = null;
                }
                // Any non-empty text hides old results and shows progress, but a lookup is
                // scheduled only when the text has a non-blank character.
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
        // Set after the watcher is attached, so a prefilled address triggers its own delayed
        // lookup at once.
        if (mInitAddress != null) {
            mEditAddress.setText(mInitAddress);
        }


        builder.setView(view)
                // Add action buttons
                .setNegativeButton(getString(R.string.activity_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept because the delayed runnable runs off the UI thread and needs an activity to post
        // the geocoder call back to.
        this.activity = getActivity();
        Bundle extras = getArguments();
        if (extras != null) {
            mInitAddress = extras.getString("com.torvilor.android.ADDRESS");
        }
    }

    /**
     * Geocoder callback; view changes are posted to the views, so they run on the main thread
     * whichever thread delivers the result.
     */
    public void onLocationHintsFetched(final List<GeocodingLocation> locationHints) {
        mScheduledTask = null;
        // Null or empty results show the not-found text and leave the earlier entries of mHints
        // untouched, though the list stays hidden.
        if (locationHints == null || locationHints.isEmpty()) {
            mTextNotFound.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mTextNotFound.setVisibility(View.VISIBLE);
                }
            });
            return;
        }
        mHints.clear();
        for (GeocodingLocation hint : locationHints) {
            // Only entries with a non-blank address are kept; if all are filtered out, the
            // not-found branch below runs.
            if (hint != null && !hint.getAddress().trim().isEmpty()) {
                mHints.add(hint);
            }
        }

        if (mHints.isEmpty()) {
            mTextNotFound.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mTextNotFound.setVisibility(View.VISIBLE);
                }
            });
            return;
        }



        // mHints was already changed on the calling thread; the adapter is notified only inside
        // the posted runnable.
        mListViewItems.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
                mListViewItems.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The position indexes the adapter backed by mHints; the dialog is cancelled whether or not a
     * listener is set.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (mListener != null) {
            mListener.onGeoHintSelected(mAdapter.getGeoHintLocation(position));
        }
        getDialog().cancel();
    }

    /**
     * Required by View.OnClickListener, but no view registers this fragment as its listener, so it
     * does nothing.
     */
    @Override
    public void onClick(View view) {
    }
}
