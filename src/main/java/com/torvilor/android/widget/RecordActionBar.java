/*
 * Provides a bar of three action buttons (favorite, delete and menu) inflated from a layout. Each
 * button is mapped to a RecordActionHandler.Operation, so clicks reach the listener as operations
 * rather than views. Callers describe the wanted state through two operation sets, visible and
 * enabled. Every setter edits a set and then posts a refresh, so the buttons change on a later
 * pass of the UI queue rather than at once. Tinting and the favorite icon act on the first child
 * of each button's container view.
 */
package com.torvilor.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.logger.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * ActionBar for selection mode on record list/grid
 *
 */

public class RecordActionBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives the operation tied to the pressed button; only views registered in mActionButtons
     * are resolved, so other views never reach it.
     */
    public interface OnActionButtonClickListener {
        void onActionButtonClicked(RecordActionHandler.Operation action);
    }

    /**
     * Opacity applied in refresh: enabled buttons are fully opaque, disabled ones are drawn at 30
     * percent.
     */
    private static final float BUTTON_ALPHA_ENABLED = 1.0f;
    private static final float BUTTON_ALPHA_DISABLED = 0.3f;

    /**
     * Built in setup; used to map a clicked view back to its operation and to iterate over every
     * button in refresh and setTintColor.
     */
    private HashMap<RecordActionHandler.Operation, View> mActionButtons;
    private OnActionButtonClickListener mClickListener;
    /**
     * Visibility and enablement are tracked separately, so a button can be visible yet disabled;
     * an operation missing from a set gets the hidden or disabled state.
     */
    private HashSet<RecordActionHandler.Operation> mVisibleOperations = new HashSet<>();
    private HashSet<RecordActionHandler.Operation> mEnabledOperations = new HashSet<>();

    /**
     * Nullable; a null value skips tinting entirely.
     */
    private Integer mTintColor;

    public RecordActionBar(Context context) {
        super(context);
        setup();
    }

    public RecordActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @SuppressWarnings("unused")
    public RecordActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Inflates with attachToRoot true, so the button ids are found among this view's own
     * descendants; each of the three constructors calls this, so the map exists before any setter
     * runs.
     */
    private void setup() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lib_select_action_bar_white, this, true);

        View favoriteButton = findViewById(R.id.lib_selected_favorite);
        View deleteButton = findViewById(R.id.lib_selected_delete);
        View menuButton = findViewById(R.id.lib_selected_menu);

        favoriteButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        mActionButtons = new HashMap<>();
        mActionButtons.put(RecordActionHandler.Operation.FAVORITE, favoriteButton);
        mActionButtons.put(RecordActionHandler.Operation.DELETE, deleteButton);
        mActionButtons.put(RecordActionHandler.Operation.MENU, menuButton);
    }

    public void setOnActionClickListener(OnActionButtonClickListener listener) {
        mClickListener = listener;
    }

    /**
     * With both sets empty, as before any setter is called, all three buttons end up GONE and
     * disabled.
     */
    public void refresh() {
        for (RecordActionHandler.Operation key : mActionButtons.keySet()) {
            View button = mActionButtons.get(key);
            button.setVisibility(mVisibleOperations.contains(key) ? View.VISIBLE : View.GONE);
            button.setEnabled(mEnabledOperations.contains(key));
            button.setAlpha(mEnabledOperations.contains(key) ? BUTTON_ALPHA_ENABLED : BUTTON_ALPHA_DISABLED);

        }
    }

    @Override
    public void onClick(View v) {
        RecordActionHandler.Operation operation = getButtonAction(v);
        if (operation != null && mClickListener != null) {
            mClickListener.onActionButtonClicked(operation);
        }
    }

    /**
     * Linear scan over the three entries; returns null for a view not in the map, which onClick
     * then ignores.
     */
    private RecordActionHandler.Operation getButtonAction(View button) {
        for (Map.Entry<RecordActionHandler.Operation, View> entry : mActionButtons.entrySet()) {
            if (entry.getValue().equals(button)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Copies the elements into the set, so later changes to the argument have no effect and
     * duplicates collapse.
     */
    public void setVisibleOperations(Collection<RecordActionHandler.Operation> visibleOperations) {
        mVisibleOperations.clear();
        mVisibleOperations.addAll(visibleOperations);
        onOperationsChanged();
    }

    /**
     * The boolean chooses between add and remove; adding a present operation or removing an absent
     * one leaves the set unchanged.
     */
    public void setOperationVisible(RecordActionHandler.Operation visibleOperation, boolean enabled) {
        if (enabled) {
            mVisibleOperations.add(visibleOperation);
        } else {
            mVisibleOperations.remove(visibleOperation);
        }
        onOperationsChanged();
    }

    public void setEnabledOperations(Collection<RecordActionHandler.Operation> enabledOperations) {
        mEnabledOperations.clear();
        mEnabledOperations.addAll(enabledOperations);
        onOperationsChanged();
    }

    public void setOperationEnabled(RecordActionHandler.Operation enabledOperation, boolean enabled) {
        if (enabled) {
            mEnabledOperations.add(enabledOperation);
        } else {
            mEnabledOperations.remove(enabledOperation);
        }
        onOperationsChanged();
    }

    /**
     * Defers refresh through post, so several setter calls in a row each queue a refresh, and each
     * refresh reads the sets as they stand when it runs.
     */
    private void onOperationsChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * A null color only clears the field and leaves existing tints in place. A button that is not
     * a ViewGroup, or whose first child is missing or not an AppCompatImageView, throws an
     * exception; it is logged and the loop continues with the next button.
     */
    @SuppressLint("RestrictedApi")
    public void setTintColor(Integer tintColor) {
        mTintColor = tintColor;

        if(mActionButtons != null && mTintColor != null) {
            ColorStateList tintList = ColorStateList.valueOf(mTintColor);

            for (View button: mActionButtons.values()) {
                try {
                    ViewGroup buttonContainer = (ViewGroup) button;

                    AppCompatImageView buttonImage = (AppCompatImageView) buttonContainer.getChildAt(0);
                    buttonImage.setSupportBackgroundTintList(tintList);
                } catch (Exception e) {
                    Log.e("RecordActionBar", "Unable to set color filter for ImageView");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies the drawable directly rather than through the posted refresh; does nothing if the
     * favorite button is not a ViewGroup or has no children.
     */
    public void setIsFavorite(boolean isFavorite) {
        View favoriteButton = mActionButtons.get(RecordActionHandler.Operation.FAVORITE);
        if(favoriteButton != null && favoriteButton instanceof ViewGroup) {
            View favoriteImage = ((ViewGroup) favoriteButton).getChildAt(0);
            if(favoriteImage != null) {
                Integer imageResource = isFavorite ? R.drawable.selector_library_favorite_on : R.drawable.selector_library_favorite;
                favoriteImage.setBackgroundResource(imageResource);
            }
        }
    }
}
