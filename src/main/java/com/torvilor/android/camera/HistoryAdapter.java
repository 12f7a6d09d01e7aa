/*
 * Binds a list of DayRecordingItem recordings to RecyclerView rows in list or grid layout. Each
 * row shows device name, local start time, duration, detection label, badges and a thumbnail.
 * Binding fills only text and badges; the thumbnail download starts when a row is attached to the
 * window and is cancelled when it is detached. The nested MultiSelector holds checked positions: a
 * long click enters selection mode, later clicks toggle rows, and the click and selection
 * listeners receive the tapped recording. setRecyclerView must be called before any click, because
 * positions are read from that RecyclerView.
 */
package com.torvilor.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.StatusBitmapCreator;
import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.ThumbnailImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The adapter registers itself as the click and long-click listener on every bound row and finds
 * the holder through the row view's tag.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ItemViewHolder> implements View.OnClickListener, View.OnLongClickListener {
	
	private final static String TAG = HistoryAdapter.class.getName();

    private OnRecordingClickListener listener;
	private OnSelectionChangeListener 			onSelectionChangeListener;
    private OnSmartObjectClickListener mOnSmartObjectClickedListener;

	/**
	 * This one formatter is shared by all rows. Each bind sets its time zone to the row's zone
	 * before formatting.
	 */
	private DateFormat tf = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	private Context mContext;
	/**
	 * The list also serves as the lock for reads. The list passed to the constructor replaces this
	 * initial one.
	 */
	private ArrayList<DayRecordingItem> listItems = new ArrayList<DayRecordingItem>(1);
	/**
	 * The positions stored here are adapter positions, not recording identities.
	 */
	private MultiSelector mMultiSelector = new MultiSelector();
	private boolean isGrid = false;
    private RecyclerView mRecyclerView;

	/**
	 * These view types are returned by getItemViewType and pick the layout to inflate in
	 * onCreateViewHolder.
	 */
	private final static int HISTORY_ITEM_VIEW_TYPE = 1;
	private final static int HISTORY_ITEM_GRID_VIEW_TYPE = 2;
	/**
	 * The 4K badge bitmap is created on the first 4K row and reused for every later one.
	 */
	private Bitmap bitmap4k;

	public interface OnSmartObjectClickListener {
        void onSmartObjectClicked(DayRecordingItem recordingItem);
    }

    public static interface OnRecordingClickListener {
		public void onRecordingClickListener(DayRecordingItem recording);
        public void onRecordingOptionsClickListener(DayRecordingItem recording);
    }
	
	public static interface OnSelectionChangeListener {
		public void onSelectionModeChanged(boolean newMode);
		public  void onRecordingSelected(DayRecordingItem recording, boolean isSelected);
	}

	/**
	 * The holder keeps the bound recording and, while a thumbnail load may be running, its url.
	 * The detach handler cancels work only when url is non-null.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
        DayRecordingItem recording;
		String url;
		ThumbnailImageView 	ivThumbnail;					
		ProgressBar		progressBar;							
        ImageView       ivResolution;
        ImageView       ivFavorite;
        ImageView       ivChecked;
        ImageView       ivPlayButton;
        ArloTextView tvDeviceName;
        ArloTextView tvStartTime;
        ArloTextView tvDuration;
        ArloTextView tvType;
        ImageView       ivOptions;

        public ItemViewHolder(View v) {
			super(v);
            ivThumbnail = (ThumbnailImageView) v.findViewById(R.id.history_item_thumbnail_imageview);
            progressBar = (ProgressBar) v.findViewById(R.id.history_item_thumbnail_progressbar);
            ivResolution = (ImageView) v.findViewById(R.id.history_item_resolution_imageview);
            ivFavorite = (ImageView) v.findViewById(R.id.history_item_favorite_imageview);
            ivChecked = (ImageView) v.findViewById(R.id.history_item_checked_imageview);
            ivPlayButton = (ImageView) v.findViewById(R.id.history_item_play_imageview);
            tvDeviceName = (ArloTextView) v.findViewById(R.id.history_item_device_name_textview);
            tvStartTime = (ArloTextView) v.findViewById(R.id.history_item_start_time_textview);
            tvDuration = (ArloTextView) v.findViewById(R.id.history_item_duration_textview);
            tvType = (ArloTextView) v.findViewById(R.id.history_item_type_textview);
            ivOptions = (ImageView) v.findViewById(R.id.history_item_options_imageview);
		}
		
	}

	/**
	 * Holds a selection-mode flag and a map of checked positions. Mode and checks are independent,
	 * so reset clears the checks but leaves selection mode on.
	 */
	public class MultiSelector {
		
		private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();
		private boolean			mIsSelectable = false;
		
		public MultiSelector() {
			
		}
		
		public void reset() {
			mSelectedPositions.clear();
		}
		
		public void setItemChecked(int position, boolean isChecked) {
			mSelectedPositions.put(position, isChecked);
		}
		
		public boolean isItemChecked(int position) {
			// Positions that were never set read as false.
			return mSelectedPositions.get(position);
		}
		
		public void setSelectable(boolean isSelectable) {
			mIsSelectable = isSelectable;
		}
		
		public boolean isSelectable() {
			return mIsSelectable;
		}
		
		/**
		 * Marks positions 0 to size minus one as checked. append is fast when keys arrive in
		 * ascending order, as they do here.
		 */
		public void selectAll() {
			final int itemsNumber = listItems.size();
			for (int i = 0; i < itemsNumber; i++) {
				mSelectedPositions.append(i, true);
			}
		}
		
		public void deselectAll() {
			reset();
		}

		/**
		 * Scans positions 0 to size minus one in order, so checks stored beyond the list end are
		 * ignored. For example, checks at 4, 1 and 9 with 6 items give [1, 4].
		 */
		public ArrayList<Integer> getCheckedPositionsSortedList() {
			
			final int itemsNumber = listItems.size();
			ArrayList<Integer> finalList = new ArrayList<Integer>();
			
			for (int i = 0; i < itemsNumber; i++) {
				if (mSelectedPositions.get(i)) {
					finalList.add(i);
				}
			}
			Collections.sort(finalList);
			return finalList;
		}
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it show up here
	 * once a notify call is made.
	 */
	public HistoryAdapter(Context mContext, ArrayList<DayRecordingItem> listItems) {
        this.mContext = mContext;
		this.listItems = listItems;
    }
	
	/**
	 * Rebinds only when the mode really changes. The full-range change rebinds every row, and
	 * getItemViewType then picks the other layout.
	 */
	public void setGrid(boolean isGrid) {
		if (isGrid != this.isGrid) {
			this.isGrid = isGrid;
			notifyItemRangeChanged(0, getItemCount());
		}
	}
	
	public void setOnRecordingOptionsClickListener(OnRecordingClickListener listener) {
		this.listener = listener;
	}
	
	public void setOnSelectionModeChangeListener(OnSelectionChangeListener listener) {
		onSelectionChangeListener = listener;
	}
	
	public void setRecyclerView(RecyclerView recyclerView) {
		mRecyclerView = recyclerView;
	}

	/**
	 * Both branches end in the same text-only bind. Images are loaded only in
	 * onViewAttachedToWindow, so the payload from onLongClick just refreshes the selection
	 * visuals.
	 */
	@Override
	public void onBindViewHolder(ItemViewHolder viewHolder, int position, List<Object> payloads) {
		Log.i(TAG, "onBind with payload: " + payloads);
		if (payloads != null && payloads.size() > 0) {

			bindViewHolderWithoutImageLoad(viewHolder, position);

		} else {
			onBindViewHolder(viewHolder, position);
		}
	}

	@Override
	public void onBindViewHolder(ItemViewHolder viewHolder, int position) {

		bindViewHolderWithoutImageLoad(viewHolder, position);
	}

	/**
	 * A pending download is stopped and the thumbnail released only for rows that started one,
	 * which a non-null url marks. Any error there is printed and ignored.
	 */
	@Override
	public void onViewDetachedFromWindow(ItemViewHolder holder) {

		super.onViewDetachedFromWindow(holder);

		if (holder.url != null) {
			try {
				Log.d(TAG, "Cancelling image work for item + " + this.toString());
				ImageWorker.cancelWork(holder.ivThumbnail);
				holder.ivThumbnail.recycle();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Audio rows show a fixed icon and never fetch. A fetch needs both an image fetcher and a
	 * presigned url. The progress bar stays visible until the load reports success or failure, and
	 * it is hidden through post so the change runs on the view's thread.
	 */
	@Override
	public void onViewAttachedToWindow(final ItemViewHolder viewHolder) {

		super.onViewAttachedToWindow(viewHolder);

		if (viewHolder.recording.getType() == DayRecordingItem.RECORDING_TYPE.audio) {
			return;
		}

		if (AppSingleton.getInstance().getImageFetcher() != null && viewHolder.recording.getPresignedThumbnailUrl() != null) {

			viewHolder.url = viewHolder.recording.getPresignedThumbnailUrl();
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.recording.fetchAsyncBitmap(viewHolder.ivThumbnail, new ImageWorker.OnImageLoadedListener() {

				@Override
				public void onImageLoaded(BitmapDrawable bitmapDrawable) {
					viewHolder.progressBar.post(new Runnable() {
						public void run() {
							viewHolder.progressBar.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onImageLoadFailed() {
					viewHolder.progressBar.post(new Runnable() {
						public void run() {
							viewHolder.progressBar.setVisibility(View.GONE);
						}
					});
				}
			});
		}
	}

	/**
	 * Reads the recording under the list lock and stores it on the holder, where the attach, click
	 * and options handlers later find it.
	 */
	private void bindViewHolderWithoutImageLoad(final ItemViewHolder viewHolder, int position) {

		final DayRecordingItem recording;
		synchronized (listItems) {
			recording = listItems.get(position);
			viewHolder.recording = recording;
		}
		// Picks the time zone: the recording's own zone id if present, otherwise the camera's
		// actual zone, otherwise the device default. For example, a recording with no zone from a
		// camera set to another region shows that camera's local time.
		TimeZone timeZone;
		if (recording.getTimeZone() != null) {
			timeZone = TimeZone.getTimeZone(recording.getTimeZone());
		} else {
			CameraInfo camera = DeviceUtils.getInstance().getCamera(recording.getDeviceId());
			if (camera != null) {
				timeZone = camera.getActualTimeZone();
			} else {
				timeZone = TimeZone.getDefault();
			}
		}
		tf.setTimeZone(timeZone);
		// In 24-hour mode the pattern becomes HH:mm, so a 2:05 PM start shows as 14:05.
		if (VuezoneModel.is24HourFormat()) {
			((SimpleDateFormat) tf).applyPattern("HH:mm");
		}

        ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(recording.getUniqueId(), ArloSmartDevice.class);

        // An unknown device gets an empty name, so a recycled row does not keep the previous
        // recording's text.
        if (device != null) {
            viewHolder.tvDeviceName.setText(device.getDeviceName());
        } else {
            viewHolder.tvDeviceName.setText("");
        }

		Date startTime = new Date(recording.getUtcCreatedDate());
		viewHolder.tvStartTime.setText(tf.format(startTime));

        // Images have no duration and no play button, audio has a duration but no play button, and
        // video has both. getMediaDurationForList is used when non-null, with getDuration as the
        // fallback.
        if (recording.getType() == DayRecordingItem.RECORDING_TYPE.image) {
            //image
            viewHolder.tvDuration.setVisibility(View.GONE);
            viewHolder.ivPlayButton.setVisibility(View.GONE);
        } else {
            viewHolder.ivPlayButton.setVisibility(recording.getType() == DayRecordingItem.RECORDING_TYPE.audio ? View.GONE : View.VISIBLE);
            //video or audio
            String mediaDurationForList = recording.getMediaDurationForList();
            if (mediaDurationForList != null) {
                viewHolder.tvDuration.setText(mediaDurationForList);
            } else {
                viewHolder.tvDuration.setText(recording.getDuration());
            }
            viewHolder.tvDuration.setVisibility(View.VISIBLE);
        }

        viewHolder.tvType.setVisibility(View.VISIBLE);

        // The options icon appears only outside selection mode and only for recordings with admin
        // rights. INVISIBLE keeps its space, so the row layout does not shift.
        if (!mMultiSelector.isSelectable() && recording.hasAdminRights()) {
            viewHolder.ivOptions.setVisibility(View.VISIBLE);
            viewHolder.ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecordingOptionsClickListener(recording);
                    }
                }
            });
        } else {
            viewHolder.ivOptions.setVisibility(View.INVISIBLE);
        }

        if (recording.is4K()) {
            viewHolder.ivResolution.setVisibility(View.VISIBLE);
			if (bitmap4k == null) {
				bitmap4k = StatusBitmapCreator.create4K(mContext);
			}
			viewHolder.ivResolution.setImageBitmap(bitmap4k);
        } else {
            viewHolder.ivResolution.setVisibility(View.GONE);
        }

        viewHolder.ivFavorite.setVisibility((recording.getCurrentState() == DayRecordingItem.RECORDING_STATE.FAVORITE) ? View.VISIBLE : View.INVISIBLE);

        // The label comes from getDetectionText. Recordings that need smart feedback get an extra
        // suffix, a highlight colour and a click handler. All other rows clear the handler so a
        // recycled row does not keep it.
        String smartObjectString = getDetectionText(recording);
        if (recording.isSmartFeedbackRequired()) {
            smartObjectString += mContext.getString(R.string.unsure_smart_detection);
            viewHolder.tvType.setTextColor(mContext.getResources().getColor(R.color.arlo_smart_unsure_detection_text));
            viewHolder.tvType.setOnClickListener(v -> {
                if (mOnSmartObjectClickedListener != null) {
                    mOnSmartObjectClickedListener.onSmartObjectClicked(recording);
                }
            });
        }  else {
            viewHolder.tvType.setTextColor(mContext.getResources().getColor(R.color.arlo_gray_inactive));
            viewHolder.tvType.setOnClickListener(null);
        }
        viewHolder.tvType.setText(smartObjectString);

		// The selection highlight goes on the whole row in grid mode and on the thumbnail in list
		// mode; onClick repeats the same rule.
		if (mMultiSelector.isSelectable() && mMultiSelector.isItemChecked(position)) {
			if (isGrid) {
				viewHolder.itemView.setBackgroundResource(R.drawable.history_item_selected_background);
			} else {
				viewHolder.ivThumbnail.setBackgroundResource(R.drawable.history_item_selected_background);
			}
			viewHolder.ivChecked.setVisibility(View.VISIBLE);
		} else {
			if (isGrid) {
				viewHolder.itemView.setBackgroundResource(R.drawable.arlogreen_list_selector_holo_light);
			} else {
				viewHolder.ivThumbnail.setBackgroundResource(android.R.color.transparent);
			}
			viewHolder.ivChecked.setVisibility(View.GONE);
		}
		
		viewHolder.itemView.setOnClickListener(this);
		viewHolder.itemView.setOnLongClickListener(this);
		// The holder is stored as the tag so onClick can repaint it without a rebind.
		viewHolder.itemView.setTag(viewHolder);
		
		// Audio rows show an accepted or missed doorbell icon with no spinner, and url is cleared
		// so detaching skips cancellation. Other rows clear a recycled image only when there is no
		// url to load a new one.
		if (viewHolder.recording.getType() == DayRecordingItem.RECORDING_TYPE.audio) {
			viewHolder.ivThumbnail.setImageResource(
					(viewHolder.recording.getTriggerType() == DayRecordingItem.RECORDING_TRIGGER_TYPE.acceptedCall) ?
							R.drawable.ic_doorbell_accepted : R.drawable.ic_doorbell_missed);
			viewHolder.ivThumbnail.setScaleType(ImageView.ScaleType.CENTER);
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.url = null;
		} else {
			viewHolder.ivThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if (viewHolder.recording.getPresignedThumbnailUrl() == null) {
				viewHolder.ivThumbnail.setImageDrawable(null);
			}
		}
	}

    /**
     * A smart object takes priority over the trigger type, and a smart object not listed leaves
     * the result null. Without a smart object the trigger type maps to a label, with the reason
     * turned into a string as the last fallback.
     */
    private String getDetectionText(DayRecordingItem recording) {
        String text = null;

        if (recording.getSmartObject() != null) {
            switch (recording.getSmartObject()) {
                case animal:
                    text = mContext.getString(R.string.Animal);
                    break;
                case vehicle:
                    text = mContext.getString(R.string.Vehicle);
                    break;
                case person:
                    text = mContext.getString(R.string.Person);
                    break;
                case packages:
                    text = mContext.getString(R.string.cw_package);
                    break;
                case smokeAlarm:
                    text = mContext.getString(R.string.smart_settings_label_smoke_co_alarm);
                    break;
                case otherAudio:
                    text = mContext.getString(R.string.filter_label_sound);
                    break;
                case otherMotion:
                    text = mContext.getString(R.string.filter_label_motion);
                    break;
            }
        } else {
            DayRecordingItem.RECORDING_TRIGGER_TYPE triggerType = recording.getTriggerType();
            text = triggerType == DayRecordingItem.RECORDING_TRIGGER_TYPE.motion ?
                    mContext.getString(R.string.filter_label_motion) :
                    triggerType == DayRecordingItem.RECORDING_TRIGGER_TYPE.sound ?
                            mContext.getString(R.string.filter_label_sound) :
                            triggerType == DayRecordingItem.RECORDING_TRIGGER_TYPE.manual ?
                                    mContext.getString(R.string.filter_label_manual) :
                                    triggerType == DayRecordingItem.RECORDING_TRIGGER_TYPE.ifttt ?
                                            mContext.getString(R.string.filter_label_ifttt) :
                                            triggerType == DayRecordingItem.RECORDING_TRIGGER_TYPE.missedCall ?
                                                    mContext.getString(R.string.cw_missed) :
                                                    triggerType == DayRecordingItem.RECORDING_TRIGGER_TYPE.acceptedCall ?
                                                            mContext.getString(R.string.cw_accepted) :
                                                            recording.getReason() + "";
        }

        return text;
    }

    @Override
	public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
		View view;
		switch (viewType) {
		case HISTORY_ITEM_VIEW_TYPE:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item_layout, null);

			break;
		
		case HISTORY_ITEM_GRID_VIEW_TYPE:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item_layout_grid, null);

			break;

		// Any unknown view type falls back to the list layout.
		default:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item_layout, null);
			
			break;
		}

		return new ItemViewHolder(view);
    }
	

	/**
	 * Every row shares one type, chosen by the grid flag.
	 */
	@Override
	public int getItemViewType(int position) {
		return isGrid ? HISTORY_ITEM_GRID_VIEW_TYPE : HISTORY_ITEM_VIEW_TYPE;
	}

	@Override
	public int getItemCount() {
        synchronized (listItems) {
            return listItems.size();
        }
    }

	/**
	 * The position is the clicked row's layout position in the RecyclerView. In selection mode the
	 * click flips that position's check, informs the selection listener and repaints only this
	 * holder. Otherwise the recording is passed to the click listener. Any exception is logged by
	 * its message and swallowed.
	 */
	@Override
	public void onClick(View v) {
		try {
			int position = mRecyclerView.getChildLayoutPosition(v);
            if (mMultiSelector.isSelectable()) {
                boolean isChecked = !mMultiSelector.isItemChecked(position);
                mMultiSelector.setItemChecked(position, isChecked); 
                if (onSelectionChangeListener != null) {
                    onSelectionChangeListener.onRecordingSelected(listItems.get(position), isChecked);
                }

				final ItemViewHolder holder = (ItemViewHolder) v.getTag();

                if (isChecked) {
                    if (isGrid) {
                        holder.itemView.setBackgroundResource(R.drawable.history_item_selected_background);
                    } else {
                        holder.ivThumbnail.setBackgroundResource(R.drawable.history_item_selected_background);
                    }

                    holder.ivChecked.setVisibility(View.VISIBLE);
                } else {
                    if (isGrid) {
                        holder.itemView.setBackgroundResource(R.drawable.arlogreen_list_selector_holo_light);
                    } else {
                        holder.ivThumbnail.setBackgroundResource(android.R.color.transparent);
                    }

                    holder.ivChecked.setVisibility(View.GONE);
                }
            } else {
            	if (listener != null) {
                    synchronized (listItems) {
                        listener.onRecordingClickListener(listItems.get(position));
                    }
                }
            }
		} catch(Throwable t) {
			if (t.getMessage() != null) {
				Log.e(TAG, t.getMessage());
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy. The lock covers only the return, not the caller's later
	 * use of the list.
	 */
	public ArrayList<DayRecordingItem> getItems() {
        synchronized (listItems) {
            return listItems;
        }
    }

	public MultiSelector getMultiSelector() {
		return mMultiSelector;
	}
	
	@Override
	public boolean onLongClick(View v) {

		// Long clicks are ignored while selection is already active; returning true consumes them.
		if (mMultiSelector.isSelectable()) {
			return true;
		}

		// start selection when long click was performed
		int position = mRecyclerView.getChildLayoutPosition(v);

		// Old checks are cleared before selection mode starts, so only the pressed row begins
		// checked.
		mMultiSelector.reset();
		mMultiSelector.setSelectable(true);
		mMultiSelector.setItemChecked(position, true);

		// update all items so that selection mode will be visible
		notifyItemRangeChanged(0, getItemCount(), new Object());

		// notify listener about start of selection mode
		if (onSelectionChangeListener != null && listItems != null && !listItems.isEmpty()) {
			onSelectionChangeListener.onSelectionModeChanged(true);
			onSelectionChangeListener.onRecordingSelected(listItems.get(position), true);

		}

		return true;
	}

    public void setOnSmartObjectClickedListener(OnSmartObjectClickListener onSmartObjectClickedListener) {
        mOnSmartObjectClickedListener = onSmartObjectClickedListener;
    }
}
