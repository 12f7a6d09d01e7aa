/*
 * Manages a three-slot header bar: left and right command labels and a center title, all found
 * inside a supplied root view. setup must run first; it fills textViewCommands in LEFT, CENTER,
 * RIGHT order and registers this object as a layout listener on the root and the two side labels.
 * Each content change calls requestUpdate, which clears the cached widths and asks for layout.
 * onLayoutChange then re-reads the widths, and updateCommandsWidth caps label widths so the title
 * stays centered between the side commands. Clicks go to one IActionClick, gated by per-command
 * flags.
 */
package com.torvilor.android.utils;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;

public class ThreeActionsBar implements View.OnLayoutChangeListener {
    /**
     * Ordinals double as indexes into textViewCommands and into the arrays given to setup, so the
     * order LEFT, CENTER, RIGHT must match the slots filled there.
     */
    public enum COMMAND {
        LEFT,
        CENTER,
        RIGHT,
    }

    AppSingleton singleton;

    View mRoot;
    /**
     * Indexed by COMMAND ordinal; null until setup runs.
     */
    TextView[] textViewCommands;

    IActionClick clickListener;

    /**
     * Cached widths in pixels, where -1 means not measured since the last requestUpdate;
     * updateCommandsWidth does nothing while the root width is not positive.
     */
    private int mRootWidth = -1;
    private int mLeftWidth = -1;
    private int mRightWidth = -1;

    /**
     * Checked inside the click listeners at click time, so setClickEnabled also changes listeners
     * that are already installed; the center title starts out not clickable.
     */
    private boolean isLeftClickEnabled = true;
    private boolean isCenterClickEnabled = false;
    private boolean isRightClickEnabled = true;

    /**
     * Only read by changeWidget, so a change made through setLeftCommandVisibility shows up on the
     * next changeWidget call for LEFT.
     */
    private boolean isLeftCommandVisible = true;

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The root's content width, excluding padding, is the space the three labels share.
        int paddingLess = mRoot.getWidth() - mRoot.getPaddingLeft() - mRoot.getPaddingRight();
        mRootWidth = paddingLess;

