/*
 * Shows a device's voice messages and lets the user turn the feature on or off, choose which
 * message is in use, add one (up to five), delete one with a long press, and play them. reloadData
 * fetches the device settings and the message list. Each message is wrapped in a VoiceItem that
 * tracks its download and playback state. The adapter's bindView starts downloads for items in
 * state 0, and a per-item ItemListener handles taps and download results. Playback runs in a
 * PlayTask held in playTask, which decodes G.711 to PCM on a background thread; stop requests only
 * flag it, and an incoming call broadcast also stops it.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.draralia.ClientCore;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.VoiceMessageRequest;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DeviceItem arrives through the arguments set by newInstance and is read back in onCreate.
 */
@SuppressLint("ValidFragment")
public class VoiceMessageFragment extends SwipeBackFragment implements View.OnClickListener
{
	private LoadingSwitch voiceSwitch;
	private ListView recordList;
	private ImageView addMessageButton;
	
	private VoiceMessageAdapter messageAdapter = null;
	/**
	 * Holds the task that is playing or winding down, and is cleared only in finishPlay. While it
	 * is non-null, playMessage queues a different item instead of starting a new task.
	 */
	private PlayTask playTask = null;
	private DeviceItem device = null;
	
	public static VoiceMessageFragment newInstance(DeviceItem device)
	{
		VoiceMessageFragment f = new VoiceMessageFragment();
		
		Bundle b = new Bundle();
		// The "device_item" key must match the one read in onCreate.
		b.putSerializable("device_item", device);
		f.setArguments(b);	

		return f;
	}
	
	/**
	 * The constructor looks for an already downloaded file. A cached message starts ready (3); any
	 * other starts at 0, which makes bindView start its download.
	 */
	private class VoiceItem
	{
		public final VoiceMessage message;
		
		public VoiceItem(VoiceMessage message)
		{
			this.message = message;
			filePath = VoiceMessageRequest.getExistingFilePath(this.message.url);
			if (TextUtils.isEmpty(filePath))
			{
				state = 0;
			}
			else
			{
				state = 3;
			}
		}
		
		// 0: not downloaded, 1: downloading, 2: download failed, 3: ready, 4: playing
		public int state;
		public String filePath;
	}
	
	/**
	 * The adapter keeps one listener per item. The same object handles icon and row taps, long
	 * presses and the download result for that item.
	 */
	class ItemListener implements View.OnClickListener, View.OnLongClickListener, VoiceMessageRequest.FileReadyCallback
	{
		final VoiceItem item;
		
		public ItemListener(VoiceItem item)
		{
			super();
			this.item = item;
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId()) 
			{
			case R.id.iv_icon:
				{
					// Icon taps depend on state: stop if playing, play if ready, and reset a
					// failed download to 0 so the next bind retries it. States 0 and 1 ignore the
					// tap.
					switch (item.state) 
					{
					case 4:
						stopPlayback();
						break;
						
					case 3:
						playMessage(item);
						break;
						
					case 2:
						item.state = 0;
						messageAdapter.notifyDataSetChanged();
						break;

					default:
						break;
					}	
				}
				break;
				
			case R.id.item_select:
				{
					// Selecting an unused message sends every item with use 1 only for the tapped
					// one. For example, ids a and b with b tapped gives
					// [{id:a,use:0},{id:b,use:1}]. The local flags change only after saveUsage
					// gets a success code.
					if (!item.message.isUsed())
					{
						try
						{
							JSONArray jsonArray = new JSONArray();
							
							for (VoiceItem i : messageAdapter.getItems())
							{
								JSONObject obj = new JSONObject();
								obj.put("id", i.message.id);
								obj.put("use", item == i ? 1 : 0);
								jsonArray.put(obj);
							}

							saveUsage(jsonArray.toString(), item);
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}	
					}
				}
				break;
				
			default:
				break;
			}
		}


