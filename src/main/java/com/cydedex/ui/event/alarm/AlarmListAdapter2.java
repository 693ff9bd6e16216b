/*
 * Backs an Android ListView or GridView of alarm events, showing each event's time, a device-based
 * description, a motion icon and a thumbnail loaded in the background. Incoming lists are filtered
 * into displayItems, which drives the row count and binding, while a separate unfiltered list set
 * through replaceAll is only used to work out how long a cloud clip plays. getView inflates the
 * row, wires click handlers, highlights the target event and then calls bindView. bindView fills
 * rowDevices as device lookups return, and the playback click reads that map. After release the
 * bitmap cache and callback list are null, and later thumbnail results are neither cached nor
 * tracked.
 */
package com.cydedex.ui.event.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.RequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.MediaFileUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.ui.media.ClipPlayFragment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DefaultLocale lint is suppressed because bindView calls String.format without a Locale.
 */
@SuppressLint("DefaultLocale")
public class AlarmListAdapter2 extends BaseAdapter {

	/**
	 * Which fields get filled depends on viewMode: grid rows only set timeText and thumbnail, so
	 * the list-only fields stay null, and getView relies on those nulls to skip list-only work.
	 */
	private class ViewHolder {
		public ImageView thumbnail = null;
		public TextView timeText = null;
		public TextView typeText = null;
		public TextView descText = null;
        public ImageView downloadIcon = null;
        public ImageView motionIcon = null;
        public LinearLayout deleteLayout = null;
        public LinearLayout motionLayout = null;
        public LinearLayout downloadLayout= null;
	}

	private Context context = null;

	private LayoutInflater inflater = null;

	// 1: list layout, 2: grid layout
	private int viewMode = 1;

	private AlarmManagerHelper alarmManager = null;

	private List<AlarmItem> displayItems = new ArrayList<AlarmItem>();

    //报警界面：1； 在线可见下载按钮：0
	private int alertType = 0;
	/**
	 * Event whose row is highlighted; it is matched by id in getView, and its row is found only
	 * when that row is first bound.
	 */
	private AlarmItem targetItem;

	private DeviceManager deviceManager;
	private DeviceItem deviceItem;
	/**
	 * Keyed by each item's from_id and filled asynchronously by bindView's device lookups; the
	 * playback click reads the clicked row's own device here.
	 */
	private Map<Object, DeviceItem> rowDevices = new HashMap<Object, DeviceItem>();

    /**
     * Unfiltered event list set only through replaceAll; the playback click searches it to find
     * the neighbouring event that bounds a clip's length.
     */
    private List<AlarmItem> allItems = new ArrayList();

    /**
     * Passed unchanged to ClipPlayFragment when a cloud clip is opened.
     */
    private boolean needOsd = false;

    //下载（报警界面）
    private TaskHandle downloadTask;

	/**
	 * alertType keeps its default of 0 here, so motion icons are shown and the highlighted row
	 * shows the download button only for view_type 3 items.
	 */
	public AlarmListAdapter2(Context context, List<AlarmItem> items, AlarmItem target) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		alarmManager = AlarmManagerHelper.getInstance();
		this.targetItem = target;

