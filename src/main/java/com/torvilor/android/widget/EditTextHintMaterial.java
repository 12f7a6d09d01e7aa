/*
 * Wraps an EditTextVerified with a floating hint label above it, an error line below it and an
 * optional show/hide password button, all inflated from one layout. The XML constructors read the
 * custom attributes into fields first and then call setup, which inflates the children, applies
 * input type, padding, hint text and capitalization, and wires listeners; setup depends on those
 * fields already being filled. Focus changes and setText call update, which decides whether the
 * label is shown and what in-field hint appears. Views built with the one-argument constructor
 * never inflate, so mEditText stays null and most public methods then do nothing or return a
 * fallback.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.AppseeUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class EditTextHintMaterial extends RelativeLayout implements PasswordVisibilityButton.OnPasswordVisibilityChangeListener {

    /**
     * Together with the size below, this is converted to pixels and added to the edit text's right
     * padding so the text stops before the toggle button.
     */
    private static final int PASSWORD_VISIBILITY_CONTROL_MARGIN_END_DP = 10;
    private static final int PASSWORD_VISIBILITY_CONTROL_SIZE_DP = 30;

    /**
     * Compared against the integer read from the hintMaterialCapitalize attribute in
     * parseAttributes.
     */
    private static final int CAPITALIZE_TYPE_NONE = 0;
    private static final int CAPITALIZE_TYPE_SENTENCE = 1;
    private static final int CAPITALIZE_TYPE_WORD = 2;

    @IntDef({CAPITALIZE_TYPE_NONE, CAPITALIZE_TYPE_SENTENCE, CAPITALIZE_TYPE_WORD})
    @Retention(RetentionPolicy.SOURCE)
    private @interface CapitalizeType { }

    /**
     * Compared against the integer read from the hintMaterialInputType attribute, and also
     * accepted by setInputType.
     */
    public static final int INPUT_TYPE_DEFAULT = 0;
    public static final int INPUT_TYPE_EMAIL = 1;
    public static final int INPUT_TYPE_PASSWORD = 2;
    public static final int INPUT_TYPE_PHONE = 3;

    @IntDef({INPUT_TYPE_DEFAULT, INPUT_TYPE_EMAIL, INPUT_TYPE_PASSWORD, INPUT_TYPE_PHONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface INPUT_TYPE { }

    @CapitalizeType
    private int mCapitalizeType = CAPITALIZE_TYPE_NONE;

    private String mHint = "";
    @INPUT_TYPE
    private int mInputType = INPUT_TYPE_DEFAULT;
    private boolean mRequired = false;
    /**
     * The value -1 means no right padding was given in XML, and the padding code then falls back
     * to other values.
     */
    private int mEditPaddingRight = -1;
    private EditTextVerified mEditText;
    private ArloTextView mHintTextView;
    private ArloTextView mErrorTextView;
    private String mRegExp;
    /**
     * Set by the setOnFocusChangeListener of this class, which hides View's version, so callers
     * receive focus changes of the inner edit text, called after update.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener;
    private PasswordVisibilityButton passwordVisibilityButton;
    private boolean isPasswordVisibilityControlVisible = false;

    /**
     * This constructor skips parseAttributes and setup, so the child views are never inflated and
     * mEditText stays null.
     */
    public EditTextHintMaterial(Context context) {
        super(context);
    }

    public EditTextHintMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
        setup(context);
    }

    public EditTextHintMaterial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
        setup(context);
    }

    /**
     * Method reads attribute set and saves values into member variables.
     *
     * @param context - context for resolving resources.
     * @param attrs - attribute set.
     */
    private void parseAttributes(Context context, AttributeSet attrs) {

        // The cast at the padding case truncates the float pixel value, for example 10.7 becomes
        // 10.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditTextHintMaterialAttrs, 0, 0);

        final int count = ta.getIndexCount();
        // Only attributes set in the XML appear in this loop. Any attribute left out keeps its
        // field initializer; for example mEditPaddingRight stays -1.
        for (int i = 0; i < count; ++i)
        {
            int attrNo = ta.getIndex(i);

            // indices into the EditTextHintMaterialAttrs styleable
            switch (attrNo) {
                case R.styleable.EditTextHintMaterialAttrs_hintMaterialText:
                    mHint = ta.getString(attrNo);
                    break;
                case R.styleable.EditTextHintMaterialAttrs_hintMaterialRequired:
                    mRequired = ta.getBoolean(R.styleable.EditTextHintMaterialAttrs_hintMaterialRequired, false);
                    break;
                case R.styleable.EditTextHintMaterialAttrs_hintMaterialPaddingRight:
                    mEditPaddingRight = (int) ta.getDimension(R.styleable.EditTextHintMaterialAttrs_hintMaterialPaddingRight, -1);
                    break;
                case R.styleable.EditTextHintMaterialAttrs_hintMaterialRegExp:
                    mRegExp = ta.getString(attrNo);
                    break;
                case R.styleable.EditTextHintMaterialAttrs_hintMaterialCapitalize:
                    mCapitalizeType = ta.getInteger(R.styleable.EditTextHintMaterialAttrs_hintMaterialCapitalize, CAPITALIZE_TYPE_NONE);
                    break;
                case R.styleable.EditTextHintMaterialAttrs_hintMaterialInputType:
                    mInputType = ta.getInteger(R.styleable.EditTextHintMaterialAttrs_hintMaterialInputType, INPUT_TYPE_DEFAULT);
                    break;
                case R.styleable.EditTextHintMaterialAttrs_hintMaterialPasswordToggle:
                    isPasswordVisibilityControlVisible = ta.getBoolean(R.styleable.EditTextHintMaterialAttrs_hintMaterialPasswordToggle, false);
            }
        }
        ta.recycle();
    }

    private void setup(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this RelativeLayout
        // and findViewById below can locate them.
        inflater.inflate(R.layout.textview_hint_material, this, true);

        mEditText = (EditTextVerified)findViewById(R.id.edittext);
        mHintTextView = (ArloTextView)findViewById(R.id.hint_textview);
        mErrorTextView = (ArloTextView)findViewById(R.id.error_textview);
        passwordVisibilityButton = (PasswordVisibilityButton)findViewById(R.id.password_visibility_button);
        // Toggle presses come back to onPasswordVisibilityChange, which switches the edit text
        // between plain and password input.
        passwordVisibilityButton.setOnPasswordVisibilityChangeListener(this);

        if(mRegExp != null){
            mEditText.setRegExp(mRegExp);
        }
        mEditText.setIsRounded(true);
        applyInputType();
        // setupPasswordVisibilityControl at the end of setup sets the right padding again, so the
        // value set here is replaced by that step.
        if (mEditPaddingRight != -1){
            mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), mEditPaddingRight, mEditText.getPaddingBottom());
        }

        // Same label text as update builds, for example hint "Email" with required set gives
        // "Email*".
        mHintTextView.setText(mHint + (mRequired ? "*" : ""));
        mErrorTextView.setVisibility(View.GONE);

        // Sets the initial label visibility and in-field hint before any focus or text event has
        // occurred.
        update();

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Runs update first, so the external listener sees the label and hint already
                // adjusted to the new focus state.
                update();

                if (mOnFocusChangeListener != null) {
                    mOnFocusChangeListener.onFocusChange(view, hasFocus);
                }
            }
        });


        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While an error message is shown, each edit reapplies the error colors, so the
                // field stays in that color state until displayError(null) restores it.
                if(mErrorTextView.getVisibility() == View.VISIBLE){
                    mEditText.setWidgetColors(false);
                }
            }
        });

        // Runs after applyInputType and replaces its plain TYPE_CLASS_TEXT with a capitalizing
        // variant, only for the default input type. A later setInputType call runs applyInputType
        // again, which sets the type without these flags.
        if (mCapitalizeType != CAPITALIZE_TYPE_NONE && mInputType == INPUT_TYPE_DEFAULT) {
            switch (mCapitalizeType) {
                case CAPITALIZE_TYPE_SENTENCE:
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    break;
                case CAPITALIZE_TYPE_WORD:
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    break;
            }
        }
        setupPasswordVisibilityControl();
    }

    /**
     * Method updates the visibility of the 'show/hide password' control.
     */
    private void setupPasswordVisibilityControl() {

        // The button appears only when the toggle attribute or setter is on and the input type is
        // password; every other combination hides it.
        if (isPasswordVisibilityControlVisible && mInputType == INPUT_TYPE_PASSWORD) {

            int sizePx = PixelUtil.dpToPx(getContext(), PASSWORD_VISIBILITY_CONTROL_SIZE_DP);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER_VERTICAL | Gravity.END);

            int marginPx = PixelUtil.dpToPx(getContext(), PASSWORD_VISIBILITY_CONTROL_MARGIN_END_DP);
            layoutParams.setMarginEnd(marginPx);
            passwordVisibilityButton.setLayoutParams(layoutParams);
            passwordVisibilityButton.setVisibility(View.VISIBLE);

            // The right padding reserves room for the button. For example, if dpToPx gives 60 for
            // the size and 20 for the margin and no XML padding was set, the right padding becomes
            // 80.
            mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), (mEditPaddingRight != -1 ? mEditPaddingRight : 0) + marginPx + sizePx, mEditText.getPaddingBottom());
        }
        else {
            passwordVisibilityButton.setVisibility(View.GONE);
            // Without an XML padding, the right padding is set equal to the edit text's current
            // left padding.
            mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), mEditPaddingRight != -1 ? mEditPaddingRight : mEditText.getPaddingLeft(), mEditText.getPaddingBottom());
        }
    }

    /**
     * Sets the input type of the EditText.
     *
     * @param inputType - the input type, {@link #INPUT_TYPE_DEFAULT},
     *                    {@link #INPUT_TYPE_EMAIL},
     *                    {@link #INPUT_TYPE_PASSWORD},
     *                    {@link #INPUT_TYPE_PHONE}.
     */
    public void setInputType(@INPUT_TYPE int inputType) {
        // Only the keyboard flags and typeface change here; the toggle button's visibility is
        // recalculated only in setupPasswordVisibilityControl.
        mInputType = inputType;
        if (mEditText != null) {
            applyInputType();
        }
    }

    public int getInputType() {
        return mInputType;
    }

    /**
     * Setting a password variation through setInputType makes TextView switch to a monospace
     * typeface, so the regular typeface is set again after it. The email and phone cases leave the
     * typeface as it is.
     */
    private void applyInputType() {

        switch (mInputType) {
            case INPUT_TYPE_DEFAULT:
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                mEditText.setTypeface(AppTypeface.REGULAR);
                break;
            case INPUT_TYPE_EMAIL:
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case INPUT_TYPE_PASSWORD:
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mEditText.setTypeface(AppTypeface.REGULAR);
                break;
            case INPUT_TYPE_PHONE:
                mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
        }
    }

    private void update() {

        mHintTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_gray_section_name));
        // The label shows while the field has focus or holds text; INVISIBLE rather than GONE
        // keeps its space reserved in the layout.
        mHintTextView.setVisibility((mEditText.hasFocus() || mEditText.getText().length() > 0) ? View.VISIBLE : View.INVISIBLE);
        // The in-field hint is cleared while focused because the label above is shown instead, and
        // it returns with the required marker once focus leaves.
        String hint = mEditText.hasFocus() ? "" : mHint + (mRequired ? "*" : "");
        mEditText.setHint(hint);
    }

    public String getText() {
        if (mEditText != null) {
            return mEditText.getText().toString();
        }
        // Returns null when the layout was never inflated, unlike isEmpty, which treats that case
        // as empty.
        return null;
    }

    public void setText(String value) {
        if (mEditText != null) {

            mEditText.setText(value);
            // setText does not change focus, so update is called here to show the label when
            // programmatic text arrives.
            update();
        }
    }

    public void displayError(String message) {

        if (message != null) {

            // Acts only on changes between hidden and shown, so a second message while one is
            // shown leaves the earlier text in place.
            if (mErrorTextView.getVisibility() == View.GONE) {

                mErrorTextView.setText(message);
                mErrorTextView.setVisibility(View.VISIBLE);
                mEditText.setWidgetColors(false);
            }
        }
        else {

            if (mErrorTextView.getVisibility() == View.VISIBLE) {

                mErrorTextView.setVisibility(View.GONE);
                mEditText.setWidgetColors(true);
            }
        }
    }

    public String getRegExp(){
        return mRegExp;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        mOnFocusChangeListener = listener;
    }

    public boolean hasFocus() {
        if (mEditText != null) {
            return mEditText.hasFocus();
        }
        return super.hasFocus();
    }

    public void requestFocusIntoEditText() {

        if (mEditText != null) {

            // Posting delays the focus request until the edit text's queued work, such as a
            // pending layout, has run.
            mEditText.post(new Runnable() {

                @Override
                public void run() {
                    mEditText.requestFocus();
                }
            });
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        if (mEditText != null) {
            mEditText.addTextChangedListener(textWatcher);
        }
    }

    public boolean isInputValid() {
       if (mEditText != null) {
           return mEditText.isInputValid();
       }
       // Without an edit text there is nothing to validate, so the input counts as valid.
       return true;
    }

    public boolean isEmpty() {
        return mEditText == null || mEditText.getText().toString().isEmpty();
    }

    public void setPaddingRight(int padding)
    {
        if (mEditText != null) {
            mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), padding, mEditText.getPaddingBottom());
        }
    }

    public void setPasswordVisibilityControlVisible(boolean isVisible) {
        isPasswordVisibilityControlVisible = isVisible;
        setupPasswordVisibilityControl();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Besides enabling, the edit text is made non-focusable when disabled so it cannot take
        // focus, and its text color switches to gray.
        super.setEnabled(enabled);
        if (mEditText != null) {
            mEditText.setEnabled(enabled);
            mEditText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.arlo_black : R.color.arlo_gray_calendar_text));
            mEditText.setFocusable(enabled);
            mEditText.setFocusableInTouchMode(enabled);
        }
    }

    public void setMaxTextLength(int maxLength) {
        if (mEditText != null) {

            InputFilter[] originalFilters = mEditText.getFilters();
            // Each call appends a new LengthFilter and keeps all earlier ones, so after calls with
            // 20 and then 10, both limits apply and input stops at 10 characters.
            InputFilter[] resultFilters = Arrays.copyOf(originalFilters, originalFilters.length + 1);
            resultFilters[resultFilters.length - 1] = new InputFilter.LengthFilter(maxLength);
            mEditText.setFilters(resultFilters);
        }
    }

    @Override
    public void onPasswordVisibilityChange(boolean isPasswordVisible) {
        // A visible password uses plain text input, and a hidden one goes back to the password
        // variation.
        int inputType = isPasswordVisible ? InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEditText.setInputType(inputType);
        mEditText.setTypeface(AppTypeface.REGULAR);
    }

    public void markTextAsSensitive() {
        AppseeUtils.markViewAsSensitive(mEditText);
    }
}