		@Override
		public boolean onLongClick(View v)
		{
			// The message is deleted only when the positive button is pressed. Returning true
			// consumes the long press, so no click follows it.
			DialogUtils.showResConfirm(activity,
									   R.string.txt_events_delete_item,
									   R.string.cancel, R.string.ok,
									   new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						deleteMessage(item);
					}
				}
			});

			return true;
		}


		@Override
		public void onResult(int ret, String path)
		{
			// A download counts as ready only with a success code and a non-null path. Anything
			// else marks it failed (2), so the row shows the failure text and the retry icon.
			if (ErrorCodes.isSuccessCode(ret) && path != null) 
			{
				item.state = 3;
				item.filePath = path;
			}
			else
			{
				item.state = 2;
			}

			messageAdapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// reloadData may later replace this with a fresh copy parsed from the server.
		device = (DeviceItem) getSerializableArg("device_item");
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_set_message, null);
	}

	@Override
	protected void initViews()
	{
		((TextTextItemView)findView(R.id.item_set_message)).setBgColor(0xFF000000);
		voiceSwitch = ((TextTextItemView) findView(R.id.item_set_message)).getLoadingSwitchView();
		recordList = (ListView) findView(R.id.record_list);
		addMessageButton = (ImageView) findView(R.id.btn_add_message);
		
		// The adapter starts with no items, and reloadData fills it.
		messageAdapter = new VoiceMessageAdapter(activity, null);
		recordList.setAdapter(messageAdapter);
		
		voiceSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
		{
			@Override
			public void onCheckedChanged(View v, final int index)
			{
				// The switch shows loading until the request answers. On success the device takes
				// the new index; otherwise updateUiState gets the old value, which moves the
				// switch back.
				voiceSwitch.setLoading(true);

				DeviceManager.getInstance().setDeviceSetting(device, "use_voice_message", index, new HttpCallbacks.ResultCallback()
				{
					@Override
					public void onResult(int ret)
					{
						voiceSwitch.setLoading(false);
						
						// Loading is cleared even after the fragment is inactive, but views and
						// the device field are touched only while it is active.
						if (isStateActive())
						{
							if (ErrorCodes.isSuccessCode(ret))
							{
								device.use_voice_message = index;
							}

							updateUiState(device.use_voice_message != 0);
						}
					}
				});
			}
		});
		
		addMessageButton.setOnClickListener(this);
	}
	
	
	@Override
	protected void initData(Bundle savedInstanceState) 
	{
		setTitleRes(R.string.txt_device_set_voice_msg);
		// The stored setting is shown at once, then reloadData refreshes it from the server.
		updateUiState(device.use_voice_message != 0);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BrandConfig.receiveCallingAction);
		filter.addAction(BrandConfig.receiveCallingAltAction);
		// Registers for both incoming call actions, which stop playback; the receiver is
		// unregistered in onDestroy.
		getActivity().registerReceiver(receiver, filter);

		reloadData();
	}
	
	@Override
	public void onDestroyView()
	{
		// Flags any running playback to stop before the views are torn down.
		stopPlayback();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_add_message:
			// The add screen opens only while fewer than five messages are listed. The button
			// stays disabled until onActivityResult, which blocks a second tap, and playback is
			// stopped first.
			if (messageAdapter.getCount() < 5)
			{
				addMessageButton.setEnabled(false);
				stopPlayback();
		
				startFragmentForResult(VoiceMessageAddFragment.newInstance(device), 1);
			}
			else
			{
				ResourceHelper.showShortToastRes(R.string.txt_doorbell_record_up_5_voice_msgs);
			}
			break;

		default:
			break;
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 1 matches the add screen started in onClick, and the button is re-enabled
		// whatever the result. A returned message goes to the top without a server call; an OK
		// result with no message reloads the list instead.
		if (requestCode == 1)
		{
			addMessageButton.setEnabled(true);

			if (resultCode == Activity.RESULT_OK && data != null)
			{
				VoiceMessage msg = (VoiceMessage) data.getSerializableExtra("result");
				if (msg != null)
				{
					messageAdapter.insert(0, new VoiceItem(msg));
					updateListHeight();
					messageAdapter.notifyDataSetChanged();
				}
				else
				{
					reloadData();
				}
			}	
		}
	}

	/**
	 * Switching off stops playback, hides the list, and disables and dims the add button to alpha
	 * 0.3. Switching on reverses each of these.
	 */
	private void updateUiState(boolean isOn)
	{
		if (isOn)
		{
			voiceSwitch.setSwitchState(1);
			recordList.setVisibility(View.VISIBLE);
			addMessageButton.setEnabled(true);
			addMessageButton.setAlpha(1.0f);	
		}
		else
		{
			stopPlayback();
			voiceSwitch.setSwitchState(0);
			recordList.setVisibility(View.INVISIBLE);
			addMessageButton.setEnabled(false);
			addMessageButton.setAlpha(0.3f);
		}
	}
	
	/**
	 * A null list is passed to the adapter as null, not as an empty list.
	 */
	protected void setMessages(List<VoiceMessage> items)
	{
		List<VoiceItem> voiceItems = null;
		if (items != null)
		{
			voiceItems = new ArrayList<VoiceItem>();
			for (VoiceMessage msg : items)
			{
				voiceItems.add(new VoiceItem(msg));
			}
		}
		
		messageAdapter.setItems(voiceItems);
	}
	
	/**
	 * Sizes the list to exactly one row height per item, then redraws it.
	 */
	protected void updateListHeight()
	{
		ViewGroup.LayoutParams lp = recordList.getLayoutParams();
		lp.height = calcListHeight(messageAdapter.getCount());		
		recordList.setLayoutParams(lp);
		messageAdapter.notifyDataSetChanged();
	}
	
	// Reloads the device settings and its voice message list
	private void reloadData()
	{
		// Both requests start together. Only the message list callback closes the loading dialog.
		final Dialog dialog = DialogUtils.showLoadingDialog(activity);
		
		DeviceApi.queryDevicesByIds(device.physical_id, new HttpRequestManager.ResultCallback ()
		{					
			@Override
			public void onHttpResult(int result, JSONObject jresult)
			{
				if (ErrorCodes.isSuccessCode(result))
				{
					try
					{
						// The first entry of data is taken as this device. On a parse error the
						// previous device object is kept and still used by updateUiState.
						JSONArray devices = jresult.getJSONArray("data");
						JSONObject deviceObj = devices.getJSONObject(0);

						device = DeviceItem.createFromJson(deviceObj);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					updateUiState(device.use_voice_message != 0);					
				}
			}
		});
		
		VoiceMessageRequest.queryVoiceMessages(device.physical_id, new HttpCallbacks.ModelListCallback<VoiceMessage>()
		{
			@Override
			public void onResult(int ret, List<VoiceMessage> items)
			{
				if (isStateActive())
				{
					dialog.dismiss();
					
					if (ErrorCodes.isSuccessCode(ret))
					{
						// The list is sorted by VoiceMessage's natural ordering before it is
						// shown.
						Collections.sort(items);
						setMessages(items);
						updateListHeight();
					}
					else
					{
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(ret));
					}
				}
			}
		});
	}

	private int calcListHeight(int itemCount)
	{
		// Rounds to the nearest pixel: for example, 3 items at 48.5 gives 145.5, plus 0.5 makes
		// 146.
		return (int) (itemCount * getDimensionValue(R.dimen.voicemsg_item_height) + 0.5f);
	}
	
	/**
	 * Plays one downloaded file on a background thread. Its state field is the stop signal read by
	 * the loop in doInBackground, and next holds an item to start once this one ends.
	 */
	class PlayTask extends AsyncTask<Void, Void, Void>
	{
		public final VoiceItem item;
		private final File file;
		private VoiceItem next;
		// 0: finished, 1: created, 2: stop requested, 3: playing
		private int state = 1;
		
		public PlayTask(VoiceItem item)
		{
			super();
			this.item = item;
			this.file = new File(item.filePath);
		}
		
		public void setNext(VoiceItem next)
		{
			// Switching to another item stops this one, and finishPlay then starts next.
			cancel();
			this.next = next; 
		}
		
		public void cancel()
		{
			state = 2;
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Marks both the task and the item as playing before the background work starts, so
			// the row shows the stop icon.
			state = 3;
			item.state = 4;
			
			if (isStateActive())
			{
				messageAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			finishPlay(result);
		}

		protected void finishPlay(Void result)
		{
			// playTask is cleared before playMessage(next), so playMessage sees no task and
			// creates a new one instead of queueing again. The item returns to ready (3) whether
			// playback finished or was stopped.
			state = 0;
			playTask = null;
			item.state = 3;
			
			if (isStateActive())
			{
				if (next != null)
				{
					playMessage(next);
				}

				messageAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			DataInputStream inputStream = null;
			AudioTrack audioTrack = null; 
			// Each 160-byte chunk of G.711 input, one byte per sample, becomes 320 bytes of 16-bit
			// PCM. At 8000 Hz mono that is 20 ms of audio per chunk.
			byte[] audioByte = new byte[320];
			byte[] buffer = new byte[160];
			
			try 
			{
				// A stop requested after onPreExecute but before this runs ends the task without
				// opening the file.
				if (state != 3)
				{
					return null;
				}
				
				inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

				audioTrack.play();
				// Decode the G.711 file chunk by chunk into 16-bit PCM until done or stopped
				while (state == 3 && inputStream.available() > 0)
				{
					inputStream.read(buffer, 0, buffer.length);
					ClientCore.G7112PCM(buffer, audioByte);
					audioTrack.write(audioByte, 0, audioByte.length);
				}
				audioTrack.stop();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream and the track are released here whether playback ended, was stopped
				// or threw.
				try
				{
					if (inputStream != null)
					{
						inputStream.close();
					}
					
					if (audioTrack != null)
					{
						audioTrack.release();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			return null;
		}
	}
	
	class VoiceMessageAdapter extends ResourceItemAdapter<VoiceItem>
	{
		/**
		 * VoiceItem defines no equals or hashCode, so entries are per object; remove drops an
		 * item's entry when the item leaves the list.
		 */
		final  HashMap<VoiceItem, ItemListener> listeners = new HashMap<VoiceItem, ItemListener>();
		
		public VoiceMessageAdapter(Context context, List<VoiceItem> items)
		{
			super(context, items, R.layout.item_voice_message);
		}
		
		public ItemListener getListener(VoiceItem item)
		{
			if (!listeners.containsKey(item))
			{
				listeners.put(item, new ItemListener(item));
			}
			
			return listeners.get(item);
		}
		
		@Override
		public void bindView(ViewHelper helper, VoiceItem item, VoiceItem prevItem)
		{
			if (helper.getPosition() == getCount() - 1)
				helper.setVisibility(R.id.bottom_line, View.VISIBLE);
			else
				helper.setVisibility(R.id.bottom_line, View.VISIBLE);
			
			ItemListener listener = getListener(item);
			
			helper.setText(R.id.tv_name, item.message.name);
			helper.setVisibility(R.id.iv_select, item.message.isUsed() ? View.VISIBLE : View.INVISIBLE);
			helper.setVisibility(R.id.tv_fail, item.state == 2 ? View.VISIBLE : View.GONE);
			helper.setOnClickListener(R.id.item_select, listener);
			helper.setOnLongClickListener(R.id.item_select, listener);
			
			// State 0 starts the download, moves to 1 so later binds don't start it again, and
			// falls through to the loading display.
			switch (item.state)
			{
			case 0:
				// Start the download, then show the loading state
				item.state = 1;
				VoiceMessageRequest.downloadFile(item.message.url, listener);
			case 1:		helper.setTextColor(R.id.tv_name, ResourceHelper.getColor(R.color.text_color_gray));
						helper.setVisibility(R.id.iv_icon, View.INVISIBLE);
						helper.setVisibility(R.id.pbar_loading, View.VISIBLE);		
				break;
				
			default:
				// Failed, ready and playing rows show the icon with a matching image and take taps
				// on it. Loading rows hide the icon and show the progress bar instead.
				switch (item.state)
				{
				case 2:		helper.setTextColor(R.id.tv_name, ResourceHelper.getColor(R.color.text_color_gray));
							helper.setImageResource(R.id.iv_icon, R.drawable.voice_msg_load);
					break;
					
				case 3:		helper.setTextColor(R.id.tv_name, ResourceHelper.getColor(R.color.black));
							helper.setImageResource(R.id.iv_icon, R.drawable.voice_msg_play);
					break;
					
				case 4:		helper.setTextColor(R.id.tv_name, ResourceHelper.getColor(R.color.black));
							helper.setImageResource(R.id.iv_icon, R.drawable.voice_msg_stop);
					break;

				default:
					break;
				}			
				helper.setVisibility(R.id.iv_icon, View.VISIBLE);
				helper.setVisibility(R.id.pbar_loading, View.INVISIBLE);
				helper.setOnClickListener(R.id.iv_icon, listener);
				break;
			}
		}

		/**
		 * Items are matched by reference, so the given item gets use 1 if it is in the list and
		 * every other item gets 0.
		 */
		public void markUsed(VoiceItem item)
		{
			if (items != null)
			{
				for (VoiceItem i : items)
				{
					if (i == item)
					{
						i.message.use = 1;	
					}
					else
					{
						i.message.use = 0;
					}
				}
			}			
		}
		
		@Override
		public boolean remove(VoiceItem item)
		{
			if (super.remove(item))
			{
				if (listeners.containsKey(item))
				{
					listeners.remove(item);
				}
				
				// If the removed item was playing, playback is flagged to stop.
				if (item.state == 4)
				{
					stopPlayback();
				}
				
				return true;
			}
			
			return false;
		}
	}
	
	private void playMessage(VoiceItem item)
	{
		// Each playback gets a new thread pool. When a task is already held, a different item is
		// queued through setNext; asking for the held item again does nothing until that task
		// finishes.
		if (playTask == null)
		{
			playTask = new PlayTask(item);
			playTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[]{});
		}
		else if (playTask.item != item)
		{
			playTask.setNext(item);
		}
	}
	
	// Stops the current playback, if any
	private void stopPlayback()
	{
		// cancel only sets a flag. The decode loop sees it at its next chunk, and finishPlay
		// clears playTask afterwards.
		if (playTask != null)
		{
			playTask.cancel();
		}
	}
	
	protected void deleteMessage(final VoiceItem item)
	{
		final Dialog dialog = DialogUtils.showLoadingDialog(activity);
		
		VoiceMessageRequest.deleteMediaFiles(device, item.message.id, new HttpCallbacks.ResultCallback()
		{
			@Override
			public void onResult(int ret)
			{
				if (isStateActive())
				{
					dialog.dismiss();

					if (ErrorCodes.isSuccessCode(ret))
					{
						// The item is removed locally first, then the whole list and device are
						// reloaded from the server.
						messageAdapter.remove(item);
						reloadData();
					}
					else
					{
						ResourceHelper.showShortToastRes(R.string.tip_delete_failed);
					}
				}
			}
		});
	}

	protected void saveUsage(String usageString, final VoiceItem item)
	{
		final Dialog dialog = DialogUtils.showLoadingDialog(activity);
		
		// usageString is the JSON array built in ItemListener.onClick. On success only the local
		// use flags are rewritten, with no reload.
		VoiceMessageRequest.setMediaFileList(device, usageString, new HttpCallbacks.ResultCallback()
		{
			@Override
			public void onResult(int ret)
			{
				if (isStateActive())
				{
					dialog.dismiss();

					if (ErrorCodes.isSuccessCode(ret))
					{
						messageAdapter.markUsed(item);
						messageAdapter.notifyDataSetChanged();
					}
					else
					{
						ResourceHelper.showShortToastRes(R.string.tip_delete_failed);
					}
				}
			}
		});
	}
	
	/**
	 * Either call action registered in initData stops playback.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(BrandConfig.receiveCallingAction)
								|| action.equals(BrandConfig.receiveCallingAltAction))
			{
				stopPlayback();
			}
		};
	};
}
