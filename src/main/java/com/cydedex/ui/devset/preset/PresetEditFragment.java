/*
 * Shows live video from a device so the user can steer the camera with arrow buttons, then saves a
 * named preset bound to an access point chosen from a grid. onCreate reads the arguments,
 * initViews binds the views, initData queries the hub status to fill the AccessAdapter, and
 * onStart starts live playback. Saving goes through addPreset or renamePreset, which pick a
 * DeviceAccSetEngine or a DeviceLanSetEngine; the engine callbacks post an event and leave the
 * screen. The adapter's selected item, isAddMode, preset and progressDialog are shared by the
 * grid, the save button and the engine callbacks.
 */
package com.cydedex.ui.devset.preset;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.manager.ImageCache;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.ScrollableGridView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.media.view.CameraPlayView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetEditFragment extends PlayerFragment implements View.OnClickListener {

	/**
	 * Still image shown over the video area; it is hidden only once onComplete reports success for
	 * code 16.
	 */
	private YuvImgView playImageView = null;

	private DeviceItem deviceItem2;
	
	/**
	 * True when creating a preset; when false, preset must be non-null because initViews reads its
	 * name without a check.
	 */
	private boolean isAddMode;
	private PresetItem preset;
	
	/**
	 * At most one of these engines exists at a time, because cancelEngines destroys both before
	 * addPreset or renamePreset creates a new one.
	 */
	private DeviceLanSetEngine lanSetEngine = null;
	private DeviceAccSetEngine accSetEngine = null;	
	
	/**
	 * Shared by the delete request, addPreset and renamePreset; it is closed either by
	 * cancelEngines or by the delete callback.
	 */
	private Dialog progressDialog;
	
	private ImageView leftArrow;
	private ImageView topArrow;
	private ImageView rightArrow;
	private ImageView bottomArrow;
	private TextView titleText;
	private TextView leftText;
	private TextView rightText;
	private View deleteButton;
	private ProgressBar loadingBar;
	private EditText nameEdit;
	private ScrollableGridView accessGrid;
	private View emptyAccessView;
	private AccessAdapter accessAdapter;
	
	/**
	 * In add mode, enables saving only when a name is entered and an access is selected.
	 */
	private TextWatcher nameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			// Only add mode changes the save button here; in edit mode the button keeps its
			// default enabled state.
			if (isAddMode) {
				String name = editable.toString().trim();
				// accessAdapter is always set here, because initViews registers this watcher only
				// after it creates the adapter.
				AccessItem2 selected = accessAdapter.getSelectedItem();
				rightText.setEnabled(!TextUtils.isEmpty(name)
						&& null != selected);
			}
		}
	};
	
	/**
	 * The argument keys must match the ones onCreate reads back; preset may be null in add mode.
	 */
	public static PresetEditFragment newInstance(DeviceItem item, boolean isAdd, PresetItem preset) {
		PresetEditFragment f = new PresetEditFragment();
		Bundle arg = new Bundle();
		arg.putSerializable("device_item", item);
		arg.putBoolean("extra_is_add", isAdd);
		arg.putSerializable("extra_edit_preset_item", preset);
		f.setArguments(arg);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem2 = (DeviceItem)getSerializableArg("device_item");
		isAddMode = getBooleanArg("extra_is_add", false);
		preset = (PresetItem) getSerializableArg("extra_edit_preset_item");
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		// Auto play is off because playback is started explicitly by startPlayer in onStart and
		// again by the retry timer.
		setAutoPlay(false);
		return inflater.inflate(R.layout.fragment_preset_edit, null);
	}
	
	/**
	 * Besides returning the player view, this captures the still image view as a side effect;
	 * createPlayView calls it.
	 */
	protected YuvPlayView findPlayView(View parent) {
		YuvPlayView playView = (YuvPlayView) parent.findViewById(R.id.yuv_player_view);
		playImageView = (YuvImgView)parent.findViewById(R.id.yuv_play_image);
		return playView;
	}
	
	@Override
	protected VideoPlayer createPlayer(Bundle arg) {
		// Plays channel 0 of the device passed in the arguments.
		return new DevicePlayer(deviceItem2, 0);
	}

	@Override
	protected void initViews() {
		//Get text views.
		titleText = (TextView) findView(R.id.text_title);
		leftText = (TextView) findView(R.id.text_left);
		rightText = (TextView) findView(R.id.text_right);
		
		nameEdit = (EditText) findView(R.id.et_preset_name);
		accessGrid = (ScrollableGridView) findView(R.id.access_conatiner);
		emptyAccessView = findView(R.id.tv_access_empty);
		deleteButton = findView(R.id.tv_preset_delete);
		
		View playerContainer = findView(R.id.video_container);
		loadingBar = (ProgressBar) playerContainer.findViewById(R.id.player_loading);
		leftArrow = (ImageView) playerContainer.findViewById(R.id.iv_direction_left);
		topArrow = (ImageView) playerContainer.findViewById(R.id.iv_direction_top);
		rightArrow = (ImageView) playerContainer.findViewById(R.id.iv_direction_right);
		bottomArrow = (ImageView) playerContainer.findViewById(R.id.iv_direction_bottom);
		
		// The delete button and both title texts must already be found, since this registers click
		// listeners on them.
		bindArrowListeners();
		
		if (isAddMode) {
			deleteButton.setVisibility(View.GONE);
		} else {
			nameEdit.setText(preset.preset_name);
			deleteButton.setVisibility(View.VISIBLE);
		}
		
		updateArrowVisibility();
		
		// The adapter starts empty and is filled later by showAccessList once the hub query
		// returns.
		accessAdapter = new AccessAdapter(activity, null);
		accessGrid.setAdapter(accessAdapter);
		
		// Keeps the soft keyboard hidden when the screen opens, even though the name field is
		// present.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		nameEdit.setOnEditorActionListener(new ResourceHelper.EditorDoneListener());		
		nameEdit.addTextChangedListener(nameWatcher);
	}	
	
	private void bindArrowListeners() {
		PressTouchListener touchListener = new PressTouchListener();
		// One touch listener serves all four arrows; because its onTouch always returns true, the
		// arrows' own click handling never runs, so onClick has no arrow cases.
		leftArrow.setOnTouchListener(touchListener);
		topArrow.setOnTouchListener(touchListener);
		rightArrow.setOnTouchListener(touchListener);
		bottomArrow.setOnTouchListener(touchListener);
		
		leftArrow.setOnClickListener(this);
		topArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		bottomArrow.setOnClickListener(this);
		
		deleteButton.setOnClickListener(this);
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
	}
	
	@Override
	protected void initData(Bundle arg) {
		titleText.setText(R.string.title_devset_pivot_preset_edit);
		
		// The empty view stays shown until the hub query returns a non-empty list.
		accessGrid.setVisibility(View.GONE);
		emptyAccessView.setVisibility(View.VISIBLE);
		// This dialog is closed inside the result callback, not by cancelEngines.
		final Dialog dialog = DialogUtils.showLoadingDialog(activity);
		
		DeviceApi.queryHubStatus(deviceItem2, new HttpRequestManager.ResultCallback() {
			
			@Override
			public void onHttpResult(int resultCode, JSONObject result) {
				// Responses that arrive after the fragment is no longer active are ignored.
				if (!isStateActive()) return ;
				dialog.dismiss();
				if (ErrorCodes.isSuccessCode(resultCode)) {
					List<AccessItem2> hubs = new ArrayList<PresetEditFragment.AccessItem2>();
					try {
						// A missing or malformed "data" array is caught below; entries that fail
						// to parse, or for which createFromJson returns null, are skipped one by
						// one.
						JSONArray array = result.getJSONArray("data");
						AccessItem2 hub;
						for (int i = 0; i < array.length(); i++) {
							try {
								hub = AccessItem2.createFromJson(array.getJSONObject(i));
								if (null != hub) {
									hubs.add(hub);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs even after a parse error, so a broken response ends in the empty
						// view instead of a stale grid.
						showAccessList(hubs);
					}
				} else {
					// On failure the empty view set in initData stays visible.
					ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
				}				
			}
	    });
		
		// Shows the cached image for this device and channel while the live video is loading.
		ImageCache.showImage(playImageView, deviceItem2, getChannel());
	}
	
	/** 
	 * When start, resume player.
	 */
	@Override
	public void onStart() {
		super.onStart();
		startPlayer();
	}
	
	/**
	 * When stop, pause/release player.
	 */
	@Override
	public void onStop() {
		// Stops the player and releases the timer before calling the superclass, so a pending 800
		// ms retry can't restart playback after the screen stops.
		VideoPlayer player = getPlayer();
		if (null != player) {
			player.stop();
		}
		releaseTimer();
		super.onStop();
	}
	
	@Override
	public void setupPlayer() {

	}
	
	
	/**
	 * Only the left and right arrows are disabled here; onComplete enables them again when
	 * playback succeeds.
	 */
	private void startPlayer() {
		DevicePlayer player = (DevicePlayer)getPlayer();
		if(null != player) {
			leftArrow.setEnabled(false);
			rightArrow.setEnabled(false);
			loadingBar.setVisibility(View.VISIBLE);
			player.playLive(0);
		}
	}
	
	protected void showAccessList(List<AccessItem2> accesss) {
		if (!TextUtil.isListEmpty(accesss)) {
			accessAdapter.setItems(accesss);
			accessAdapter.notifyDataSetChanged();
			
			emptyAccessView.setVisibility(View.GONE);
			accessGrid.setVisibility(View.VISIBLE);
			
			//Resize the grid height.
			ViewGroup.LayoutParams gridLayLp = accessGrid.getLayoutParams();
			// The grid is sized to fit all of its rows, so it does not scroll inside the page.
			gridLayLp.height = calculateGridHeight(accesss.size(), accessGrid.getNumColumns());
			accessGrid.setLayoutParams(gridLayLp);
		} else {
			accessGrid.setVisibility(View.GONE);
			emptyAccessView.setVisibility(View.VISIBLE);
		}
		
		// Runs after setItems, because setItems may have auto-selected the only free access point,
		// which can enable saving.
		if (isAddMode) {
			boolean enabled = false;
			String name = nameEdit.getText().toString();
			if (!TextUtils.isEmpty(name) 
					&& (null != accessAdapter.getSelectedItem())) {
				enabled = true;
			}	
			rightText.setEnabled(enabled);
		}
	}
	
	/**
	 * The height covers one item height plus one dip per row; for 7 items in 3 columns, rows = (7
	 * + 2) / 3 = 3, so the height is 3 item heights plus 3 dips. A column count of zero or less
	 * falls back to 3.
	 */
	private int calculateGridHeight(int itemsCount, int numColumns) {
		if (numColumns <= 0) numColumns = 3;
		int numRows = (itemsCount + numColumns - 1) / numColumns;
		float gridHeight = getDimensionValue(R.dimen.setting_item_height_preset) * numRows;
		gridHeight += numRows * getDimensionValue(R.dimen.one_dip);
		return (int)gridHeight;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.text_left:
			goBack();
			break;
			
		case R.id.text_right:
			// Saving needs a trimmed non-empty name and a selected access point; otherwise the tap
			// does nothing. In edit mode preset must also be non-null.
			String name = nameEdit.getText().toString().trim();
			AccessItem2 hub = accessAdapter.getSelectedItem();
			if (!TextUtils.isEmpty(name)
					&& null != hub) {
				if (isAddMode) {
					addPreset(name, hub);
				} else if (null != preset) {
					renamePreset(name, hub);
				}
			}
			break;
			
		case R.id.tv_preset_delete:
			// The request carries the current preset's name; success posts event 211 with the
			// preset and leaves the screen, and failure shows the error text for the result code.
			progressDialog = DialogUtils.showLoadingDialog(activity);
			DeviceApi.renamePreset(deviceItem2, preset.preset_name, new com.cydedex.api.HttpCallbacks.ResultCallback() {
				
				@Override
				public void onResult(int resultCode) {
					if (null != progressDialog) progressDialog.dismiss();
					if (ErrorCodes.isSuccessCode(resultCode)) {
						PermissionEventBus.post(new EventMessage(211, preset));
						goBack();
					} else {
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
					}
				}
			});		
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onComplete(int what, boolean isSuccess, String filename) {
		// Player results that arrive after the fragment is no longer active are ignored.
		if (!isStateActive()) return ;

		switch (what) {
		case 1:
			// For code 1, only a failure changes the view: it disables the left and right arrows,
			// shows the spinner and schedules a restart in 800 ms.
			if (!isSuccess) {
				leftArrow.setEnabled(isSuccess);
				rightArrow.setEnabled(isSuccess);
				if (isSuccess) {
					playImageView.setVisibility(View.GONE);
					loadingBar.setVisibility(View.INVISIBLE);
				} else {
					loadingBar.setVisibility(View.VISIBLE);
					scheduleTimerTask(timerCallback, 800);
				}
			}
			break;
			
		// For code 16, success enables the left and right arrows and reveals the video; a failure
		// retries startPlayer after 800 ms, which repeats until playback succeeds or onStop
		// releases the timer.
		case 16:
			leftArrow.setEnabled(isSuccess);
			rightArrow.setEnabled(isSuccess);
			if (isSuccess) {
				playImageView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.INVISIBLE);
			} else {
				loadingBar.setVisibility(View.VISIBLE);
				scheduleTimerTask(timerCallback, 800);
			}
			break;			
		}
	}	
	
	/**
	 * Restarts live playback when a retry scheduled by onComplete fires.
	 */
	final TimerScheduler.TimerListener timerCallback = new TimerScheduler.TimerListener() {
		
		@Override
		public void onTimer(int timerId) {
			startPlayer();
		}
	};	

	@Override
	protected boolean isToolbarEnabled() {
		return false;
	}
	
	@Override
	protected AbsPlayView createPlayView(View parent) {
		return findPlayView(parent);
	}
	
	/**
	 * Called before each save and from both engine callbacks, so any earlier engine is destroyed
	 * and its dialog is closed before another starts.
	 */
	protected void cancelEngines() {
		if (null != lanSetEngine) {
			lanSetEngine.destroy();
			lanSetEngine = null;
		}
		
		if (null != accSetEngine) {
			accSetEngine.destroy();
			accSetEngine = null;
		}
		
		// The reference is cleared only when the dialog is showing; a dialog that is not showing
		// keeps its reference.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Types 22 and 23 are handled the same way and all other types are ignored; both results close
	 * the dialog through cancelEngines, success posts event 210 and goes back, and failure shows
	 * the default error toast.
	 */
	private DeviceLanSetEngine.OperateCallback lanSetListener = new DeviceLanSetEngine.OperateCallback() {
		
		@Override
		public void onOperateResult(int type, boolean isSuccess, String message) {
			if (!isStateActive()) return;
			
			switch (type) {
			case 22:
			case 23:
				cancelEngines();
				if (isSuccess) {
					PermissionEventBus.post(new EventMessage(210));
					goBack();
				} else {
					ResourceHelper.showShortToastRes(R.string.errcode_default_tip);
				}				
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Same handling as lanSetListener, but for types 24 and 25 reported by the accessory engine.
	 */
	private DeviceAccSetEngine.OperateCallback accSetListener = new DeviceAccSetEngine.OperateCallback() {

		@Override
		public void onOperateResult(int type, boolean isSuccess,
				String devSN) {
            if (!isStateActive()) return;
			
			switch (type) {
			case 24:
			case 25:
				cancelEngines();
				if (isSuccess) {
					PermissionEventBus.post(new EventMessage(210));
					goBack();
				} else {
					ResourceHelper.showShortToastRes(R.string.errcode_default_tip);
				}				
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * The engine is chosen by deviceItem2.isExtendValid(5, true). It returns true once a command
	 * is sent and the dialog is shown; onClick ignores the result. On the accessory path the
	 * dialog is shown without checking whether the send worked.
	 */
	private boolean addPreset(String name, AccessItem2 hubItem) {
		this.cancelEngines();
		if (deviceItem2.isExtendValid(5, true)) {
			accSetEngine = new DeviceAccSetEngine(deviceItem2.physical_id);
			if (null != accSetEngine) {
				accSetEngine.setCallback(accSetListener);
				accSetEngine.sendPresetCommand(hubItem.trigger_id, name);
				progressDialog = DialogUtils.showLoadingDialog(activity);
				return true;
			}
		} else {
			lanSetEngine = new DeviceLanSetEngine(deviceItem2.physical_id);
			if (null != lanSetEngine) {
				lanSetEngine.setCallback(lanSetListener);
				// For the name "Door" and trigger "T1", the payload is
				// {"name":"Door","bindDevice":"T1"}.
				JSONObject json = new JSONObject();
				try {
					json.put("name", name);
					json.put("bindDevice", hubItem.trigger_id);
				} catch (JSONException e) { e.printStackTrace(); }
				// If the LAN send fails, no dialog is shown and the engine stays assigned until
				// the next cancelEngines.
				boolean sendResult = lanSetEngine.addPresetPoint(json.toString());
				if (sendResult) {
					progressDialog = DialogUtils.showLoadingDialog(activity);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses preset.preset_name as the old name, so preset must be non-null; onClick checks this
	 * before calling.
	 */
	private boolean renamePreset(String name, AccessItem2 hubItem) {
		this.cancelEngines();
		if (deviceItem2.isExtendValid(5, true)) {
			accSetEngine = new DeviceAccSetEngine(deviceItem2.physical_id);
			if (null != accSetEngine) {
				accSetEngine.setCallback(accSetListener);
				accSetEngine.sendPresetRename(hubItem.trigger_id, preset.preset_name, name);
				progressDialog = DialogUtils.showLoadingDialog(activity);
				return true;
			}
		} else {
			lanSetEngine = new DeviceLanSetEngine(deviceItem2.physical_id);
			if (null != lanSetEngine) {
				lanSetEngine.setCallback(lanSetListener);
				// The payload carries the old name, the new name and the bound trigger, so the
				// device can find the preset by its old name.
				JSONObject json = new JSONObject();
				try {
					json.put("name", preset.preset_name);
					json.put("new_name", name);
					json.put("bindDevice", hubItem.trigger_id);
				} catch (JSONException e) { e.printStackTrace(); }
				boolean sendResult = lanSetEngine.modifyPresetPoint(json.toString());
				if (sendResult) {
					progressDialog = DialogUtils.showLoadingDialog(activity);
					return true;
				}				
			}
		}
		return false;
	}
	
	/**
	 * Touch handling for the arrows: down and move send the arrow's direction, and up or cancel
	 * send 0 to stop. Any exception is swallowed.
	 */
	class PressTouchListener implements View.OnTouchListener{
		
		public PressTouchListener() {

		}

		@Override
		public boolean onTouch(View view, MotionEvent evt) {
			try {
				int action = evt.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					int direction = directionFromViewId(view.getId());				
					controlDirection(direction);
					
					view.setPressed(true);
					break;
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					controlDirection(0);
					
					view.setPressed(false);
					break;
					
				// Each move event sends the direction again, and each send schedules its own timer
				// task.
				case MotionEvent.ACTION_MOVE:
					direction = directionFromViewId(view.getId());				
					controlDirection(direction);
					break;
				}

			} catch (Exception e) {

			}
			return true;

		}		
	}
	
	/**
	 * The PTZ command runs through scheduleTimerTask after 10 ms. A null player, or one that is
	 * not a DevicePlayer, throws inside the task; the exception is printed and dropped.
	 */
	protected void controlDirection(final int direction) {
		scheduleTimerTask(new TimerScheduler.TimerListener() {
			
			@Override
			public void onTimer(int timerId) {
				try {
					((DevicePlayer)getPlayer()).ptzConfig(direction, 0, 0, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 10);
	}
	
	/**
	 * Maps an arrow view to its PTZ direction; 0 stops the movement.
	 */
	private static int directionFromViewId(int viewId) {
		// Left maps to 1, right to 2, top to 3 and bottom to 4; any other view id gives 0.
		int direction = 0;
		switch (viewId) {
		case R.id.iv_direction_left:
			direction = 1;
			break;
			
		case R.id.iv_direction_top:
			direction = 3;
			break;
			
		case R.id.iv_direction_right:
			direction = 2;
			break;
			
		case R.id.iv_direction_bottom:
			direction = 4;
			break;
		}
		return direction;
	}
	
	/**
	 * Called by the adapter after a selection changes, and applies the same rule as nameWatcher
	 * with the current trimmed name.
	 */
	protected void updateSaveState(AccessItem2 selected) {
		if (isAddMode) {
			String name = nameEdit.getText().toString().trim();
			rightText.setEnabled(!TextUtils.isEmpty(name)
					&& null != selected);
		}
	}
	
	private void updateArrowVisibility() {
		// Doorbell devices with PTZ show only the left and right arrows; devices without PTZ hide
		// all four.
		if (CameraPlayView.isPtzSupported(deviceItem2)) {
			if (CameraPlayView.isDoorbellDevice(deviceItem2)) {
				//Only left and right movement.
				leftArrow.setVisibility(View.VISIBLE);
				topArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.VISIBLE);
				bottomArrow.setVisibility(View.GONE);
			} else {
				leftArrow.setVisibility(View.VISIBLE);
				topArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
				bottomArrow.setVisibility(View.VISIBLE);
			}
		} else {
			leftArrow.setVisibility(View.GONE);
			topArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			bottomArrow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps one selected access point, compared by trigger_id when rows are bound, and holds it
	 * across setItems calls.
	 */
	private class AccessAdapter extends ResourceItemAdapter<AccessItem2> {
		private AccessItem2 selectedItem = null;
		
		public AccessAdapter(Context context, List<AccessItem2> items) {
			super(context, items, R.layout.item_pivot_preset_access);
		}
		
		public AccessItem2 getSelectedItem() {
			return selectedItem;
		}
		
		@Override
		public void setItems(List<AccessItem2> items) {
			super.setItems(items);
			//If add and only one access, select the access point.
			if (isAddMode && getCount() == 1) {
				AccessItem2 hubItem = getItem(0);
				if (null == selectedItem
						&& !hubItem.isUsed()) {
					selectedItem = hubItem;
				}	
			}			
		}
		
		@Override
		public void bindView(ViewHelper helper, AccessItem2 item, AccessItem2 preItem) {
			helper.setText(R.id.tv_access_name, item.device_name);
			ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.getIconUrl(item.device_type)), (SimpleDraweeView) helper.findView(R.id.iv_access_icon));			
			// Used access points are shaded, except the one bound to the preset being edited.
			if (!item.isUsed()) {
				//If not used, displays as enabled.
				helper.setVisibility(R.id.item_shading, View.GONE);
			} else {
				if (null != preset && preset.trigger_id.equalsIgnoreCase(item.trigger_id)) {
					//In edit and this item is current preset.
					helper.setVisibility(R.id.item_shading, View.GONE);					
				} else {
					helper.setVisibility(R.id.item_shading, View.VISIBLE);
				}				
			}
			
		    
		    // In edit mode the first row whose trigger_id matches the preset becomes the selection
		    // during binding, so the selection appears only after the grid draws.
		    // preset.trigger_id must then be non-null.
		    if (null == selectedItem) {
		    	if (null == preset) {
		    		helper.setVisibility(R.id.iv_select, View.INVISIBLE);
		    	} else if (preset.trigger_id.equalsIgnoreCase(item.trigger_id)) {
		    		selectedItem = item;
		    		//This is current preset access.
		    		helper.setVisibility(R.id.iv_select, View.VISIBLE);
				} else {
					helper.setVisibility(R.id.iv_select, View.INVISIBLE);
				}
		    } else {
		    	if (selectedItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
					helper.setVisibility(R.id.iv_select, View.VISIBLE);
				} else {
					helper.setVisibility(R.id.iv_select, View.INVISIBLE);
				}
		    }
		    // The tag carries the row's item so itemClickListener can read it back.
		    helper.setEnabled(R.id.item_container, true);
		    helper.setViewTag(R.id.item_container, item);
			helper.setOnClickListener(R.id.item_container, itemClickListener);
		}
		
		
		final View.OnClickListener itemClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A free item can always be selected. A used item can be selected only if it is
				// bound to the preset being edited. Tapping the item that is already selected does
				// nothing, so a selection can't be cleared.
				AccessItem2 hubItem = (AccessItem2)view.getTag();
				if (selectedItem != hubItem) {
					if (hubItem.isUsed()) {
						//this item is current preset.
						if (null != preset && preset.trigger_id.equalsIgnoreCase(hubItem.trigger_id)) {
							selectedItem = hubItem;
							updateSaveState(selectedItem);
							notifyDataSetChanged();
						}
					} else {
						selectedItem = hubItem;
						updateSaveState(selectedItem);
						notifyDataSetChanged();
					}
				}
			}
		};
	}
	
	/**
	 * Access point parsed from one hub status entry. free == 0 (STATE_OFF) means used, and because
	 * free defaults to 0, an entry without a "free" key counts as used.
	 */
	private static class AccessItem2 implements Serializable {

		private static final long serialVersionUID = 1L;
		
		public static final int STATE_ON = 1;
		public static final int STATE_OFF = 0;
		
		public int free = 0;
		public final String hub_id;
		public final int device_type;
		public String trigger_id;
		public String device_name;
		

		public AccessItem2(String hubId, int deviceType) {
			hub_id = hubId;
			device_type = deviceType;
		}
		
		/**
		 * Determines if this trigger point is used.
		 */
		public boolean isUsed() {
			return (free == STATE_OFF);
		}
		
		/**
		 * Create a access point from json.
		 */
		public static AccessItem2 createFromJson(JSONObject json) {
			// hub_id and device_type are required: if either is missing, the exception is caught
			// and null is returned. An error on the optional fields after construction returns the
			// partly filled item.
			AccessItem2 item = null;
			try {
				String hubId = json.getString("hub_id");
				int deviceType = json.getInt("device_type");
				item = new AccessItem2(hubId, deviceType);
				if (json.has("device_name")) {
					item.device_name = json.getString("device_name");
				}
				if (json.has("trigger_id")) {
					item.trigger_id = json.getString("trigger_id");
				}
				if (json.has("free")) {
					item.free = json.getInt("free");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return item;
		}
	}

}
