/*
 * Bottom sheet that lists mute durations and hands a tapped duration in milliseconds to the
 * listener a presenter registers. onCreate builds the subclass's presenter and binds it, which
 * pushes the durations through setItems and registers the presenter as option listener; onStart
 * and onStop forward visibility to it. Rows are built from the same millisecond list in the same
 * order, so a row position maps straight back to its duration. The static start picks the update
 * or set variant from the current mute state.
 */
package com.torvilor.android.arlosmart.mute;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.mvp.BaseView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMuteNotificationsBottomSheetDialog extends BottomSheetDialog
    implements BaseView, MuteNotificationView, AdapterView.OnItemClickListener {

  private TextView tvTitle;
  private ListView listView;
  private MuteNotificationAdapter adapter;
  private View view;

  BaseMuteNotificationsPresenter presenter;
  private MuteNotificationView.OnOptionClickedListener onOptionClickedListener;
  /**
   * Kept in the same order as the adapter rows so that a clicked position indexes its duration.
   */
  private List<Long> itemsMs;

  public BaseMuteNotificationsBottomSheetDialog(@NonNull Context context) {
    super(context);
    // The sheet's parent container only exists after setContentView, so the behavior is looked up
    // afterwards; showing then forces the sheet fully expanded.
    view = View.inflate(getContext(), R.layout.options_mute_periods_list, null);
    setContentView(view);
    BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
    setOnShowListener(dialog -> behavior.setState(BottomSheetBehavior.STATE_EXPANDED));
    setOnDismissListener(dialog -> {
    });
    tvTitle = view.findViewById(R.id.title_textview);
    listView = view.findViewById(R.id.options_menu_listview);
    listView.setBackground(null);
    listView.setDividerHeight(0);
    listView.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Long item = itemsMs.get(position);
    onItemClick(item);
  }

  /**
   * Package-private hook that subclasses override to intercept special values; without a listener
   * the tap is ignored.
   */
  void onItemClick(long muteMs) {
    if (onOptionClickedListener != null) {
      onOptionClickedListener.onOptionClicked(muteMs);
    }
  }

  void setTitleString(String title) {
    tvTitle.setText(title);
  }

  @SuppressWarnings("RestrictTo")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The title is read before the presenter binds, so a subclass whose title depends on bound
    // state shows a default first and must refresh it later.
    setTitleString(getTitle());
    // Bind fills the list and registers the click listener, so it must run before any row can be
    // tapped.
    presenter = createPresenter();
    presenter.bind(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    presenter.onViewVisible();
  }

  @Override
  protected void onStop() {
    super.onStop();
    presenter.onViewInvisible();
  }

  abstract BaseMuteNotificationsPresenter createPresenter();

  abstract String getTitle();

  @Override
  public void setItems(List<Long> itemsMs) {
    this.itemsMs = itemsMs;
    List<MuteNotificationItem> items = fillItemList(itemsMs);
    adapter = new MuteNotificationAdapter(getContext(), items);
    listView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  private List<MuteNotificationItem> fillItemList(List<Long> itemsMs) {
    List<MuteNotificationItem> items = new ArrayList<>();
    for (Long itemMs : itemsMs) {
      items.add(createItem(itemMs, false));
    }
    return items;
  }

  /**
   * add selects the extension wording of AddMuteDurationFormatter instead of the plain duration;
   * this class passes false, and subclasses may pass true.
   */
  MuteNotificationItem createItem(long itemMs, boolean add) {
    if(add) {
      return  new MuteNotificationItem(new AddMuteDurationFormatter().getTextRepresentation(getContext(), itemMs));
    } else {
      return new MuteNotificationItem(new MuteDurationFormatter().getTextRepresentation(getContext(), itemMs));
    }
  }

  @Override
  public void finish() {
    dismiss();
  }

  @Override
  public void startWaitDialog() {
    AppSingleton.getInstance().startWaitDialog(getContext());
  }

  @Override
  public void stopWaitDialog() {
    AppSingleton.getInstance().stopWaitDialog();
  }
  
  @Override
  public void post(@NonNull Runnable runnable) {
  }

  /**
   * A muted configuration opens the update sheet for extending or unmuting; otherwise the set
   * sheet offers the initial periods.
   */
  public static void start(Context context, MuteConfiguration muteConfiguration) {
    BaseMuteNotificationsBottomSheetDialog muteNotificationDialog = muteConfiguration.isMuted()
        ? new UpdateMuteNotificationsBottomSheetDialog(context)
        : new SetMuteNotificationsBottomSheetDialog(context);
    muteNotificationDialog.show();
  }

  @Override
  public void setOnOptionClickedListener(MuteNotificationView.OnOptionClickedListener onOptionClickedListener) {
    this.onOptionClickedListener = onOptionClickedListener;
  }
  
  @Override
  public Resources getResources() {
    return null;
  }
}
