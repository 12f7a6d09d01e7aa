/*
 * Contract the mute presenters drive: they push duration lists, register for taps reported in
 * milliseconds, toggle the wait dialog and close the view.
 */
package com.torvilor.android.arlosmart.mute;

import com.torvilor.android.utils.mvp.BaseView;

import java.util.List;

interface MuteNotificationView extends BaseView {
  void setItems(List<Long> items);

  void setOnOptionClickedListener(OnOptionClickedListener onOptionClickedListener);

  void finish();

  void startWaitDialog();

  void stopWaitDialog();

  public interface OnOptionClickedListener {
    void onOptionClicked(long timeMs);
  }
}
