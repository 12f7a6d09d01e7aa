/*
 * A tutorial dialog that reads a serialized list of EducationalItems from its arguments and shows
 * them in a pager, with a dot indicator when there is more than one page. OK and secondary taps
 * are reported to an optional listener. The setters configure flags and texts that onCreateView
 * reads once, so they must be called before the view is created. Its own layout-change callback
 * then sizes the dialog window to its content, capped below the screen height.
 */
package com.torvilor.android.educational;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.widget.ArloCheckBox;
import com.torvilor.android.widget.PixelUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import tv.danmaku.ijk.media.widget.RecordingViewPager;

/**
 * Pages through the EducationalItems passed in the arguments and resizes its window on every
 * layout change of the root view.
 */
public class EducationalDialogFragment extends DialogFragment implements View.OnLayoutChangeListener {
	public static final String TAG = EducationalDialogFragment.class.getName();

	/**
	 * Optional; both buttons null-check it before calling.
	 */
	private OnEducationalDialogActionListener onActionListener;
	private boolean bShowCheckbox = true;
	private boolean bShowSecondaryButton = false;
	private boolean bDismissOnOk = true;
	private String sBtnOkText;
	private String sBtnSecondaryText;
	/**
	 * -1 means no color was set, and the indicator then uses black.
	 */
	private int indicatorFillColor = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.educational_dialog_layout, null);

		RecordingViewPager pager = (RecordingViewPager) v.findViewById(R.id.educational_dialog_viewpager);
		pager.setHeightAsMaxChildHeight(true);
		ArrayList<EducationalItem> items;

		try {
			// The cast is unchecked. A missing arguments bundle or a value of the wrong type lands
			// in the catch. A null or empty list also dismisses, but the inflated view is still
			// returned because onCreateView must return one.
			items = (ArrayList<EducationalItem>) getArguments().getSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST");

			if (items == null || items.isEmpty()) {
				dismiss();
				return v;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception when reading ArrayList from arguments. Message: " + ex.getMessage());
			dismiss();
			return v;
		}

		// The layout type falls back to 1 when the key is absent.
		int layoutType = getArguments().getInt("com.torvilor.android.EDUCATIONAL_ITEMS_LAYOUT", 1);

		EducationalViewPagerAdapter adapter = new EducationalViewPagerAdapter(items);
		adapter.setLayoutType(layoutType);
        pager.setAdapter(adapter);
        // The negative margin makes neighboring pages overlap by 1 dp.
        pager.setPageMargin(-PixelUtil.dpToPx(getActivity(), 1));

        final Resources resources = getResources();
        final CirclePageIndicator circlePageIndicator = (CirclePageIndicator) v.findViewById(R.id.educational_dialog_circle_page_indicator);
        if (items.size() > 1) {
        	circlePageIndicator.setFillColor(indicatorFillColor != -1 ? indicatorFillColor : resources.getColor(android.R.color.black));
            circlePageIndicator.setPageColor(resources.getColor(R.color.arlo_gray));
            circlePageIndicator.setStrokeWidth(0);
            circlePageIndicator.setRadius(PixelUtil.dpToPx(getActivity(), 5));
            circlePageIndicator.setRecordingViewPager(pager);
        } else {
        	circlePageIndicator.setVisibility(View.GONE);
        }

		final ArloCheckBox checkBoxDontShowAgain = (ArloCheckBox) v.findViewById(R.id.educational_dialog_checkbox_dont_show_again);
		final Button btnOk = (Button) v.findViewById(R.id.educational_dialog_ok_button);
		if (sBtnOkText != null) {
			btnOk.setText(sBtnOkText);
		}
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onActionListener != null) {
                    // Passes the inverse of the checkbox, so an unchecked box reports true.
                    onActionListener.onActionOk(!checkBoxDontShowAgain.isChecked());
                }
				if (bDismissOnOk) {
					dismiss();
				}
            }
        });


		if (!bShowCheckbox) {
			checkBoxDontShowAgain.setVisibility(View.GONE);
		}

		final Button btnCancel = (Button) v.findViewById(R.id.educational_dialog_secondary_button);
		if (sBtnSecondaryText != null) {
			btnCancel.setText(sBtnSecondaryText);
		}
		// The secondary button is wired only when enabled, and any tap on it dismisses; otherwise
		// it is hidden.
		if (bShowSecondaryButton) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onActionListener != null) {
						onActionListener.onActionCancel();
					}
					dismiss();
				}
			});
		} else {
			btnCancel.setVisibility(View.GONE);
		}

		v.addOnLayoutChangeListener(this);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		try {

			// requestFeature must run before content is added to the window, which is why this
			// happens in onCreateDialog; a failure is only logged.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {
			Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
		}
		return dialog;
	}

	public void setOnEducationalActionListener(OnEducationalDialogActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	public void setShowCheckbox(boolean bShowCheckbox) {
		this.bShowCheckbox = bShowCheckbox;
	}

	public void setIndicatorFillColor(int color) {
		this.indicatorFillColor = color;
	}

	public void setShowSecondaryButton(boolean bShowSecondaryButton) {
		this.bShowSecondaryButton = bShowSecondaryButton;
	}

	public void setsBtnOkText(String sBtnOkText) {
		this.sBtnOkText = sBtnOkText;
	}

	public void setsBtnSecondaryText(String sBtnSecondaryText) {
		this.sBtnSecondaryText = sBtnSecondaryText;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// The callback can run while the fragment has no dialog or window, and nothing is resized
		// then.
		if (getDialog() == null || getDialog().getWindow() == null)
			return;

		int maxHeight = 0;
		Point size = new Point();
		getDialog().getWindow().getWindowManager().getDefaultDisplay().getSize(size);
		// Example: a display 1920 px tall caps the height at 1890. A 2100 px ScrollView child gets
		// 1890, and an 800 px child gets 800.
		maxHeight = size.y-30;

		int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		// Only a ScrollView root with a child gets a fixed height; anything else stays
		// WRAP_CONTENT.
		if (v!=null && v instanceof ScrollView){
			ViewGroup vp = ((ViewGroup) v);

			if (vp.getChildCount()>0 && vp.getChildAt(0)!=null){
				dialogHeight = Math.min(vp.getChildAt(0).getMeasuredHeight(), maxHeight);
			}
		}


			getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, dialogHeight);
	}
}
