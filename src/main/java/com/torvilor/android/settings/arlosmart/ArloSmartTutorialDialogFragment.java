/*
 * Shows a tutorial as a dialog of swipeable pages, built from a list of ArloSmartTutorialItem read
 * from the fragment arguments in onCreate. onViewCreated connects the pager, its adapter and a
 * circle indicator, and fills the two buttons from the first item. The page change listener then
 * keeps the indicator and button labels matched to the shown page. When auto scroll is on,
 * onActivityCreated starts a Handler loop that advances one page per interval until the user first
 * touches the pager or the view is destroyed. Button clicks go to an OnArloSmartDialogListener set
 * by the host.
 */
package com.torvilor.android.settings.arlosmart;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.widget.RecordingViewPager;

public class ArloSmartTutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Tag of the fragment.
     */
    public static final String TAG = "ArloSmartTutorialDialogFragment";


    /**
     * Default auto scroll seconds.
     */
    private static final int DEFAULT_AUTO_SCROLL_SECONDS = 3;

    /**
     * Parameters used to configure dialog fragment.
     */
    private List<ArloSmartTutorialItem> arloSmartTutorialList = new ArrayList<>();
    /**
     * Delay between automatic page moves in seconds; it is multiplied by 1000 when posted, so the
     * default 3 gives 3000 ms.
     */
    private int autoScrollSeconds = DEFAULT_AUTO_SCROLL_SECONDS;
    /**
     * Cleared on the first touch of the pager, after which auto scroll stays off for the rest of
     * this fragment instance.
     */
    private boolean enableAutoScroll = true;

    private OnArloSmartDialogListener onActionListener;

    /**
     * Created only when auto scroll is enabled, so it stays null otherwise; onDestroyView clears
     * it again.
     */
    private Handler mHandler;
    /**
     * Moves to the next page and wraps from the last back to the first (with three items: 0, 1, 2,
     * 0), then reposts itself, so it runs until its callbacks are removed.
     */
    private Runnable mAutoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the fragment is detached, the runnable neither moves nor reposts, which ends
            // the loop.
            if(isAdded()) {
                int page = viewPager.getCurrentItem();
                if ( page < arloSmartTutorialPagerAdapter.getCount() - 1) {
                    page++;
                } else {
                    page = 0;
                }
                viewPager.setCurrentItem(page, true);

                // schedule next auto scroll run
                mHandler.postDelayed(mAutoScrollRunnable, autoScrollSeconds * 1000);
            }
        }
    };

    /**
     * Views used in layout.
     */
    private RecordingViewPager viewPager;
    private ArloSmartTutorialPagerAdapter arloSmartTutorialPagerAdapter;
    private CirclePageIndicator pageIndicator;
    private ArloButton primaryButton;
    private ArloTextView secondaryButton;

    /**
     * The item is read from the adapter's list, which is the same list object this fragment holds.
     */
    protected ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageSelected(int position) {
            pageIndicator.setCurrentItem(position);

            ArloSmartTutorialItem currentItem = arloSmartTutorialPagerAdapter.getItems().get(position);
            primaryButton.setText(currentItem.primaryButton);

            // An item with no secondary label hides that button for its page.
            if (TextUtils.isEmpty(currentItem.secondaryButton)) {
                secondaryButton.setVisibility(View.GONE);
            } else {
                secondaryButton.setText(currentItem.secondaryButton);
                secondaryButton.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };


    /**
     * The framework needs a public no-argument constructor to recreate the fragment; configuration
     * arrives through the arguments set in newInstance.
     */
    public ArloSmartTutorialDialogFragment () {
        // empty
    }

    /**
     * Creates a new instance of this fragment with the given arguments.
     */
    public static ArloSmartTutorialDialogFragment newInstance(Bundle args) {
        ArloSmartTutorialDialogFragment fragment = new ArloSmartTutorialDialogFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null) {
            // The list is stored as a Serializable ArrayList under this key, and the cast assumes
            // it holds ArloSmartTutorialItem values; a missing list leaves the tutorial empty.
            ArrayList<ArloSmartTutorialItem> list = (ArrayList<ArloSmartTutorialItem>) bundle.getSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST");
            if (list!= null) {
                arloSmartTutorialList.addAll(list);
            }

            // Missing keys fall back to auto scroll on and the default interval.
            enableAutoScroll = bundle.getBoolean("com.torvilor.android.ARLO_SMART_TUTORIAL_ENABLE_AUTO_SCROLL", true);

            autoScrollSeconds = bundle.getInt("com.torvilor.android.ARLO_SMART_TUTORIAL_AUTO_SCROLL_SECONDS", DEFAULT_AUTO_SCROLL_SECONDS);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_arlo_smart_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        primaryButton = (ArloButton) view.findViewById(R.id.arlo_smart_tutorial_primary_button);
        primaryButton.setOnClickListener(this);
        secondaryButton = (ArloTextView) view.findViewById(R.id.arlo_smart_tutorial_secondary_button);
        secondaryButton.setOnClickListener(this);

        viewPager = (RecordingViewPager) view.findViewById(R.id.arlo_smart_tutorial_view_pager);
        // The adapter receives the fragment's own list rather than a copy, so both see the same
        // items.
        arloSmartTutorialPagerAdapter = new ArloSmartTutorialPagerAdapter(getActivity());
        arloSmartTutorialPagerAdapter.setItems(arloSmartTutorialList);
        viewPager.setAdapter(arloSmartTutorialPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.arlo_smart_tutorial_page_indicator);
        pageIndicator.setFillColor(getResources().getColor(R.color.arlo_green));
        pageIndicator.setPageColor(getResources().getColor(R.color.arlo_gray));
        pageIndicator.setStrokeWidth(0.f);
        pageIndicator.setRadius(PixelUtil.dpToPx(getActivity(), 5));
        pageIndicator.setRecordingViewPager(viewPager);
        // With no items, nothing is preselected and the buttons keep their inflated text.
        // Otherwise the first item's labels are applied here, because the listener only reacts to
        // page changes.
        if(!arloSmartTutorialList.isEmpty()) {
            pageIndicator.setCurrentItem(0);

            if (!TextUtils.isEmpty(arloSmartTutorialList.get(0).primaryButton)) {
                primaryButton.setText(arloSmartTutorialList.get(0).primaryButton);
            }

            // The secondary button is shown only when the first item has a label; otherwise its
            // visibility is left as inflated.
            if (!TextUtils.isEmpty(arloSmartTutorialList.get(0).secondaryButton)) {
                secondaryButton.setText(arloSmartTutorialList.get(0).secondaryButton);
                secondaryButton.setVisibility(View.VISIBLE);
            }
        }

        // A single page gets no indicator, and INVISIBLE rather than GONE keeps its space in the
        // layout.
        if (arloSmartTutorialList.size() == 1) {
            pageIndicator.setVisibility(View.INVISIBLE);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first move is posted one interval after the activity is created, for example 3000 ms
        // with the default.
        if (enableAutoScroll) {
            mHandler = new Handler();
            mHandler.postDelayed(mAutoScrollRunnable, autoScrollSeconds * 1000);

            // The touch listener is attached only when auto scroll is on, and the first
            // ACTION_DOWN stops the loop for good.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    /* if user touches the view, stop auto scroll */
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && enableAutoScroll) {
                        enableAutoScroll = false;
                        mHandler.removeCallbacks(mAutoScrollRunnable);
                    }

                    // Returning false lets the pager still handle the touch, so swiping keeps
                    // working.
                    return false;
                }
            });

        }
    }

    @Override
    public void onResume() {
        // The window is sized on each resume and again on a configuration change, since the screen
        // size may differ after rotation.
        setLayout();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setLayout();
        super.onConfigurationChanged(newConfig);
    }

    private void setLayout(){
        final Window window = getDialog().getWindow();
        final Point screen = new Point();

        window.getWindowManager().getDefaultDisplay().getSize(screen);
        // The dialog takes 92% of screen width and 90% of height, truncated; a 1080 x 1920 screen
        // gives 993 x 1728.
        window.setLayout((int) (screen.x * .92), (int) (screen.y * .90));

        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops every pending auto scroll post so the runnable never runs after the view is gone.
        // The null check covers the case where auto scroll was never enabled.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Set action listener.
     *
     * @param listener listener notified of primary and secondary button clicks
     */
    public void setOnArloSmartListener(OnArloSmartDialogListener listener) {
        this.onActionListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the matching callback and passes this fragment so the host can
        // act on it; clicks are ignored while no listener is set.
        if (v.getId() == R.id.arlo_smart_tutorial_primary_button) {

            if (onActionListener != null) {
                onActionListener.onPrimaryActionClick(this);
            }
        } else if (v.getId() == R.id.arlo_smart_tutorial_secondary_button) {

            if (onActionListener != null) {
                onActionListener.onSecondaryActionClick(this);
            }
        }
    }
}
