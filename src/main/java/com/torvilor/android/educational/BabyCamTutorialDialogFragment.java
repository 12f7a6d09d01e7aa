/*
 * Shows a frameless dialog with a transparent background that pages through the tutorial items
 * passed in its arguments. onCreate reads the list. onCreateView picks a layout from the first
 * item's type, wires the pager adapter and the dot indicator, and labels both command buttons from
 * the first item. The page-change listener relabels the buttons as the user swipes. Clicks are
 * matched by button text: start or next moves forward, while ok and skip notify the listener and
 * dismiss. Any other dismissal reports onActionCancel instead.
 */
package com.torvilor.android.educational;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

public class BabyCamTutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    private ViewPager viewPager;
    private BabyCamTutorialPagerAdapter babyCamTutorialPagerAdapter;
    /**
     * Starts empty, so the isEmpty checks work when no arguments are supplied. onCreate replaces
     * it with the deserialized list.
     */
    private List<BabyCamTutorialItem> babyCamTutorialList = new ArrayList<>();
    private LinearLayout dotsLayout;
	private LinearLayout mBottomLayout = null;
    private TextView[] dots;
    private ArloButton commandButton1;
    private ArloTextView commandButton2;

    private OnEducationalDialogActionListener onActionListener;
	/**
	 * The ok and skip paths clear this before dismissing, so onDismiss does not also report a
	 * cancel.
	 */
	private boolean bReportActionOnDismiss = true;

    /**
     * args should hold an ArrayList of BabyCamTutorialItem under the key that onCreate reads.
     */
    public static BabyCamTutorialDialogFragment newInstance(Bundle args)
    {
        BabyCamTutorialDialogFragment fragment = new BabyCamTutorialDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

        if (getArguments() != null)
        {
            // The cast needs the stored Serializable to be an ArrayList of BabyCamTutorialItem.
            babyCamTutorialList = (ArrayList<BabyCamTutorialItem>)getArguments().getSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST");
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {

        View rootView;

        // If the first item is BBCAddSound, the button-aligned layout is used; an empty list gets
        // the default layout.
        if(!babyCamTutorialList.isEmpty() && babyCamTutorialList.get(0).type == EducationalLayerItem.EducationalLayerItemType.BBCAddSound)
            rootView = inflater.inflate(R.layout.educational_babycam_tutorial_button_aligned, container, false);
        else
            rootView = inflater.inflate(R.layout.educational_babycam_tutorial, container, false);

        this.commandButton1 = (ArloButton) rootView.findViewById(R.id.command_button_1);
        this.commandButton1.setOnClickListener(this);

        this.commandButton2 = (ArloTextView) rootView.findViewById(R.id.command_button_2);
        this.commandButton2.setOnClickListener(this);

        if (!babyCamTutorialList.isEmpty())
        {
            // With items present, the second button starts hidden and is shown here only if the
            // first item's second title equals the skip string.
            this.commandButton2.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(babyCamTutorialList.get(0).buttonTitle2))
            {
                if (babyCamTutorialList.get(0).buttonTitle2.equals(getString(R.string.activity_skip)))
                {
                    SpannableString content = new SpannableString(getString(R.string.activity_skip));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    this.commandButton2.setText(content);

                    this.commandButton2.setVisibility(View.VISIBLE);
                }
            }
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.tutorial_view_pager);
        babyCamTutorialPagerAdapter = new BabyCamTutorialPagerAdapter(getActivity());
        // The listener is handed to the adapter only once, here, so setOnEducationalActionListener
        // must be called before the view is created to reach the pages.
        babyCamTutorialPagerAdapter.setOnEducationalDialogActionListener(onActionListener);
        babyCamTutorialPagerAdapter.setItems(babyCamTutorialList);
        viewPager.setAdapter(babyCamTutorialPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        dotsLayout = (LinearLayout) rootView.findViewById(R.id.circular_dots_layout);
        // Dots appear only for more than one page; with a single item the row is gone and no dots
        // are built.
        dotsLayout.setVisibility(babyCamTutorialList.size() > 1 ? View.VISIBLE : View.GONE);
		if (babyCamTutorialList.size() > 1)
			addBottomDots(0);

        if (!babyCamTutorialList.isEmpty() && !TextUtils.isEmpty(babyCamTutorialList.get(0).buttonTitle1))
            this.commandButton1.setText(babyCamTutorialList.get(0).buttonTitle1);

        // Any non-empty second title is shown. underlineSkipButton then replaces the text with the
        // underlined skip string when it matches.
        if (!babyCamTutorialList.isEmpty() && !TextUtils.isEmpty(babyCamTutorialList.get(0).buttonTitle2)) {
            this.commandButton2.setText(babyCamTutorialList.get(0).buttonTitle2);
            this.commandButton2.setVisibility(View.VISIBLE);

            underlineSkipButton(babyCamTutorialList.get(0));
        }

		mBottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layer);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Makes the window background transparent, so only the layout's own content is painted.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// This runs for every dismissal, including back press. It reports a cancel unless the ok
		// or skip path cleared the flag.
		if (bReportActionOnDismiss && (onActionListener != null))
		{
			onActionListener.onActionCancel();
		}
	}

    public void setOnEducationalActionListener(OnEducationalDialogActionListener listener) {
        this.onActionListener = listener;
    }

    /**
     * On each page change the listener rebuilds the dots and sets the first button from the item's
     * buttonTitle1. It hides the second button on every page except the first. Back on page 0,
     * that button reappears only when its title is the skip string.
     */
    protected ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
            BabyCamTutorialItem item = (BabyCamTutorialItem) babyCamTutorialPagerAdapter.getItems().get(position);
            commandButton1.setText(item.buttonTitle1);

            if (position != 0) commandButton2.setVisibility(View.GONE);
            else underlineSkipButton(item);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Rebuilds every dot from scratch on each call, one hollow circle per item, and hides the dots
     * of items whose canShowNavigationDot is false. The current page's dot is made solid; for
     * example, 3 items on page 1 give hollow, solid, hollow. currentPage must be a valid index
     * into the list.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[babyCamTutorialList.size()];
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            // The sizes are raw pixels: a 30x30 dot with a 20 px right margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
            params.setMargins(0, 0, 20, 0);
            dots[i].setLayoutParams(params);
            dots[i].setBackgroundResource(R.drawable.hollow_circle);

            dots[i].setVisibility(babyCamTutorialList.get(i).canShowNavigationDot ? View.VISIBLE : View.GONE);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setBackgroundResource(R.drawable.solid_circle);
    }

    private void underlineSkipButton(BabyCamTutorialItem babyCamTutorialItem) {
        if (!TextUtils.isEmpty(babyCamTutorialItem.buttonTitle2) && babyCamTutorialItem.buttonTitle2.equals(getString(R.string.activity_skip))) {
            SpannableString content = new SpannableString(getString(R.string.activity_skip));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            this.commandButton2.setText(content);

            this.commandButton2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the current page index plus the offset, so getItem(+1) is the next page.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

	@Override
	public void onClick(final View view)
	{

		// The action depends on the button's text: start or next (case ignored) moves forward a
		// page; the ok label, compared with case, closes the dialog.
		if (view.getId() == R.id.command_button_1) {
			int pageIndex = getItem(+1);

			if (view instanceof ArloButton) {

				ArloButton buttonView = (ArloButton) view;

				if (buttonView.getText().toString().equalsIgnoreCase(getString(R.string.bbc_tour_cta_start)) ||
					buttonView.getText().toString().equalsIgnoreCase(getString(R.string.bbc_tour_cta_next))) {
					// move to next
					viewPager.setCurrentItem(pageIndex);
				} else if (buttonView.getText().equals(getString(R.string.bbc_tour_cta_ok))) {
					// close the dialog
					if (onActionListener != null) {
						// The listener hears about ok before dismiss runs, and the flag is cleared
						// so onDismiss skips onActionCancel.
						onActionListener.onActionOk(false);
					}
					bReportActionOnDismiss = false;
					dismiss();
				}
			}
		}
		else if(view.getId() == R.id.command_button_2) {
			if (view instanceof ArloTextView) {

				ArloTextView buttonView = (ArloTextView) view;
				// toString on the underlined SpannableString gives the plain skip text, so this
				// comparison still matches.
				if (buttonView.getText().toString().equalsIgnoreCase(getString(R.string.activity_skip))) {
					// On this path dismiss is called before onActionSkip, the reverse of the ok
					// path.
					bReportActionOnDismiss = false;
					dismiss();
					if (onActionListener != null) {
						onActionListener.onActionSkip();
					}
				}
			}
		}
	}
}
