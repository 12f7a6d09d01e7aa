/*
 * Callback that receives a measured width and height.
 */
package com.torvilor.android.utils;

public interface OnMeasuredListener {
  void onMeasured(int width, int height);
}
