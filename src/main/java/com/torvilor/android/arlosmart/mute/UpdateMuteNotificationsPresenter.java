/*
 * Presenter for an active mute: it shows the time left, extends the mute by a chosen period, or
 * unmutes. Each action goes through MuteNotificationClient, with a wait dialog shown until the
 * callback closes the sheet. A MuteNotificationTimeWatcher pushes updated time left while the
 * sheet is visible; it is started in onViewVisible and stopped in onViewInvisible.
 */
package com.torvilor.android.arlosmart.mute;

import com.torvilor.android.account.Account;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UpdateMuteNotificationsPresenter extends BaseMuteNotificationsPresenter<UnmuteNotificationView>
    implements UnmuteNotificationView.OnUnmuteOptionClickedListener, OnMuteNotificationTimeLeftListener {
  private MuteNotificationTimeWatcher timeWatcher;

  public UpdateMuteNotificationsPresenter() {
  }

  @Override
  public void bind(UnmuteNotificationView v) {
    // super.bind first fills the list and registers the option listener; the watcher is created
    // here so it exists before onStart calls onViewVisible.
    super.bind(v);
    MuteConfiguration muteConfiguration = Account.current().getMuteConfiguration();
    getView().setTimeRemaining(muteConfiguration.getTimeLeft());
    getView().setOnUnmuteOptionClickedListener(this);
    timeWatcher = new MuteNotificationTimeWatcher(muteConfiguration, this);
  }

  @Override
  protected List<Long> getTimePeriods() {
    return MuteNotificationsTimeRepository.getUpdateMutePeriods();
  }

  @Override
  public void onOptionClicked(long timeMs) {
    MuteConfiguration muteConfiguration = Account.current().getMuteConfiguration();
    MuteNotificationClient muteNotificationClient = new MuteNotificationClient(muteConfiguration);
    getView().startWaitDialog();
    // Calls muteExtend rather than muteFor; the callback ignores its arguments and closes the
    // sheet whatever the response.
    muteNotificationClient.muteExtend(timeMs, (objectResponse, b, s) -> {
      getView().stopWaitDialog();
      getView().finish();
    });
  }

  @Override
  public void onUnmuteOptionClicked() {
    MuteConfiguration muteConfiguration = Account.current().getMuteConfiguration();
    MuteNotificationClient muteNotificationClient = new MuteNotificationClient(muteConfiguration);
    getView().startWaitDialog();
    muteNotificationClient.unmute((objectResponse, b, s) -> {
      getView().stopWaitDialog();
      getView().finish();
    });
  }

  @Override
  public void onViewVisible() {
    super.onViewVisible();
    timeWatcher.start();
  }

  @Override
  public void onViewInvisible() {
    super.onViewInvisible();
    timeWatcher.stop();
  }

  @Override
  public void onMuteNotificationTimeLeftChange(@NotNull MuteConfiguration muteConfiguration, long newTimeLeft) {
    getView().setTimeRemaining(newTimeLeft);
  }
}
