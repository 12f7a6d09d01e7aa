/*
 * Sheet for an active mute: its title shows the remaining time, the list offers extension periods
 * worded as additions, and an unmute row is appended. That row is the value ACTION_UNMUTE in the
 * duration list, which onItemClick and createItem intercept before the base handling.
 */
package com.torvilor.android.arlosmart.mute;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.mute.format.MuteRemainingTimeFormat;

import java.util.List;

public class UpdateMuteNotificationsBottomSheetDialog extends BaseMuteNotificationsBottomSheetDialog implements UnmuteNotificationView {
  /**
   * The only offered update period is positive, so -1 cannot collide with a real duration.
   */
  private static final long ACTION_UNMUTE = -1;
  private long timeRemaining;
  private UnmuteNotificationView.OnUnmuteOptionClickedListener onUnmuteOptionClickedListener;
  /**
   * Field initializers run after the base constructor, so getContext is already available here.
   */
  private MuteRemainingTimeFormat timeFormat = new MuteRemainingTimeFormat(getContext());

  UpdateMuteNotificationsBottomSheetDialog(@NonNull Context context) {
    super(context);
  }

  @Override
  String getTitle() {
    // timeRemaining is 0 until the presenter calls setTimeRemaining, so the title first built in
    // onCreate shows zero until bind refreshes it.
    return getContext().getString(R.string.ab503aec69b0c503d26d58196de44cba9,
        timeFormat.format(timeRemaining));
  }

  @Override
  BaseMuteNotificationsPresenter createPresenter() {
    return new UpdateMuteNotificationsPresenter();
  }

  @Override
  public void setTimeRemaining(long timeRemaining) {
    this.timeRemaining = timeRemaining;
    refreshTitle();
  }

  private void refreshTitle() {
    setTitleString(getTitle());
  }

  @Override
  public void setItems(List<Long> items) {
    // Appends to the list the presenter passed in, so that list must be mutable; the repository
    // returns a fresh ArrayList on each call.
    items.add(ACTION_UNMUTE);
    super.setItems(items);
  }

  @Override
  void onItemClick(long timeMs) {
    if(timeMs == ACTION_UNMUTE) {
      if(onUnmuteOptionClickedListener != null) {
        onUnmuteOptionClickedListener.onUnmuteOptionClicked();
      }
    } else {
      super.onItemClick(timeMs);
    }
  }

  @Override
  public void setOnUnmuteOptionClickedListener(UnmuteNotificationView.OnUnmuteOptionClickedListener onUnmuteOptionClickedListener) {
    this.onUnmuteOptionClickedListener = onUnmuteOptionClickedListener;
  }

  @Override
  MuteNotificationItem createItem(long itemMs, boolean add) {
    if(itemMs == ACTION_UNMUTE) {
      return new MuteNotificationItem(getContext().getString(R.string.a7e285ebda66dbdbba8e83b1e8e883fad));
    } else {
      return super.createItem(itemMs, true);
    }
  }
}
