// Stand-in for AutoLabelUI's Label: one label of an AutoLabelUI, a row with its text and, when it
// may be removed, a "×" that removes it. It can carry an item the program attached to it.
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Label extends LinearLayout {

    private final TextView mTextView;
    private final Object mAssociatedItem;

    Label(Context context, String text, boolean removable, Object associatedItem, AutoLabelUISettings settings,
          View.OnClickListener onRemoveClick) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mAssociatedItem = associatedItem;
        mTextView = new TextView(context);
        mTextView.setText(text);
        addView(mTextView);
        if (settings != null) {
            if (settings.backgroundResource != 0) {
                setBackgroundResource(settings.backgroundResource);
            }
            mTextView.setTextColor(settings.textColor);
        }
        if (removable) {
            TextView remove = new TextView(context);
            remove.setText(" \u00d7");
            if (settings != null) {
                remove.setTextColor(settings.textColor);
            }
            remove.setOnClickListener(onRemoveClick);
            addView(remove);
        }
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    public Object getAssociatedItem() {
        return mAssociatedItem;
    }
}
