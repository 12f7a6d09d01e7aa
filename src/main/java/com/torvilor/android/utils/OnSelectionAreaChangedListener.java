/*
 * Callback that receives the new selection rectangle when it changes.
 */
package com.torvilor.android.utils;

import android.graphics.Rect;

public interface OnSelectionAreaChangedListener {
  void onSelectionAreaChanged(Rect rect);
}
