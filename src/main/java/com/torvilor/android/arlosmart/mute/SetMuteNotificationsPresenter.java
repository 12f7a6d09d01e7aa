/*
 * Offers the standard mute periods and, when one is chosen, mutes the current account's
 * notifications for that many milliseconds.
 */
package com.torvilor.android.arlosmart.mute;

import com.torvilor.android.account.Account;

import java.util.List;

public class SetMuteNotificationsPresenter extends BaseMuteNotificationsPresenter<MuteNotificationView> {

  @Override
  protected List<Long> getTimePeriods() {
    return MuteNotificationsTimeRepository.getMutePeriods();
  }

  @Override
  public void onOptionClicked(long timeMs) {
    MuteConfiguration muteConfiguration = Account.current().getMuteConfiguration();
    MuteNotificationClient muteNotificationClient = new MuteNotificationClient(muteConfiguration);
    // The wait dialog covers the request; the callback ignores its arguments, so it hides the
    // dialog and closes the sheet whatever the response.
    getView().startWaitDialog();
    muteNotificationClient.muteFor(timeMs, (objectResponse, b, s) -> {
      getView().stopWaitDialog();
      getView().finish();
    });
  }
}
