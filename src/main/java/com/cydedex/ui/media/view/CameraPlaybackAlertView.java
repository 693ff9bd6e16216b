/*
 * Shows a device's alarm events for one day, either in a vertical pull-to-refresh list or in a
 * horizontal scrolling grid, and turns taps on them into playback requests. setupDevice must run
 * first, because it builds the shared adapter and picks the container that the other methods rely
 * on. requestByTime or a pull-down then works out the day window in seconds and queries
 * AlarmManagerHelper. PlaybackResultCallback filters each page, fills the adapter, records the
 * paging anchor in lastCreateTime and switches the loading indicators off. Item clicks pass the
 * item's create_time to OnTimestampClickListener or pass the item to OnAlarmItemClickListener, a
 * long press opens a faces popup, and the filter button reloads the day with the chosen type and
 * text.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.facedetect.edit.FaceProfileFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.HorizontalScrollGridView;
import com.cydedex.support.widget.PlayAlarmFacesPopupWnd;
import com.cydedex.support.widget.PlayAlarmFilterPopupWnd;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.alarm.AlarmListAdapter2;

import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

public class CameraPlaybackAlertView extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        HorizontalScrollGridView.OnSelectListener
    {
	private DeviceItem deviceItem;
	/**
	 * The filter type and text go into every query unchanged; they are set only by the filter
	 * popup.
	 */
	private String filterType = "";
	private String filterText = "";
	private AlarmManagerHelper dataLoader = null;
	/**
	 * Paging anchor in seconds, taken from the last item of the latest page; a pull-up loads older
	 * items up to this value.
	 */
	private long lastCreateTime = 0;
	private AlarmListAdapter2 adapter;
	/**
	 * Start of the loaded day in seconds once requestByTime has run; each reset query covers
	 * beginTime to beginTime + 86400.
	 */
	private long beginTime = 0;
	private boolean isVertical = true;
	/**
	 * Last reference time passed to requestByTime, used to skip repeated requests for the same
	 * time.
	 */
	private long requestTime = -1;
	private boolean refreshing = false;
	private PullToRefreshListView listView;
	private ProgressBar verticalLoading;
	private HorizontalScrollGridView gridView;
	private ProgressBar horizontalLoading;
	private View emptyView;
    private AlarmItem alarmItem;
    private OnTimestampClickListener timestampListener;
    private OnAlarmItemClickListener alarmItemListener;


    private View footerView;
    private View verticalContainer;
    private View horizontalContainer;
    private View filterView;
    private PlayAlarmFilterPopupWnd filterPopup;
    private PlayAlarmFacesPopupWnd facesPopup;
    /**
     * 0 selects the query-backed mode that keeps only cloud-playback items; any other value builds
     * the adapter's alternate form, keeps only items with view_type 0, and sends clicks to
     * alarmItemListener.
     */
    private int viewMode = 0;
    private int targetPosition = -1;
    /**
     * Once loadAlarmsByAiType has set this, pulls in either direction keep using the AI-type
     * query; while it is empty they use the plain one.
     */
    private String aiType = "";

	public CameraPlaybackAlertView(Context context) {
		this(context, null);
	}

	public CameraPlaybackAlertView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraPlaybackAlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		View.inflate(context, R.layout.media_view_playback_alert, this);
        filterView = findViewById(R.id.tv_filter);

        verticalContainer = findViewById(R.id.alert_vertical);
        listView = (PullToRefreshListView) findViewById(R.id.dev_play_alert_list_view);
        verticalLoading = (ProgressBar) findViewById(R.id.pbar_loading_vertical);
		emptyView = findViewById(R.id.tv_no_content);

        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The footer sits below the list's rows and stays hidden until a result shows that the
        // list is empty or that remain is negative.
        footerView = LayoutInflater.from(context).inflate(R.layout.layout_camera_play_back_alert_footer, null);
        listView.getRefreshableView().addFooterView(footerView);
        footerView.setVisibility(View.GONE);
		horizontalContainer = findViewById(R.id.alert_horizontal);
		gridView = (HorizontalScrollGridView) findViewById(R.id.alert_horizontal_scroll_grid_view);
		horizontalLoading = (ProgressBar) findViewById(R.id.pbar_loading_horizontal);
        filterView.setOnClickListener(this);
	}
	
	/**
	 * Must be called before setNeedOsd, setData, requestByTime or any load, since these use the
	 * adapter or deviceItem set here; each call builds a fresh adapter.
	 */
	public void setupDevice(DeviceItem item, boolean isVertical, int viewMode, AlarmItem alarmItem) {
		this.deviceItem = item;
		this.isVertical = isVertical;
		this.viewMode = viewMode;
        this.alarmItem = alarmItem;
		initList();
	}

	public void resetRefreshing() {
		refreshing = false;
	}

	/**
	 * Throws if setupDevice has not yet created the adapter.
	 */
	public void setNeedOsd(boolean b) {
		adapter.setNeedOsd(b);
	}
	
	public void setData(List<AlarmItem> items) {
		verticalLoading.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
        // List.indexOf uses equals, so this is -1 when the preselected alarm is not among the
        // items or is null.
        targetPosition = items.indexOf(alarmItem);
        Logger.debug("targetPos:" + targetPosition);
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	public void setInitView() {
		verticalLoading.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
	}
	
	public void requestByTime(long reftime) {
		// Repeated calls with the same reference time are ignored. requestTime starts at -1, so a
		// first call with 0 still loads.
		if (requestTime == reftime) {
			return;
		}
		requestTime = reftime;
		emptyView.setVisibility(View.GONE);
		
		// 根据方向设置显示
		if (!isVertical) {
			if (horizontalLoading != null) {
				gridView.setVisibility(View.GONE);
				horizontalLoading.setVisibility(View.VISIBLE);
			}
		} else {
			if (verticalLoading != null) {
				listView.setVisibility(View.GONE);
				verticalLoading.setVisibility(View.VISIBLE);
			}
		}

		// A nonzero reference time is taken as milliseconds and used as given. Zero means "today":
		// the current time shifted by the device's offset, cut to the day start that SimpleDate
		// reports in a zero-offset GMT zone.
		if (reftime != 0) {
			beginTime = reftime;
		} else {
			long end = System.currentTimeMillis() + (deviceItem.offset_seconds * 1000L);
			final SimpleDate dt = new SimpleDate(end, new SimpleTimeZone(0, "GMT"));
			beginTime = dt.getBeginMillis();
		}
		// Converts to seconds, for example 1,700,000,000,000 ms becomes 1,700,000,000, which makes
		// the reset window end at 1,700,086,400.
		beginTime /= 1000;

		loadAlarms(true);
	}

	/**
	 * The adapter and listeners are wired only to the view that matches the orientation, so the
	 * other container stays hidden and unused.
	 */
	protected void initList() {
        if (viewMode == 0) {
            adapter = new AlarmListAdapter2(getContext(), null, alarmItem);
        } else {
            adapter = new AlarmListAdapter2(getContext(), null, alarmItem, 1);
        }

		if (!isVertical) {
            adapter.setViewMode(2);
            verticalContainer.setVisibility(View.GONE);
            horizontalContainer.setVisibility(View.VISIBLE);
			if (horizontalLoading != null) {
				gridView.setVisibility(View.GONE);
				horizontalLoading.setVisibility(View.VISIBLE);
			}

			gridView.setAdapter(adapter);
			gridView.setOnSelectListener(this);
		} else {
            adapter.setViewMode(1);
            verticalContainer.setVisibility(View.VISIBLE);
            horizontalContainer.setVisibility(View.GONE);
			if (verticalLoading != null) {
				listView.setVisibility(View.GONE);
				verticalLoading.setVisibility(View.VISIBLE);
			}

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
            listView.getRefreshableView().setOnItemLongClickListener(this);
			listView.setOnRefreshListener(refreshListener);
		}
		
	}
	
	public void setOnItemClickListener(OnTimestampClickListener listener) {
		this.timestampListener = listener;
	}

    public void setNewOnItemClickListener(OnAlarmItemClickListener listener) {
        this.alarmItemListener = listener;
    }

	/**
	 * Clears the paging anchor but not requestTime, so a later requestByTime with the same time is
	 * still skipped.
	 */
	public void reset() {
		if (adapter != null) {
			adapter.release();
		}

		lastCreateTime = 0;
	}

	/**
	 * Reloads the list from the start of its day, as pulling it down does.
	 */
	public void refresh() {
		refreshListener.onPullDownToRefresh(listView);
	}
	
	/**
	 * Both directions pick the query from aiType. A pull-down always restarts from the day window.
	 */
	protected PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        Logger.debug("--onPullDownToRefresh--gAiType:" + aiType);
            if(TextUtils.isEmpty(aiType)) {
                loadAlarms(true);
            } else {
                loadAlarmsByAiType(true, aiType);
            }
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        Logger.debug("--onPullUpToRefresh--gAiType:" + aiType);
            // With nothing loaded there is no anchor to page from, so a pull-up falls back to a
            // full reload of the day.
            if (TextUtil.isListEmpty(getList())) {
                if(TextUtils.isEmpty(aiType)) {
                    loadAlarms(true);
                } else {
                    loadAlarmsByAiType(true, aiType);
                }
            } else {
                if(TextUtils.isEmpty(aiType)) {
                    loadAlarms(false);
                } else {
                    loadAlarmsByAiType(false, aiType);
                }
            }
		}
	
	};
	
	/**
	 * A reset load queries up to one day after beginTime; a paging load queries up to
	 * lastCreateTime. With viewMode other than 0 no query is sent, so the view is filled only
	 * through setData.
	 */
	protected void loadAlarms(boolean reset) {
		if (reset) {
			footerView.setVisibility(GONE);
		}

		long to;
		if (reset) {
			to = beginTime + 86400l;
		} else {
			to = lastCreateTime;
		}

		if (dataLoader == null) {
			dataLoader = AlarmManagerHelper.getInstance();
		}

		// The instance is fetched lazily on the first load and reused afterwards.
		if (dataLoader != null && viewMode == 0) {
			dataLoader.queryAlarmsByTypeInRange(deviceItem.physical_id, null, null, filterText, filterType, to, beginTime, to, new PlaybackResultCallback(reset));
		}
	}

    /**
     * Stores aiType first, so later pulls repeat this filter; the window rules match loadAlarms.
     */
    protected void loadAlarmsByAiType(boolean reset, String aiType) {
        this.aiType = aiType;
        if (reset) {
            footerView.setVisibility(GONE);
        }

        long to;
        if (reset) {
            to = beginTime + 86400l;
        } else {
            to = lastCreateTime;
        }

        if (dataLoader == null) {
            dataLoader = AlarmManagerHelper.getInstance();
        }

        if (dataLoader != null && viewMode == 0) {
            dataLoader.queryAlarmsInRangeFiltered(deviceItem.physical_id, null, null, filterText, filterType, aiType, to, beginTime, to, new PlaybackResultCallback(reset));
        }
    }

	/**
	 * isRefresh chooses between replacing the adapter's items and appending to them, so a pull-up
	 * extends the list while a pull-down or reload rebuilds it.
	 */
	protected class PlaybackResultCallback implements AlarmManagerHelper.AlarmListCallback {
		private boolean isRefresh;
		
		public PlaybackResultCallback(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}
		
	    @Override
        public void onAlarmsResult(int err, List<AlarmItem> lst, int remain) {
	    	if (ErrorCodes.isSuccessCode(err)) {
                Logger.debug("---------lst----:" + lst.size() + " remain:" + remain);

                // The anchor is taken before filtering, so paging moves on past items that are
                // dropped below. Otherwise a page with no playable items would repeat forever.
                AlarmItem pageLast = TextUtil.isListEmpty(lst) ? null : lst.get(lst.size() - 1);

	    		if (viewMode == 0) {
                    Iterator<AlarmItem> it = lst.iterator();
                    while (it.hasNext()) {
                        AlarmItem item = it.next();
                        // Items with cloud_playback 0 are removed in place through the iterator,
                        // which avoids a ConcurrentModificationException.
                        if (item.cloud_playback == 0) {
                            it.remove();
                        }
                    }
                } else {
                    Iterator<AlarmItem> it = lst.iterator();
                    while (it.hasNext()) {
                        AlarmItem item = it.next();
                        Logger.debug("ai.view_type:" + item.view_type);
                        if (item.view_type != 0) {
                            it.remove();
                        }
                    }
                }

                // This compares references, so it holds only while filterType still refers to the
                // same empty string object as its initial value. A non-empty page then replaces
                // the adapter contents before the refresh or append below.
                if(filterType == ""){
                    if(!lst.isEmpty()){
                        adapter.replaceAll(lst);
                    }
                }

                Logger.debug("---------lst----:" + lst.size() + " remain:" + remain);

		    	if (pageLast != null) {
		    		// Paging anchor in seconds, taken from the last item of this page as returned, for example
		    		// create_time 90500 becomes 90.
		    		lastCreateTime = pageLast.create_time / 1000;
					
		    	}

				// Mode 0 uses the adapter's refreshItems and addFilteredItems, and other modes use
				// setItems and addItems.
				if (isRefresh) {
                    if (viewMode == 0) {
                        adapter.refreshItems(lst);
                    } else {
                        adapter.setItems(lst);
                    }
		    	} else {
                    if (viewMode == 0) {
                        adapter.addFilteredItems(lst);
                    } else {
                        adapter.addItems(lst);
                    }
		    	}

				// The footer is shown when nothing is loaded or the server reports a negative
				// remain count, and hidden when remain is zero or more.
				if (!TextUtil.isListEmpty(getList())) {
					if (remain >= 0) {
						footerView.setVisibility(GONE);
					} else {
						footerView.setVisibility(VISIBLE);
					}
				} else {
					Logger.debug("---mListViewFooter-visible-");
					footerView.setVisibility(View.VISIBLE);
				}
				
				if (!isVertical) {
					horizontalLoading.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					verticalLoading.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				}

				// Only the list has a pull-to-refresh state to close; the grid is told its new
				// item count instead.
				if (isVertical) {
					listView.onRefreshComplete();
				} else {
					List<AlarmItem> list = getList();
					if (list != null) {
						gridView.setSize(list.size());
					}
				}

                adapter.notifyDataSetChanged();
                // Posts event 424 with the first kept item of this page, after filtering.
                if (!lst.isEmpty()) {
                    PermissionEventBus.post(new EventMessage(424, lst.get(0)));
                }
			} else {
				// On an error code the current items are kept; only the loading state is cleared.
				if (!isVertical) {
					horizontalLoading.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					verticalLoading.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					listView.onRefreshComplete();
				}
			}
	    }
	}

	/**
	 * Grid selection reports the selected item's create_time as given; negative positions are
	 * ignored.
	 */
	@Override
	public void onSelected(int position, boolean isSelected) {
		if (position >= 0) {
			if (adapter.getItems() != null && adapter.getItems().get(position) != null) {
				long timestamp = adapter.getItems().get(position).create_time;
				if (timestampListener != null) {
					timestampListener.onTimestampClick(timestamp);
				}
			}
		}
	}

    // 竖屏的点击事件
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // List positions are shifted by one, because position 0 is not an item: position 1 maps to
        // adapter index 0. The adapter's target marker receives the unshifted position.
        if (position - 1 >= 0 && position - 1 < adapter.getCount()) {
            adapter.setTargetPosition(position);
            adapter.notifyDataSetChanged();
            // getSafePosition maps the index, and a negative result means nothing is reported.
            int location = adapter.getSafePosition(position - 1);
            if (location >= 0 && adapter.getItems() != null && adapter.getItems().get(location) != null) {
                if (viewMode == 0) {
                    long timestamp = adapter.getItems().get(location).create_time;
                    if (timestampListener != null) {
                        timestampListener.onTimestampClick(timestamp);
                    }
                    PermissionEventBus.post(new EventMessage(424,
                            adapter.getItemAt(location)));
                } else {
                    if (alarmItemListener != null) {
                        alarmItemListener.onAlarmItemClick(adapter.getItems().get(location));
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same one-based position mapping as onItemClick.
        if (position - 1 >= 0 && position - 1 < adapter.getCount()) {
            int location = adapter.getSafePosition(position - 1);
            if (location >= 0 && adapter.getItems() != null && adapter.getItems().get(location) != null) {
                AlarmItem item = adapter.getItems().get(location);
                // The popup opens only for items that list recognised people and no strangers.
                if (item != null && !TextUtil.isListEmpty(item.people_list)
                        && TextUtil.isListEmpty(item.stranger_list)) {
                    View decorView = getRootView();
                    facesPopup = new PlayAlarmFacesPopupWnd(getContext(), decorView,
                            item.people_list);
                    facesPopup.setOnFilterListener(new PlayAlarmFacesPopupWnd.OnSelectListener() {
                        @Override
                        public void onSelectResult(FaceSearchResult.FaceSearchData.RegisteredFace registeredFace
                        ) {
                            // Picking a face opens StandardActivity hosting FaceProfileFragment,
                            // with the chosen face passed under the "device_item" key.
                            Intent intent = new Intent(getContext(), StandardActivity.class);
                            intent.putExtra("extra_fragment", FaceProfileFragment.class);
                            intent.putExtra("device_item", registeredFace);
                            getContext().startActivity(intent);
                        }

                        @Override
                        public void onDismiss() {
                        }
                    });
                    facesPopup.show();
                }
            }
        }
        // Returning true consumes the long press, so Android does not also deliver an item click
        // for it.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 筛选
            case R.id.tv_filter:
                View decorView = getRootView();
                filterPopup = new PlayAlarmFilterPopupWnd(getContext(), decorView);
                filterPopup.setOnFilterListener(new PlayAlarmFilterPopupWnd.OnFilterListener() {
                    @Override
                    public void onFilterResult(String type, String text) {
                        // The new filter takes effect only through the reload below, which
                        // restarts from the day window and discards the previous pages.
                        filterType = type;
                        filterText = text;
                        if (verticalLoading != null) {
                            listView.setVisibility(View.GONE);
                            verticalLoading.setVisibility(View.VISIBLE);
                        }
                        loadAlarms(true);
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
                filterPopup.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // A vertical view is visible only in portrait. A horizontal view hides itself on any
        // configuration change, whatever the new orientation.
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isVertical) {
            setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        }else{
            setVisibility(View.GONE);
        }
    }

    /**
     * Reloads using the existing beginTime, so requestByTime must already have set the day.
     */
    public void setUpdateDeviceItem(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
        // 以时间轴的时间加载报警
        loadAlarms(true);
    }

    public interface OnTimestampClickListener {
		void onTimestampClick(long timestamp);
	}

    public interface OnAlarmItemClickListener {
        void onAlarmItemClick(AlarmItem item);
    }

    /**
     * Returns null until setupDevice has created the adapter.
     */
    public List<AlarmItem> getList() {
        return adapter != null ? adapter.getItems() : null;
    }
}
