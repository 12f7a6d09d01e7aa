/*
 * Draws a fixed row of rounded boxes, one per allowed character, and shows each typed character
 * centred in its box in place of normal EditText rendering. init() reads android:maxLength to set
 * the box count, then limits input to that length. It also hides the cursor, removes the
 * background, and blocks the text selection menu. onMeasure sizes the boxes to fit the available
 * width, and those sizes are what onDraw uses. Box outline colours come from a ColorStateList
 * keyed by selected, focused and unfocused states. A focused field highlights the box where the
 * next character goes.
 */
package com.torvilor.android.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.torvilor.android.R;

public class PinEntryEditText extends EditText {
    public static final String XML_NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    private static final int MAX_SPACE_WIDTH_DP = 20;
    private static final int LINE_SPACING_DP = 10;

    private int mMaxLength = 4;
    private View.OnClickListener mClickListener;
    private Rect mTextBounds = new Rect();

    private float mSpaceWidth;
    private float mMaxSpaceWidth;

    private float mCharWidth;
    private float mLineSpacing;
    private Paint mLinesPaint;
    private float[] mTextWidths;
    private RectF mRectBounds = new RectF();
    private int mWidth;
    private int mHeight;

    private float mLineStroke = 1;


    /**
     * Order matters: getColorForState returns the colour of the first row whose states match, so
     * selected is checked before focused.
     */
    private int[][] mStates = new int[][]{
            new int[]{android.R.attr.state_selected}, // selected
            new int[]{android.R.attr.state_focused}, // focused
            new int[]{-android.R.attr.state_focused}, // unfocused
    };

    private int[] mColors = new int[]{
            Color.GREEN,
            Color.BLACK,
            Color.GRAY
    };

    private ColorStateList mColorStates = new ColorStateList(mStates, mColors);

    public PinEntryEditText(Context context) {
        super(context);
        init(context, null);
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setCursorVisible(false);

        mMaxSpaceWidth = PixelUtil.dpToPx(context, MAX_SPACE_WIDTH_DP);
        mSpaceWidth = mMaxSpaceWidth;
        mCharWidth = mSpaceWidth * 2;


        mLinesPaint = new Paint(getPaint());
        mLinesPaint.setStrokeWidth(mLineStroke);
        mLinesPaint.setStyle(Paint.Style.STROKE);

        if (!isInEditMode()) {
            mColors[0] = ContextCompat.getColor(context, R.color.arlo_green);
        }
        setBackgroundResource(0);

        mLineSpacing = PixelUtil.dpToPx(getContext(), LINE_SPACING_DP);

        // Box count follows android:maxLength, defaulting to 4 (also with no attributes, as made in
        // code). mTextWidths is sized to it, and the text is limited to it.
        mMaxLength = attrs == null ? 4 : attrs.getAttributeIntValue(XML_NAMESPACE_ANDROID, "maxLength", 4);
        mTextWidths = new float[mMaxLength];
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});

        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no copy and paste menu appears.
        super.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        // Each click moves the cursor to the end of the text, so input always continues after the
        // last filled box, then forwards the click to any listener set by callers.
        super.setOnClickListener(v -> {
            setSelection(getText().length());
            if (mClickListener != null) {
                mClickListener.onClick(v);
            }
        });
    }

    /**
     * Stores the listener rather than replacing the internal one installed in init(), which must
     * keep running.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        // Throws so that the blocking callback set in init() cannot be replaced.
        throw new RuntimeException("setCustomSelectionActionModeCallback() not supported.");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rectLeft = getPaddingLeft();
        int rectTop = getPaddingTop();
        int rectBottom = getHeight() - getPaddingBottom();
        Editable text = getText();
        int textLength = text.length();
        // Fills mTextWidths only for the typed characters. This array was sized to mMaxLength in
        // init(), and the length filter keeps the text within it.
        getPaint().getTextWidths(getText(), 0, textLength, mTextWidths);

        // Every box is drawn whether filled or not. After each box, the left edge advances by one
        // box width plus one gap.
        for (int i = 0; i < mMaxLength; i++) {
            // With 2 characters typed, box index 2 is the next one to fill and takes the selected
            // colour while focused.
            updateColorForLines(i == textLength);
            float right = rectLeft + mCharWidth;
            mRectBounds.set(rectLeft, rectTop, right, rectBottom);
            canvas.drawRoundRect(mRectBounds, mCharWidth * 0.1f, mCharWidth * 0.1f, mLinesPaint);
            if (getText().length() > i) {
                float middle = rectLeft + mCharWidth / 2;
                // The baseline sits mLineSpacing above the box bottom, which calculateSizes chose
                // to centre a capital letter vertically.
                canvas.drawText(text, i, i + 1, middle - mTextWidths[0] / 2, rectBottom - mLineSpacing, getPaint());
            }
            rectLeft += mCharWidth + mSpaceWidth;
        }
    }

    private int getColorForState(int... states) {
        return mColorStates.getColorForState(states, Color.GRAY);
    }

    private void updateColorForLines(boolean hasTextAfter) {
        if (isFocused()) {
            mLinesPaint.setStrokeWidth(mLineStroke);
            if (hasTextAfter) {
                mLinesPaint.setColor(getColorForState(android.R.attr.state_selected));
            } else {
                mLinesPaint.setColor(getColorForState(android.R.attr.state_focused));
            }
        } else {
            mLinesPaint.setStrokeWidth(mLineStroke);
            mLinesPaint.setColor(getColorForState(-android.R.attr.state_focused));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes from the measure specs are used directly, whatever their mode, and they
        // override the size the superclass measured.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        calculateSizes(widthSize, heightSize);
        setMeasuredDimension(mWidth, mHeight);
    }

    private void calculateSizes(int parentWidth, int parentHeight) {
        int availableWidth = parentWidth - getPaddingLeft() - getPaddingRight();
        // Each box is two gap-widths wide, with one gap between neighbours. For 4 boxes that makes
        // 4×2 + 3 = 11 gap units.
        int chunks = 3 * mMaxLength - 1;
        if (mMaxSpaceWidth * chunks > availableWidth) {
            // Both operands are ints, so the division truncates. With 300 px available and 11
            // chunks, the gap is 27 px and each box 54 px.
            mSpaceWidth = availableWidth / chunks;
        } else {
            mSpaceWidth = mMaxSpaceWidth;
        }
        mCharWidth = mSpaceWidth * 2;

        // In the example above, the width is round(27 × 11) = 297 plus the horizontal padding.
        mWidth = Math.round(mSpaceWidth * chunks) + getPaddingLeft() + getPaddingRight();

        // The height aims for one and a half box widths, 81 px in the example, but never exceeds
        // the available height.
        float desiredHeight = mCharWidth * 1.5f;
        int availableHeight = parentHeight - getPaddingTop() - getPaddingBottom();
        int height = Math.min(availableHeight, Math.round(desiredHeight));
        getPaint().getTextBounds("A", 0, 1, mTextBounds);
        if (mTextBounds.height() < height) {
            // Half the space left above a capital letter's bounds. It becomes the baseline offset
            // used in onDraw.
            mLineSpacing = ((float) height - (float) mTextBounds.height()) / 2f;
        } else {
            mLineSpacing = 0;
        }

        mHeight = height + getPaddingTop() + getPaddingBottom();
    }
}
