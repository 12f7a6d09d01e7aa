/*
 * An EditText that recolors its background and text after each edit, depending on whether the text
 * is empty, longer than a maximum length, or matching a regular expression. It can also insert an
 * error label under itself in its parent. The constructors read XML attributes and then call
 * setup, which registers the watcher and sets the starting colors. setWidgetColors picks a
 * drawable through generateBackgroundResource and, on a good verdict, removes any shown label
 * through InlineErrorDisplay. The label and any sibling moved under it are kept in fields so that
 * a later dismissal can undo the layout change.
 */
package com.torvilor.android.setup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.ValidationUtils;
import com.torvilor.android.widget.ArloTextView;

public class EditTextVerified extends EditText {

	private final static String TAG = EditTextVerified.class.getCanonicalName();


	/**
	 * Null means any text passes. The value can also come from the verifiedRegExp attribute, and
	 * it is read again on every edit, so a change applies from the next edit onward.
	 */
	public String regExp = null;
	private boolean isRounded = false;
	private boolean isBackgroundEnabled = true;
	/**
	 * Null means no limit, and no XML attribute sets it. The check is length > maxLength, so with
	 * maxLength 5 a five-character text still goes on to the regex check.
	 */
	public Integer maxLength = null;
	
	/**
	 * setup replaces this with its own watcher. setTextWatcher only swaps the stored reference and
	 * does not register or unregister any listener.
	 */
	private VerifiedTextWatcher textWatcher;
	
	public EditTextVerified(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In layout-editor preview all of this is skipped, so colorBadText stays 0 and no watcher
		// is attached.
		if (!this.isInEditMode()) {
			colorBadText = AppSingleton.getInstance().getResources().getColor(R.color.ng_warm_red);
			parseAttributes(context, attrs);
			setup();
		}
	}

