/*
 * Sheet for starting a mute: it titles itself with a fixed string and pairs with
 * SetMuteNotificationsPresenter, which offers the standard periods and mutes for the one chosen.
 */
package com.torvilor.android.arlosmart.mute;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torvilor.android.R;

public class SetMuteNotificationsBottomSheetDialog extends BaseMuteNotificationsBottomSheetDialog {

  public SetMuteNotificationsBottomSheetDialog(@NonNull Context context) {
    super(context);
  }

  @Override
  String getTitle() {
    return getContext().getString(R.string.a4b6dc0221aa81c18b84a450190827c2d);
  }

  @Override
  BaseMuteNotificationsPresenter createPresenter() {
    return new SetMuteNotificationsPresenter();
  }
}
