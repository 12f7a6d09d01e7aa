/*
 * Section header that inflates its layout and shows a bold title, set at construction and
 * changeable through setTitle.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;

public class DeviceSectionView extends RelativeLayout {

	private ArloTextView mTextView;

	private String mTitle;

	/**
	 * The title must be stored before setup runs, because setup writes it into the text view.
	 */
	public DeviceSectionView(Context context, String title) {
		super(context);
		mTitle = title;
		setup();
	}

	private void setup() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.device_section_view, this, true);

		mTextView = (ArloTextView) findViewById(R.id.list_item_section_text);
		mTextView.setTypeface(AppTypeface.BOLD);
		mTextView.setText(mTitle);
	}

	public void setTitle(String title) {
		mTitle = title;

		if (mTextView != null) {

			// The text change runs later on the UI thread through post, while getTitle returns the
			// new title at once.
			post(new Runnable() {

				@Override
				public void run() {
					mTextView.setText(mTitle);
				}
			});
		}
	}

	public String getTitle() {
		return mTitle;
	}
}