        mLeftWidth = textViewCommands[COMMAND.LEFT.ordinal()].getWidth();
        mRightWidth = textViewCommands[COMMAND.RIGHT.ordinal()].getWidth();
        // When the root itself reports the change, requestUpdate clears the widths just read, so
        // the updateCommandsWidth call below returns early and capping waits for the layout pass
        // requested here; changes reported by the side labels apply the caps at once.
        if (v == mRoot) {
            requestUpdate();
        }
        updateCommandsWidth();
    }

    public void setup(final View root, String[] commands, @Nullable Integer[] drawables,
                      IActionClick mClickListener) {
        mRoot = root;

        mRoot.addOnLayoutChangeListener(this);

        singleton = AppSingleton.getInstance();

        clickListener = mClickListener;

        textViewCommands = new TextView[COMMAND.values().length];
        ArloTextView textView;

        textView = (ArloTextView) root.findViewById(R.id.three_action_commad_left);
        textView.addOnLayoutChangeListener(this);
        textViewCommands[COMMAND.LEFT.ordinal()] = textView;

        // Only the side labels are observed for layout changes; the title measures itself in its
        // own draw pass, and its current width is read in updateCommandsWidth.
        textView = (ArloTextView) root.findViewById(R.id.three_action_title);
        textView.setMeasureOnDraw(true);
        textViewCommands[COMMAND.CENTER.ordinal()] = textView;

        textView = (ArloTextView) root.findViewById(R.id.three_action_command_right);
        textView.addOnLayoutChangeListener(this);
        textViewCommands[COMMAND.RIGHT.ordinal()] = textView;

        // commands[i] feeds the slot with ordinal i, so the arrays are ordered left, center,
        // right; a null entry hides that slot, and drawables may be null or shorter, which gives
        // no icon at the missing positions.
        int length = commands.length;
        String strCmd;
        Integer drawableResId;
        //Set the actions to the widgets
        for (int i = 0; i < length; i++) {
            if (textViewCommands[i] == null)
                continue;

            strCmd = commands[i];
            drawableResId = null;

            if (drawables != null && drawables.length > i)
                drawableResId = drawables[i];

            changeWidget(COMMAND.values()[i], strCmd, drawableResId);
        }
    }

    /**
     * Resolves each string resource id through the app resources and delegates to the String
     * overload; a null id becomes a null command, which hides that slot.
     */
    public void setup(View root, Integer[] commands, @Nullable Integer[] drawables,
                      IActionClick mClickListener) {

        singleton = AppSingleton.getInstance();

        int length = commands.length;
        String[] strings = new String[length];

        for (int i = 0; i < length; i++) {
            if (commands[i] != null) {
                strings[i] = singleton.getResources().getString(commands[i]);
            } else {
                strings[i] = null;
            }
        }

        setup(root, strings, drawables, mClickListener);
    }

    public void changeWidget(final COMMAND command, final String cmd, @Nullable Integer drawable) {
        int index = command.ordinal();

        if (textViewCommands[index] == null)
            return;

        // The icon goes in the right-hand compound drawable position; a null drawable leaves any
        // existing icon untouched.
        if (drawable != null) {
            textViewCommands[index].setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(AppSingleton.getInstance().getApplicationContext(),
                            drawable), null);
        }
        // A slot is shown only when it has text, and LEFT also needs isLeftCommandVisible.
        // INVISIBLE rather than GONE keeps the slot's space, and a hidden slot keeps its old text.
        boolean isEnabled = cmd != null;
        if (command == COMMAND.LEFT) {
            isEnabled = isEnabled && isLeftCommandVisible;
        }
        if (isEnabled) {
            textViewCommands[index].setText(cmd);
        }

        int visibility = isEnabled ? View.VISIBLE : View.INVISIBLE;
        textViewCommands[index].setVisibility(visibility);
        // Index 1 is CENTER, so the title never becomes clickable through this method.
        textViewCommands[index].setClickable(isEnabled && index != 1);
        textViewCommands[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, mRoot.getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));
        // The listener captures this call's cmd and reports that string, checking isClickEnabled
        // again on each click.
        textViewCommands[index].setOnClickListener(view -> {
            if (clickListener != null && cmd != null) {
                if(isClickEnabled(command)) {
                    clickListener.onTextCmdClick(cmd);
                }
            }
        });
        requestUpdate();
    }

    public TextView getTextView(COMMAND command) {
        int index = command.ordinal();
        return textViewCommands[index];
    }

    public void enableCmd(COMMAND command, boolean enable) {
        if (textViewCommands[command.ordinal()] != null) {
            textViewCommands[command.ordinal()].setEnabled(enable);
        }
    }

    /**
     * Unlike changeWidget, this listener reports text without consulting the setClickEnabled flags
     * and leaves clickability and text size unchanged.
     */
    public void setRightText(final String text) {
        if (textViewCommands[COMMAND.RIGHT.ordinal()] != null) {
            textViewCommands[COMMAND.RIGHT.ordinal()].setText(text);
            int visibility = text != null ? View.VISIBLE : View.INVISIBLE;
            textViewCommands[COMMAND.RIGHT.ordinal()].setVisibility(visibility);
            requestUpdate();
            textViewCommands[COMMAND.RIGHT.ordinal()].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onTextCmdClick(text);
                    }
                }

            });
        }
    }

    public void setCenterText(final String text) {
        if (textViewCommands[COMMAND.CENTER.ordinal()] != null) {
            textViewCommands[COMMAND.CENTER.ordinal()].setText(text);
            requestUpdate();
        }
    }

    public void setLeftEnabled(boolean enabled) {
        if (textViewCommands[COMMAND.LEFT.ordinal()] != null) {
            textViewCommands[COMMAND.LEFT.ordinal()].setEnabled(enabled);
        }
    }

    public void setLeftCommandVisibility(boolean isLeftCommandVisible) {
        this.isLeftCommandVisible = isLeftCommandVisible;
    }

    public void setRightEnabled(boolean enabled) {
        if (textViewCommands[COMMAND.RIGHT.ordinal()] != null) {
            textViewCommands[COMMAND.RIGHT.ordinal()].setEnabled(enabled);
        }
    }

    /**
     * The argument is applied as a pixel size to every label, replacing the dimension set by
     * changeWidget until that runs again.
     */
    public void setTextSize(int unit) {
        if (textViewCommands != null) {
            for (TextView commandTV : textViewCommands) {
                if (commandTV != null) {
                    commandTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit);
                }
            }
            requestUpdate();
        }
    }

    /**
     * Example with a 300 px root: left 120 and right 80 give a max of 120, above the 100 px third,
     * so a title wider than 300 - 240 = 60 caps all three labels at 100. With left 80 and right 60
     * the third is not exceeded, and a title wider than 300 - 160 = 140 is capped at 140.
     */
    private void updateCommandsWidth() {
        if (mRootWidth <= 0)
            return;

        // Using the wider side on both sides keeps the title centered.
        int commandsMaxWidth = Math.max(mLeftWidth, mRightWidth);
        int commandWidthForThirds = mRootWidth / 3;

        /* Max width for center label */
        int withoutLeftAndRight = mRootWidth - commandsMaxWidth * 2;
        TextView centralCommand = textViewCommands[COMMAND.CENTER.ordinal()];
        if (commandsMaxWidth > commandWidthForThirds
                && centralCommand.getWidth() > mRootWidth - commandsMaxWidth * 2) {
            TextView leftCommand = textViewCommands[COMMAND.LEFT.ordinal()];
            TextView rightCommand = textViewCommands[COMMAND.RIGHT.ordinal()];

            leftCommand.setMaxWidth(commandWidthForThirds);
            rightCommand.setMaxWidth(commandWidthForThirds);
            centralCommand.setMaxWidth(commandWidthForThirds);
        } else if (centralCommand.getWidth() > withoutLeftAndRight) {
            centralCommand.setMaxWidth(withoutLeftAndRight);
        }
    }

    private void resetToWrapContent() {
    }

    private void resetCommandsWidth(){
        mRootWidth = -1;
        mLeftWidth = -1;
        mRightWidth = -1;
    }

    /**
     * Resets the measured widths and requests a new layout pass.
     */
    public void requestUpdate() {
        // Clearing first stops updateCommandsWidth from applying caps based on widths measured
        // before the content change.
        resetCommandsWidth();
        mRoot.requestLayout();
    }


    private boolean isClickEnabled(COMMAND command) {
        switch (command) {
            case LEFT:
                return isLeftClickEnabled;
            case RIGHT:
                return isRightClickEnabled;
            case CENTER:
                return isCenterClickEnabled;
        }
        return false;
    }

    /**
     * The view stays clickable and looks unchanged; clicks on a disabled command are dropped
     * without notice.
     */
    public void setClickEnabled(COMMAND command, boolean isEnabled) {
        switch (command) {
            case LEFT:
                isLeftClickEnabled = isEnabled;
                break;
            case RIGHT:
                isRightClickEnabled = isEnabled;
                break;
            case CENTER:
                isCenterClickEnabled = isEnabled;
                break;
        }
    }
}
