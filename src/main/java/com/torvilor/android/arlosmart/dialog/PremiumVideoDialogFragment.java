/*
 * Shows a premium video prompt from the dialog_premium_video layout and forwards taps on its two
 * buttons to a listener that the host supplies through setActionListener; with no listener set,
 * taps do nothing.
 */
package com.torvilor.android.arlosmart.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;

public class PremiumVideoDialogFragment extends DialogFragment {

  public interface OnPremiumVideoActionListener {
    void onUpgradeNowClick();

    void onMaybeLaterClick();
  }

  /**
   * Set by the host and allowed to stay null, which is why each click handler checks it before
   * calling.
   */
  private OnPremiumVideoActionListener actionListener;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_premium_video, container, false);
    // The primary button maps to the upgrade action and the secondary button to the maybe-later
    // action.
    view.findViewById(R.id.arlo_smart_tutorial_primary_button).setOnClickListener(v -> {
      if (null != actionListener) {
        actionListener.onUpgradeNowClick();
      }
    });
    view.findViewById(R.id.arlo_smart_tutorial_secondary_button).setOnClickListener(v -> {
      if (null != actionListener) {
        actionListener.onMaybeLaterClick();
      }
    });
    return view;
  }

  public void setActionListener(OnPremiumVideoActionListener actionListener) {
    this.actionListener = actionListener;
  }
}
