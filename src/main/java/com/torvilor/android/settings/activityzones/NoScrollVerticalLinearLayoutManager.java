/*
 * A LinearLayoutManager whose only change is reporting that it cannot scroll vertically, so a
 * RecyclerView using it does not scroll its items up or down. The constructors pass their
 * arguments straight through.
 */
package com.torvilor.android.settings.activityzones;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class NoScrollVerticalLinearLayoutManager extends LinearLayoutManager {
    public NoScrollVerticalLinearLayoutManager(Context context) {
        super(context);
    }

    public NoScrollVerticalLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public NoScrollVerticalLinearLayoutManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        return false; //disable scrolling
    }
}