	public EditTextVerified(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			colorBadText = AppSingleton.getInstance().getResources().getColor(R.color.ng_warm_red);
			parseAttributes(context, attrs);
			setup();
		}
	}

	/**
	 * With no AttributeSet the defaults apply: background enabled, not rounded, no regex.
	 */
	public EditTextVerified(Context context) {
		super(context);	
		if (!this.isInEditMode()) {
			colorBadText = AppSingleton.getInstance().getResources().getColor(R.color.ng_warm_red);
			setup();
		}
	}

	public String getRegExp() {
		return regExp;
	}

	public void setRegExp(String regExp) {
		this.regExp = regExp;
	}
	
	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public VerifiedTextWatcher getTextWatcher() {
		return textWatcher;
	}

	public void setTextWatcher(VerifiedTextWatcher textWatcher) {
		this.textWatcher = textWatcher;
	}

	private void parseAttributes(Context context, AttributeSet attrs)
	{
		// Only the three attributes below are read, and any other index falls through. Attributes
		// absent from the XML are not iterated, so their fields keep the values they were declared
		// with.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.EditTextVerifiedAttrs, 0, 0);

		final int N = attributes.getIndexCount();
		for (int i = 0; i < N; ++i)
		{
			int attr = attributes.getIndex(i);
			// Cases are indices into EditTextVerifiedAttrs.
			switch (attr)
			{
				case R.styleable.EditTextVerifiedAttrs_verifiedBackgroundEnabled:
					isBackgroundEnabled = attributes.getBoolean(attr, true);
					break;
				case R.styleable.EditTextVerifiedAttrs_verifiedRounded:
					isRounded = attributes.getBoolean(attr, false);
					break;
				case R.styleable.EditTextVerifiedAttrs_verifiedRegExp:
					regExp = attributes.getString(attr);
					break;
				default:
					break;
			}
		}
		// Recycling returns the TypedArray to the framework pool, so it must come after the last
		// read.
		attributes.recycle();
	}
	
	public void setWidgetColors(Boolean isGood) {

		// Sanity check.
		if (isGood == null)
			return;

		boolean bIsGood = isGood.booleanValue();

		// Need to save the padding values because the call
		// setBackgroundResource clears the contents of the BackGround.
		int iPaddingLeft = this.getPaddingLeft();
		int iPaddingRight = this.getPaddingRight();
		int iPaddingTop = this.getPaddingTop();
		int iPaddingBottom = this.getPaddingBottom();

		setBackgroundResource(generateBackgroundResource(bIsGood));
		if (bIsGood) {
			setTextColor(colorGoodText);
			// A good verdict also dismisses any label already shown. A bad verdict only changes
			// colors, so showing a message is left to callers of InlineErrorDisplay.
			if(errorTextView!=null)
				InlineErrorDisplay(null, false, null);
		} else {
			setTextColor(colorBadText);
		}
		// Restore the padding values.
		this.setPadding(iPaddingLeft, iPaddingTop, iPaddingRight,
				iPaddingBottom);

	}

	/**
	 * Maps state to a drawable. A disabled background gives transparent whatever the verdict.
	 * Otherwise there are four choices, for example isGood false with isRounded true gives
	 * edittext_verified_bad_background_new.
	 */
	private int generateBackgroundResource(boolean isGood) {
		if (!isBackgroundEnabled) {
			return android.R.color.transparent;
		}
		return isGood ?
				(isRounded ?
						R.drawable.edittext_verified_good_background_new :
						R.drawable.edittext_verified_good_background) :
				(isRounded ?
						R.drawable.edittext_verified_bad_background_new :
						R.drawable.edittext_verified_bad_background);
	}

	/**
	 * Called from the constructors. The margins read here are used only when the parent is a
	 * RelativeLayout.
	 */
	void setup() {

		inline_error_left_margin = getResources().getDimensionPixelSize(R.dimen.inline_error_left_margin);
		inline_error_top_margin = getResources().getDimensionPixelSize(R.dimen.inline_error_top_margin);

		textWatcher = new VerifiedTextWatcher(EditTextVerified.this) {
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text counts as good, so a blank field is not shown in the bad color.
				if (s.length() == 0) {
					setWidgetColors(true);
				} else if (maxLength != null && s.length() > maxLength) {
					setWidgetColors(false);
				} else {
					try {
						if (regExp != null) {
							setWidgetColors(ValidationUtils.isValidString(s.toString(), regExp));
						} else {
							setWidgetColors(true);
						}
					} catch (Exception e) {
						Log.e(TAG, "Malformed regex. Exception: regExp=" + regExp);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		};

		// Register the verified text watcher
		addTextChangedListener(textWatcher);

		// set EditText typeface to the regular app font
		setTypeface(AppTypeface.REGULAR);

		// Initialize the widget colors
		setWidgetColors((getText().length() == 0) || isInputValid());
	}

	/**
	 * Ignores maxLength and does not treat empty text as valid, so with a regex set an empty field
	 * can return false here even though the watcher colors it good.
	 */
	public boolean isInputValid() {
		if (regExp != null) {
			return ValidationUtils.isValidString(getText().toString(), regExp);
		} else {
			return true;
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// The keyboard is hidden only when focus is lost and the opt-in flag has been set.
		if (hideKeyboard && !focused){
			KeyboardUtils.hideSoftKeyboard(this);
		}
	}

	public boolean isHideKeyboard() {
		return hideKeyboard;
	}

	public void setHideKeyboard(boolean hideKeyboard) {
		this.hideKeyboard = hideKeyboard;
	}

	boolean hideKeyboard = false;
	int inline_error_left_margin = 0;
	int inline_error_top_margin = 0;
	/**
	 * A fixed id assigned to every label, used to test whether a label is already present in the
	 * parent before adding it.
	 */
	static int INLINE_ERROR_ID =99949;
	private  int viewAboveID=0;
	/**
	 * The sibling that was re-anchored under the label, kept so that dismissal can move it back
	 * under this field.
	 */
	private  View vAboveSave=null;
	public ArloTextView errorTextView = null;
	static int colorGoodText = Color.parseColor("#000000");
	int colorBadText;

	/**
	 * With bDisplay true, shows or updates the label with errorText. With false, removes the label
	 * if there is one. belowView is used only when the parent is a RelativeLayout.
	 */
	public void InlineErrorDisplay(String errorText, boolean bDisplay, View belowView) {


		// With bDisplay false and no label there is nothing to do.
		if (bDisplay || errorTextView !=null) {
			ViewParent parent = this.getParent();

			// Before this view is attached there is no parent, so no label is created or shown.
			if (parent != null) {
				if (errorTextView == null) {
					errorTextView = new ArloTextView(this.getContext());
				}

				ViewGroup.LayoutParams layoutParams;
				// Any parent other than a RelativeLayout takes this branch with plain linear
				// params; a RelativeLayout parent gets the anchored params below.
				if (!(parent instanceof RelativeLayout)) {
					layoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					errorTextView.setLayoutParams(layoutParams);
				} else {
					// Places the label below this field, left-aligned with it. This relies on the
					// field having an id.
					layoutParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.BELOW, this.getId());
					((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_LEFT, this.getId());
					((RelativeLayout.LayoutParams) layoutParams).setMargins(inline_error_left_margin, inline_error_top_margin, 0, 0);
					errorTextView.setLayoutParams(layoutParams);

				}
				errorTextView.setId(INLINE_ERROR_ID);
				errorTextView.setTextColor(AppSingleton.getInstance().getResources().getColor(R.color.arlo_purple));

				if (bDisplay) {
					if (!(parent instanceof RelativeLayout)) {
						ViewGroup pa = (ViewGroup) parent;
						// Repeated calls only update the text instead of adding a second label.
						if (pa.findViewById(INLINE_ERROR_ID) ==null) {
							pa.addView(errorTextView);
						}
					} else {
						RelativeLayout pa = (RelativeLayout) parent;

						if ( pa.findViewById(INLINE_ERROR_ID) ==null) {
							pa.addView(errorTextView);
						}

						if (belowView != null) {
							RelativeLayout.LayoutParams relativelayoutParams = (RelativeLayout.LayoutParams) belowView.getLayoutParams();

							// getRules is indexed by the verb constant, so the length check guards
							// reading the BELOW slot.
							int rules[] = relativelayoutParams.getRules();
							// The view the belowView was anchored to is saved, then the belowView
							// is re-anchored under the label so the label sits between them.
							if (rules.length > RelativeLayout.BELOW) {
								viewAboveID = rules[RelativeLayout.BELOW];
								vAboveSave=belowView;
								// For example, if belowView was BELOW this field, it is now BELOW
								// the label, which is itself BELOW this field.
								relativelayoutParams.addRule(RelativeLayout.BELOW, errorTextView.getId());
								belowView.setLayoutParams(relativelayoutParams);
							}

						}


					}
					errorTextView.setText(errorText);
				}else{ // dismiss

					if (!(parent instanceof RelativeLayout)) {
						ViewGroup pa = (ViewGroup) parent;
						pa.removeView(errorTextView);
						errorTextView = null;
					}else{
						RelativeLayout pa = (RelativeLayout) parent;
						// The sibling is put back directly below this field. vAboveSave is not
						// cleared, so a later dismissal applies the same rule to it again.
						if(vAboveSave !=null) {
							RelativeLayout.LayoutParams relativelayoutParams2 = (RelativeLayout.LayoutParams) vAboveSave.getLayoutParams();
							relativelayoutParams2.addRule(RelativeLayout.BELOW, this.getId());
							vAboveSave.setLayoutParams(relativelayoutParams2);
						}
						pa.removeView(errorTextView);
						// Cleared so that the next display builds a fresh label.
						errorTextView = null;
					}
				}



			}
		}

	}

	public boolean isRounded() {
		return isRounded;
	}

	public void setIsRounded(boolean isRounded) {
		this.isRounded = isRounded;
	}

	public boolean isBackgroundEnabled() {
		return isBackgroundEnabled;
	}

	public void setBackgroundEnabled(boolean backgroundEnabled) {
		isBackgroundEnabled = backgroundEnabled;
	}

}
