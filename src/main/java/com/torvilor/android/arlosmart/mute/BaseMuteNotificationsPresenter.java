/*
 * Shared presenter that, on bind, fills the view with the subclass's periods and then registers
 * itself as the option listener; subclasses decide what a chosen period does.
 */
package com.torvilor.android.arlosmart.mute;

import com.torvilor.android.utils.mvp.BasePresenter;

import java.util.List;

public abstract class BaseMuteNotificationsPresenter<T extends MuteNotificationView> extends BasePresenter<T>
    implements MuteNotificationView.OnOptionClickedListener {

  public BaseMuteNotificationsPresenter() {
  }

  @Override
  public void bind(T v) {
    super.bind(v);
    getView().setItems(getTimePeriods());
    getView().setOnOptionClickedListener(this);
  }

  protected abstract List<Long> getTimePeriods();
}