		addFilteredItems(items);
		bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
		pendingCallbacks = new ArrayList<AlarmManagerHelper.BitmapListener>();
	}

	/**
	 * Same as the three-argument constructor, but sets alertType, which chooses the highlighted
	 * row's buttons and whether motion icons appear.
	 */
	public AlarmListAdapter2(Context context, List<AlarmItem> items, AlarmItem target,int type) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		alarmManager = AlarmManagerHelper.getInstance();
		this.targetItem = target;

		addFilteredItems(items);
		bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
		pendingCallbacks = new ArrayList<AlarmManagerHelper.BitmapListener>();

		alertType = type;
	}

    /**
     * Both branches end with allItems holding the given items in a list owned by this adapter, so
     * later changes to the caller's list are not seen. Until this is called, every clip falls back
     * to the 20-minute length.
     */
    public void replaceAll(List items) {
        if (allItems.isEmpty()) {
            allItems.addAll(items);
        } else {
            allItems.clear();
            allItems = new ArrayList<>();
            allItems.addAll(items);
        }
    }

    public void setNeedOsd(boolean needOsd) {
        this.needOsd = needOsd;
    }

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	@Override
	public int getCount() {
		// Gives 0 if displayItems is null.
		return (displayItems != null) ? displayItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	/**
	 * No bounds check, so an out-of-range position throws IndexOutOfBoundsException; getItemOrNull
	 * is the checked variant.
	 */
	public AlarmItem getItemAt(int position) {
		return displayItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id shifts when an earlier row is deleted.
		return position;
	}

	/**
	 * Recycles every cached bitmap still reachable through its SoftReference, then nulls both
	 * collections; thumbnail callbacks that arrive afterwards see a null cache and skip caching.
	 */
	public void release() {
		if (pendingCallbacks != null) {
			for (AlarmManagerHelper.BitmapListener callback : pendingCallbacks) {
			}
			pendingCallbacks.clear();
			pendingCallbacks = null;
		}
		if (bitmapCache != null) {
			for (Map.Entry<String, SoftReference<Bitmap>> entry : bitmapCache.entrySet()) {
				Bitmap bitmap = entry.getValue().get();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			bitmapCache.clear();
			bitmapCache = null;
		}
	}

	/** 获取指定下标的对象 */
	public AlarmItem getItemOrNull(int position) {
		// Returns null for an empty or null list, a negative position or one past the end.
		if (TextUtil.isListEmpty(displayItems) || position < 0 || position >= displayItems.size()) {
			return null;
		}
		return displayItems.get(position);
	}

	/**
	 * 获取安全位置
	 *
	 * @param position
	 *            原位置
	 * @return 安全位置
	 */
	public int getSafePosition(int position) {
		// Gives -1 for an empty list or a position at or past the end; a negative position is
		// returned unchanged.
		if (TextUtil.isListEmpty(displayItems) || position >= displayItems.size()) {
			return -1;
		}

		return position;
	}

	/**
	 * Holds the highlighted row's position plus one; -1 means the target has not been found yet,
	 * and getView only searches while it is -1. With 0 or -1 stored, no row matches.
	 */
	private int targetPosition = -1;


	public void setTargetPosition(int position) {
		this.targetPosition = position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		final ViewHolder holder;
		// A fresh row is inflated from the grid or list layout according to viewMode; a recycled
		// row brings back its ViewHolder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			if (viewMode == 2) {
				view = inflater.inflate(R.layout.item_layout_play_alert_grid, parent, false);
				holder.timeText = (TextView) view.findViewById(R.id.iv_alarm_time);
			} else {
				view = inflater.inflate(R.layout.item_layout_play_alert_list, parent, false);
				holder.typeText = (TextView) view.findViewById(R.id.tv_alarm_type);
				holder.descText = (TextView) view.findViewById(R.id.tv_alarm_desc);
                holder.downloadIcon= (ImageView) view.findViewById(R.id.iv_alert_download);
                holder.motionIcon= (ImageView) view.findViewById(R.id.iv_alert_motion);
                holder.deleteLayout = (LinearLayout) view.findViewById(R.id.ll_alert_delete);
                holder.motionLayout = (LinearLayout) view.findViewById(R.id.ll_alert_motion);
                holder.downloadLayout = (LinearLayout) view.findViewById(R.id.ll_download);
			}

			// The thumbnail id exists in both layouts, so it is looked up after the branch.
			holder.thumbnail = (ImageView) view.findViewById(R.id.iv_alarm_image);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

        //下载云存储视频
        if (holder.downloadIcon != null) holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logger.debug("tester","pos:"+position);

                // Handlers are reattached on every bind because they capture this call's position,
                // so a recycled view acts on the row it now shows.
                AlarmItem item = getItemAt(position);

                //云存储回放，事件防区类型：3
                if (item.view_type == 3){

                    long start_time  = item.create_time;

                    // Default clip end is 20 minutes after the event: 20 * 60 * 1000 = 1,200,000
                    // ms.
                    long end_time = start_time + 20 * 60 * 1000;
                    int pos = 0;
                    // Linear search by id; if no entry matches, the loop ends with pos equal to
                    // allItems.size().
                    for (pos=0;pos<allItems.size();pos++){

                        AlarmItem tmpItem = allItems.get(pos);
                        if (TextUtils.equals(item.id, tmpItem.id)){
                            break;
                        }
                    }
                    // item not found in the full list
                    if (pos >= allItems.size()){
                        pos = -1;
                    }
                    // Index 0 or not found keeps the 20-minute default. Otherwise the clip ends at
                    // the preceding entry's create_time: start 1,000,000 and preceding 1,300,000
                    // give 300 seconds.
                    if (pos <= 0){
                        end_time = start_time + 20 * 60 * 1000;
                    }else {
                        end_time = allItems.get(pos -1).create_time;
                    }

                    Logger.log("startTime:"+start_time+" endTime-startTime:"+(end_time-start_time)/1000+" need osd:"+needOsd);

                    //进入播放界面
                    DeviceItem rowDevice = rowDevices.get(item.from_id);
                    // Null while this row's device lookup has not returned yet, in which case the
                    // click only logs. The offset is converted from seconds to milliseconds and
                    // the length is passed in seconds.
                    if (rowDevice != null) {
                        ClipPlayFragment.launchWithAlert(context,rowDevice.physical_id, rowDevice.device_name, start_time, rowDevice.offset_seconds*1000L, (int) ((end_time - start_time) / 1000), needOsd, true);
                    }else {
                        Logger.log("mDeviceItem==null");
                    }

                }else if (item.view_type == 0){

                    // Events with view_type 0 download the video file instead of opening playback;
                    // other view_types do nothing.
                    downloadItem(false,item);
                }

            }
        });

        //删除云存储
        if (holder.deleteLayout != null) holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletion only runs on the positive button, and it uses the position captured
                // when the row was bound.
                DialogUtils.showResConfirm(context, R.string.dlg_delete_alarm_item, R.string.cancel, R.string.dlg_delete_alarm_item_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            deleteItem(getItemAt(position),position);
                        }
                    }
                });

            }
        });

		if (targetItem != null && targetPosition == -1) {
			// position is within range here, so getItemOrNull returns an item, but targetItem.id
			// must not be null.
			if (targetItem.id.equals(getItemOrNull(position).id)) {
				Logger.log("--get-target---");
				targetPosition = position + 1;
			}
		}

		// Only the highlighted row shows the action buttons; all other rows get a white background
		// and hidden download and delete controls.
		if (targetPosition - 1 == position) {
			view.setBackgroundColor(context.getResources().getColor(R.color.pink_2));

            if(holder.downloadIcon != null){
                Logger.log("mAlertType:"+alertType+"  view_type:"+getItemAt(position).view_type+" cloud:"+getItemAt(position).cloud_playback);

                // On the alarm screen, alertType 1, the highlighted row offers download and delete
                // and hides the motion area.
                if (alertType == 1){

                    holder.downloadIcon.setVisibility(View.VISIBLE);
                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.motionLayout.setVisibility(View.GONE);

                }else {

                    // Otherwise only cloud clips, view_type 3, get the download controls, and
                    // delete stays hidden.
                    if (getItemAt(position).view_type == 3) {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.downloadLayout.setVisibility(View.VISIBLE);
                        holder.deleteLayout.setVisibility(View.GONE);
                    } else {
                        holder.downloadIcon.setVisibility(View.GONE);
                        holder.downloadLayout.setVisibility(View.GONE);
                        holder.deleteLayout.setVisibility(View.GONE);
                    }
                }
            }
		} else {
			view.setBackgroundColor(Color.WHITE);
            if(holder.downloadIcon != null){
                holder.downloadIcon.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
            }
		}

        // Motion icons appear only in list rows, since grid rows have a null motionIcon, and only
        // when alertType is 0.
        if (alertType == 0 && holder.motionIcon != null){

            holder.motionIcon.setVisibility(View.VISIBLE);
            holder.motionLayout.setVisibility(View.VISIBLE);
            String movingType = getItemAt(position).moving_object;

            Logger.log("----movingtype:"+movingType);

            // Known moving_object strings get their own drawable; an empty value or any other
            // string falls back to the generic alert icon.
            if (!TextUtils.isEmpty(movingType)){

                if (movingType.equals("People")){
                    holder.motionIcon.setImageResource(R.drawable.icon_people_detected);
                }else if (movingType.equals("Vehicle")){
                    holder.motionIcon.setImageResource(R.drawable.icon_car_detected);
                }else if (movingType.equals("Animal")){
                    holder.motionIcon.setImageResource(R.drawable.icon_pets_detected);
                }else {
                    holder.motionIcon.setImageResource(R.drawable.icon_alert_detected);
                }
            }else {
                holder.motionIcon.setImageResource(R.drawable.icon_alert_detected);
            }
        }

		// Binding comes after the listeners and visibility are set, so the text and thumbnail
		// reflect the current item.
		bindView(holder, getItemAt(position));
		return view;
	}

	private HashMap<String, SoftReference<Bitmap>> bitmapCache;
	private List<AlarmManagerHelper.BitmapListener> pendingCallbacks;

	/**
	 * Grid rows only get a time. List rows also ask DeviceManager for the item's device and fill
	 * typeText when it answers. Both modes then start a thumbnail load whose result is applied
	 * only if the row still shows the same item.
	 */
	public void bindView(final ViewHolder holder, final AlarmItem item) {
		String desc = null;

		if (viewMode == 2) {
			// Times use a 12-hour clock with AM/PM and are formatted from create_time as UTC
			// milliseconds.
			holder.timeText.setText(String.format("%s", TimeUtil.formatTimeUtcMillis("hh:mm:ss a", item.create_time)));
		} else {
			// The device manager singleton is fetched lazily on the first list-mode bind and then
			// reused.
			if (deviceManager == null) {
				deviceManager = DeviceManager.getInstance();
			}
			if (deviceManager != null){

                // The callback may arrive after the row has been recycled for another item; it
                // writes into whichever holder it captured.
                deviceManager.loadDevice(item.from_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem device) {
                        // deviceItem is shared by every row and holds whichever device answered
                        // last. The playback click reads the clicked row's own device from
                        // rowDevices instead.
                        deviceItem = device;
                        rowDevices.put(item.from_id, device);
                        holder.typeText.setText(item.getDescribe(device));
                    }
                });
            }


            desc = String.format("%s", TimeUtil.formatTimeUtcMillis("hh:mm:ss a", item.create_time));

			holder.descText.setText(desc);
		}
		// Clears the old image first so a recycled row doesn't show the previous item's thumbnail
		// while loading.
		holder.thumbnail.setImageBitmap(null);
		if (item.imageCount() > 0) {
			// The tag records which item the thumbnail currently belongs to; the callback compares
			// against it.
			holder.thumbnail.setTag(item);
			AlarmManagerHelper.BitmapListener callback = new AlarmManagerHelper.BitmapListener() {
				@Override
				public void onBitmapResult(final int result, final Bitmap bitmap) {
					// The result is posted to the thumbnail's view so the UI changes happen on its
					// thread.
					holder.thumbnail.post(new Runnable() {
						@Override
						public void run() {
							// Identity check: if the view has since been rebound to another item,
							// the late bitmap is dropped.
							if (item == holder.thumbnail.getTag()) {
								// Failed results, null bitmaps and results after release are
								// ignored; otherwise the bitmap is cached under the URL for
								// variant 3.
								if (ErrorCodes.isSuccessCode(result) && bitmap != null && bitmapCache != null) {
									bitmapCache.put(item.getUrl(3), new SoftReference<Bitmap>(bitmap));
									if (!bitmap.isRecycled()) {
										holder.thumbnail.setImageBitmap(bitmap);
									}
								}
							}
						}
					});

				}
			};

            // After release the list is null and callbacks are no longer tracked, though the load
            // still starts.
            if (pendingCallbacks != null) {
                pendingCallbacks.add(callback);
            }

			// Variant 3 is requested here, matching the key used in the cache.
			alarmManager.loadAlarmImage(item, 3, callback);
		}
	}

    /**
     * Replaces the rows using the same filter as the constructors.
     */
    public void refreshItems(List<AlarmItem> items) {
		displayItems.clear();
		this.addFilteredItems(items);
	}

	/**
	 * Appends and never clears. Types 11, 24 and 25 are always dropped. The rest are kept only
	 * with view_mode 2, or view_mode 0 with cloud_playback 1 or 2. For example, view_mode 0 with
	 * cloud_playback 0 is dropped.
	 */
	public void addFilteredItems(List<AlarmItem> items) {
		if (!TextUtil.isListEmpty(items)) {
			for (AlarmItem item : items) {
				if (item.type == 11
						|| item.type == 24
						|| item.type == 25) {
					continue;
				}

				if ((item.view_mode == 0 && (item.cloud_playback == 1 || item.cloud_playback == 2))
						|| item.view_mode == 2) {
					displayItems.add(item);
				}
			}
		}
	}

	/**
	 * Replaces the rows applying only the type filter, so view_mode and cloud_playback are not
	 * checked.
	 */
	public void setItems(List<AlarmItem> items) {
		displayItems.clear();
		addItems(items);
	}

	public void addItems(List<AlarmItem> items) {
		if (!TextUtil.isListEmpty(items)) {
			for (AlarmItem item : items) {
				if (item.type == 11
						|| item.type == 24
						|| item.type == 25) {
					continue;
				}
				displayItems.add(item);
			}
		}
	}

	/**
	 * Returns a shallow copy, or null rather than an empty list when there are no rows.
	 */
	public List<AlarmItem> getItems() {
		List<AlarmItem> list = null;
		if (!TextUtil.isListEmpty(displayItems)) {
			list = new ArrayList<AlarmItem>();
			for (AlarmItem item : displayItems) {
				list.add(item);
			}
		}

		return list;
	}

    //删除报警云存储
	private void deleteItem(AlarmItem item,final int position) {
		// On success the row at the captured position is removed and the list redrawn. A failure
		// code or an empty id list shows a failure toast and leaves the rows unchanged.
		alarmManager.deleteAlarm(item, new AlarmManagerHelper.AlarmIdsListener() {
			@Override
			public void onIdsResult(int resultCode, List<String> ids) {
				if (!ErrorCodes.isSuccessCode(resultCode) || TextUtil.isListEmpty(ids)) {
					ResourceHelper.showShortToastRes(R.string.tip_delete_failed);
				} else {
					displayItems.remove(position);
					notifyDataSetChanged();
				}
			}
		});
	}

	//报警界面下载
    private void downloadItem(boolean isPhoto,AlarmItem item) {

        // Passed through unchanged as the download type argument.
        int type = 1;
            // When a video is requested and MediaFileUtils already reports a file for this URL,
            // only a toast is shown and nothing is downloaded.
            if (!isPhoto && MediaFileUtils.hasPhoto(context, item.video_file_url)) {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
            } else {

                // The handle is kept in downloadTask; progress updates are ignored.
                downloadTask = MediaFileUtils.downloadPhotoWithTranscoding(context,item.video_file_url, item.from_id, type, new RequestManager.DownloadCallback() {
                    @Override
                    public void onProgress(long current, long total) {
                    }

                    @Override
                    public void onResult(int errorCode, File target_file) {
                        if (ErrorCodes.isSuccessCode(errorCode) && null != target_file) {
                            // Only above API level 29 is the file copied to the shared gallery,
                            // with a toast for the copy's outcome; on older versions nothing more
                            // happens here.
                            if (Build.VERSION.SDK_INT > 29 &&target_file != null){
                                //复制到公共路径下
                                boolean result = FileCacheHelper.saveVideoToGallery(target_file.getAbsolutePath());

                                ResourceHelper.showShortToastRes(result ? R.string.device_updating_downloaded : R.string.txt_download_failed);
                            }
                        } else {
                            // Shown for a failure code or a null file.
                            ResourceHelper.showShortToast("download fail");
                        }

                    }
                });
            }
    }
}
