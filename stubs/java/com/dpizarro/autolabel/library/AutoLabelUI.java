// Stand-in for AutoLabelUI (com.dpizarro.autolabel.library.AutoLabelUI), in the vendor's form with
// addLabel(String, boolean) and addLabel(String, Object): a plain LinearLayout holding a Label view
// per label the program adds; removing a label tells the remove listener which one and at what
// position it stood.
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AutoLabelUI extends LinearLayout {

    public interface OnRemoveLabelListener {
        void onRemoveLabel(View view, int position);
    }

    private final List<Label> mLabels = new ArrayList<>();
    private AutoLabelUISettings mSettings;
    private OnRemoveLabelListener mOnRemoveLabelListener;
    private int mPlacingMode;

    public AutoLabelUI(Context context) {
        this(context, null);
    }

    public AutoLabelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Labels sit in one horizontal row that never wraps, while the library's AutoLabelUI moves
        // a label that does not fit onto a new line.
        setOrientation(HORIZONTAL);
    }

    public void setSettings(AutoLabelUISettings settings) {
        mSettings = settings;
    }

    public void setPlacingMode(int placingMode) {
        mPlacingMode = placingMode;
    }

    public void setOnRemoveLabelListener(OnRemoveLabelListener listener) {
        mOnRemoveLabelListener = listener;
    }

    public boolean addLabel(String text) {
        return addLabel(text, true, null);
    }

    public boolean addLabel(String text, boolean removable) {
        return addLabel(text, removable, null);
    }

    public boolean addLabel(String text, Object associatedItem) {
        return addLabel(text, true, associatedItem);
    }

    private boolean addLabel(String text, boolean removable, Object associatedItem) {
        final Label[] holder = new Label[1];
        Label label = new Label(getContext(), text, removable, associatedItem, mSettings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLabel(holder[0]);
            }
        });
        holder[0] = label;
        mLabels.add(label);
        addView(label);
        // Always reports success here, while the library's addLabel can refuse a label, for
        // instance once its label limit is reached.
        return true;
    }

    private void removeLabel(Label label) {
        int position = mLabels.indexOf(label);
        if (position < 0) {
            return;
        }
        mLabels.remove(position);
        removeView(label);
        if (mOnRemoveLabelListener != null) {
            mOnRemoveLabelListener.onRemoveLabel(label, position);
        }
    }

    public List<Label> getLabels() {
        return new ArrayList<>(mLabels);
    }

    public void clear() {
        mLabels.clear();
        removeAllViews();
    }
}
