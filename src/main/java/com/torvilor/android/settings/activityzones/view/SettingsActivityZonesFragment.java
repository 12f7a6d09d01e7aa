/*
 * Shows and edits a camera's activity zones: a large zone image in edit mode above a list of
 * zones, an add button and a hint. The camera comes from the unique id that bundleForDevice puts
 * into the arguments, and createPresenter builds the presenter from it. The fragment casts that
 * presenter to its action listener and reports add, swipe-delete and row selection to it. The
 * view-interface methods forward to the adapter and image view, so onViewCreated must assign those
 * fields before they are used. The image width depends on orientation and is recomputed when the
 * configuration changes.
 */
package com.torvilor.android.settings.activityzones.view;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.activityzones.NoScrollVerticalLinearLayoutManager;
import com.torvilor.android.settings.activityzones.adapter.SettingsActivityZonesAdapter;
import com.torvilor.android.settings.activityzones.presenter.SettingsActivityZonesPresenter;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.widget.ActivityZoneImageView;

import java.util.List;

public class SettingsActivityZonesFragment extends BaseSettingsViewFragment implements SettingsActivityZonesView,
                                                                                       SettingsActivityZonesAdapter.OnZoneSelectedListener {
    public static final String TAG = SettingsActivityZonesFragment.class.getSimpleName();

    private ActivityZoneImageView mActivityZoneImageView;
    private SettingsActivityZonesAdapter mAdapter;
    private View mAddZoneButton;
    private View mActivityZoneHintView;
    private RecyclerView mActivityZonesList;

    /**
     * The presenter cast to its action interface. It is null whenever createPresenter returned
     * null, which is why every use checks it first.
     */
    private SettingsActivityZonesViewActionListener mActionListener;

    /**
     * Returns null rather than throwing when the unique id is missing or names no known camera.
     * The screen then has no presenter, and user actions are dropped by the null checks on
     * mActionListener.
     */
    @Override
    public SettingsPresenter createPresenter(@Nullable Bundle data) {
        // camera unique id required to init the presenter
        if (data == null || !data.containsKey("com.torvilor.android.UNIQUE_ID")) {
            Log.e(TAG, "createPresenter: camera UNIQUE_ID required!");
            return null;
        }
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCameraByUniqueId(data.getString("com.torvilor.android.UNIQUE_ID"));
        if (cameraInfo == null) {
            Log.e(TAG, "createPresenter: wrong UNIQUE_ID passed!");
            return null;
        }

        return new SettingsActivityZonesPresenter(cameraInfo);
    }

    /**
     * Create a bundle with extras describing the camera to load activity zones for.
     *
     * @param arloSmartDevice the camera for which the zones would be edited
     * @return the {@link SupportFragmentKlassBundle}
     */
    public static SupportFragmentKlassBundle bundleForDevice(ArloSmartDevice arloSmartDevice) {
        // Capacity of one for the single entry; the key must match the one createPresenter reads.
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.UNIQUE_ID", arloSmartDevice.getUniqueId());

        return new SupportFragmentKlassBundle(bundle, SettingsActivityZonesFragment.class);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Casting null yields null, so a missing presenter leaves this field null rather than
        // failing here.
        mActionListener = ((SettingsActivityZonesViewActionListener) getPresenter());

        mActivityZoneImageView = (ActivityZoneImageView) view.findViewById(R.id.settings_arloq_activity_zone_imageview);
        mActivityZoneImageView.setInEditMode(true);

        mAddZoneButton = view.findViewById(R.id.settings_activity_zones_add);
        mAddZoneButton.setOnClickListener(view1 -> {
            if (mActionListener != null) {
                mActionListener.onAddZoneButtonClicked();
            }
        });

        mActivityZoneHintView = view.findViewById(R.id.settings_video_activity_zones_hint);

        mActivityZonesList = (RecyclerView) view.findViewById(R.id.settings_activity_zones_list);
        mActivityZonesList.setLayoutManager(new NoScrollVerticalLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The fragment is passed as the adapter's selection listener, so taps on a row come back
        // through onZoneSelected.
        mAdapter = new SettingsActivityZonesAdapter(this);
        mActivityZonesList.setAdapter(mAdapter);

        // enable swipe to delete
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Zero drag flags and LEFT as the only swipe direction: rows cannot be reordered, and
            // a left swipe is the delete gesture. The paints and the label are built once per
            // callback rather than on every draw.
            private final Paint backgroundPaint = new Paint();
            private final Paint textPaint = new Paint();
            private final String deleteText = getString(R.string.activity_delete).toUpperCase();
            private final float deleteTextMargin;

            {
                backgroundPaint.setColor(CommonFlowBaseFragment.getResourceColor(R.color.filter_button_red));
                backgroundPaint.setStyle(Paint.Style.FILL);

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // 16dp gap between the label and the row's right edge; at density 2.0 this is
                // 32px.
                deleteTextMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);

                // Text size is in sp, so it follows the user's font scale.
                textPaint.setTextSize((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics)));
                textPaint.setColor(CommonFlowBaseFragment.getResourceColor(android.R.color.white));
                textPaint.setAntiAlias(true);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag is disabled by the flags above, so moves are always refused.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Only the position is reported; removing the row and refreshing the list is left
                // to the listener.
                int index = viewHolder.getAdapterPosition();
                if (mActionListener != null) {
                    mActionListener.onActivityZoneDeleteRequested(index);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                                    float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipes paint the red delete area, and it covers the full bounds of the row.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = itemView.getHeight();
                    float width = itemView.getWidth();

                    // compute the area for the text
                    Rect textBounds = new Rect();
                    textPaint.getTextBounds(deleteText, 0, deleteText.length(), textBounds);

                    // Right-aligns the label: with the row's right edge at 1080px, a 120px-wide
                    // label and a 32px margin, the label starts at x = 928.
                    float textPositionX = itemView.getRight() - textBounds.width() - deleteTextMargin;
                    // Adds half the text height to the row's vertical centre to get the baseline,
                    // which roughly centres the label; textBounds.height() / 2 is integer
                    // division.
                    float textPositionY = itemView.getY() + (height / 2) + (textBounds.height() / 2);

                    // compute the background as round rect
                    RectF deleteAreaRect = new RectF(itemView.getLeft(), itemView.getY(),
                                                     itemView.getLeft() + width, itemView.getY() + height);
                    // 8dp corner radius, converted to pixels on each draw.
                    float deleteAreaCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                                                             getResources().getDisplayMetrics());
                    c.drawRoundRect(deleteAreaRect, deleteAreaCornerRadius, deleteAreaCornerRadius, backgroundPaint);

                    c.drawText(deleteText, textPositionX, textPositionY, textPaint);
                }

                // super applies the swipe offset dX to the row. The background drawn above stays
                // fixed, so it is revealed as the row slides left.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(mActivityZonesList);

        // Applies the width rule for the orientation the view is created in;
        // onConfigurationChanged repeats it later.
        adjustZoneImageSize(getResources().getConfiguration().orientation);
        // Runs only after every field used by the view methods has been assigned.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only reached when the host handles configuration changes itself instead of being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustZoneImageSize(newConfig.orientation);
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.settings_activity_zone_edit);
    }

    @Override
    public void setupHeader(View rootView) {
        // The header is optional in the layout; without it the bar is not set up.
        View header = rootView.findViewById(R.id.settings_bar_activity_zone_edit);
        if (header == null) {
            return;
        }

        // Back label, screen title and save label, in that order.
        String[] titles = {
                getBackString(),
                getString(R.string.camera_settings_label_activity_zones),
                getSaveString()
        };
        bar.setup(header, titles, null, this);
    }

    @Override
    public void setActivityZones(List<ActivityZone> activityZones) {
        // Hands the list to the adapter; the fragment keeps no copy of its own.
        mAdapter.setItems(activityZones);
    }

    @Override
    public void setLastImage(Drawable lastImage) {
        // The snapshot feeds both the list thumbnails and the large editable image.
        mAdapter.setLastImage(lastImage);
        mActivityZoneImageView.setImageDrawable(lastImage);
    }

    @Override
    public void setAddButtonVisible(boolean visible) {
        mAddZoneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setZoneHintVisible(boolean visible) {
        mActivityZoneHintView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActivityZoneEditMode(@ActivityZoneImageView.ActivityZoneEditMode int mode) {
        mActivityZoneImageView.setActivityZoneEditMode(mode);
    }

    @Override
    public void selectActivityZone(int selectedIndex) {
        // -1 clears the zone shown on the image; any other index must be valid for the adapter's
        // current items. The image is updated before the adapter marks the row.
        mActivityZoneImageView.setActivityZone(selectedIndex == -1 ? null : mAdapter.getItem(selectedIndex));
        mAdapter.setSelectedItem(selectedIndex);
    }

    @Override
    public void refreshActivityZones() {
        // Full rebind of every row, without item-level animations.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onZoneSelected(int position) {
        if (mActionListener != null) {
            mActionListener.onNewActivityZoneSelected(position);
        }
    }

    /**
     * Uses full width unless the device is in landscape and the host is not
     * SettingsFragmentsActivity. In that case the image gets half the physical screen width, so a
     * screen 1920px wide gives 960px. The layout params cast requires the image to sit in a
     * LinearLayout.
     */
    private void adjustZoneImageSize(int orientation) {
        if (orientation != Configuration.ORIENTATION_LANDSCAPE || getActivity() instanceof SettingsFragmentsActivity) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mActivityZoneImageView.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mActivityZoneImageView.setLayoutParams(lp);
            return;
        }

        // Resources.getSystem() gives the metrics of the whole display, not of this window.
        int maxWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // in landscape the image takes half of the screen width
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mActivityZoneImageView.getLayoutParams();
        lp.width = maxWidth / 2;
        mActivityZoneImageView.setLayoutParams(lp);
    }
}
