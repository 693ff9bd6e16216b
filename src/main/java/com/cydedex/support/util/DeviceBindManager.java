/*
 * Scans the LAN through ServerEngine, filters the scanned devices by type and against the
 * DeviceItem list DeviceManager returns for their ids, optionally fills each device's bindStatus
 * from DeviceApi, and hands the result to a DeviceListListener. Each query method resets
 * retryCount, sets a flag mask on a DeviceListCallback and calls sendRequest; the callback then
 * runs resolveDevices and, when asked, fetchBindStatus. The shared devices field holds the list
 * being built, so each new query replaces it. setDeviceLan separately starts Bluetooth pairing and
 * reports one result through LanSetResultHandler.
 */
package com.cydedex.support.util;

import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定设备
 *
 */
public class DeviceBindManager 
{
	/**
	 * Counts scans for the current query: the query resets it to 0 and sendRequest raises it, so
	 * with the retry bit an empty scan is resent at counts 1 and 2 and delivered at 3, at most
	 * three scans in all.
	 */
	private int retryCount = 0;
	/**
	 * True from sendRequest until the first onScanResult; a reply that finds it false, after
	 * reset() or a second reply, is ignored.
	 */
	private boolean loading = false;
	/**
	 * True while fetchBindStatus waits for its reply; reset() clears it so a late reply neither
	 * updates bind status nor calls the listener.
	 */
	private boolean querying = false;

	protected List<AddDevInfo> devices = null;

	private DeviceLanSetEngine lanSetEngine = null;
	private LanSetResultHandler lanSetCallback = null;

	public void queryDevicesFull(DeviceListListener listener)
	{
		retryCount = 0;
		DeviceListCallback callback = new DeviceListCallback(listener);
		// 0x50 keeps devices of any type whose id matches no queried item's physical_id and then
		// fetches bind status, with no retry on an empty scan.
		callback.setFlags(0x50);
		sendRequest(callback);
	}

	public void queryDevicesBasic(DeviceListListener listener)
	{
		retryCount = 0;
		DeviceListCallback callback = new DeviceListCallback(listener);
		// 0x43 retries an empty scan and keeps only IPC devices matching no queried item's
		// physical_id, without bind status.
		callback.setFlags(0x43);
		sendRequest(callback);
	}

	public void queryDevicesLite(DeviceListListener listener)
	{
		retryCount = 0;
		DeviceListCallback callback = new DeviceListCallback(listener);
		// 0x15 retries an empty scan, keeps only NVR devices and fetches their bind status.
		callback.setFlags(0x15);
		sendRequest(callback);
	}

	public void reset()
	{
		querying = false;
		loading = false;
	}

	public void checkDeviceExists(final String deviceId, final ExistenceListener listener)
	{
		retryCount = 0;
		DeviceListCallback callback = new DeviceListCallback(new DeviceListListener()
		{
			@Override
			public void onDevicesResult(List<AddDevInfo> devices)
			{
				boolean found = false;
				if (devices != null)
				{
					for (AddDevInfo dev : devices)
					{
						if (deviceId.equalsIgnoreCase(dev.device_id))
						{
							found = true;
							break;
						}
					}
				}

				if (listener != null)
				{
					// The error code is always 0, and found stays false when the scan was still
					// empty after its retries.
					listener.onExistenceResult(0, found);
				}
			}
		});

		callback.setFlags(0x01);
		sendRequest(callback);
	}

	public void setDeviceLan(String device_id, LanSetListener listener)
	{
		lanSetEngine = new DeviceLanSetEngine(device_id);
		lanSetCallback = new LanSetResultHandler();
		lanSetEngine.setCallback(lanSetCallback);
		lanSetCallback.setListener(listener);

		lanSetEngine.bluetoothPairing();
	}

	/**
	 * onScanResult also calls this to resend the same callback, which is why it raises retryCount
	 * instead of resetting it.
	 */
	public void sendRequest(ServerEngine.OnScanListener callback)
	{
		retryCount++;
		loading = true;
		ServerEngine.getInstance().scanLanDevices(callback);
	}
	
	class DeviceListCallback implements ServerEngine.OnScanListener
	{
		private int flags = 0;
		private DeviceListListener listener = null;
		private DeviceManager deviceManager;

		public DeviceListCallback(DeviceListListener listener)
		{
			this.listener = listener;
		}
		
		// 0x01 retry on empty scan, 0x02/0x04/0x08 keep only IPC/NVR/DVR,
		// 0x10 fetch bind status, 0x20/0x40 filter against the queried device items
		public void setFlags(int flags)
		{
			this.flags = flags;
		}

		@Override
		public void onScanResult(List<AddDevInfo> arrDevs, String scanInfo)
		{
			if ( !loading )
			{
				return;
			}

			loading = false;

			// An empty scan is either rescanned or passed to the listener as it came, skipping all
			// filtering and the bind status lookup.
			if ( TextUtil.isListEmpty(arrDevs) )
			{
				devices = arrDevs;
				if ( (flags & 0x01) != 0 && retryCount < 3 )
				{
					sendRequest(this);
				}
				else if ( listener != null )
				{
					listener.onDevicesResult(devices);
				}

				return;
			}

			retryCount = 0;
			devices = new ArrayList<AddDevInfo>();
			resolveDevices(arrDevs);
		}

		private void resolveDevices(final List<AddDevInfo> sourceDevices)
		{
			List<String> deviceIds = null;
			for ( int i = 0; i < sourceDevices.size(); ++ i )
			{
				if ( deviceIds == null )
				{
					deviceIds = new ArrayList<String>();
				}
				deviceIds.add(sourceDevices.get(i).device_id);
			}

			if ( deviceManager == null )
			{
				deviceManager = DeviceManager.getInstance();
			}

			if ( deviceManager != null )
			{
				deviceManager.queryDevicesByIds(deviceIds, new DeviceManager.DevicesResultCallback()
				{

					@Override
					public void onResult(List<DeviceItem> items)
					{
						for ( AddDevInfo dev : sourceDevices )
						{
							// Type bits combine as an AND: with 0x02 and 0x04 both set a device
							// must pass isIpc and isNvr to stay.
							if ( (flags & 0x02) != 0 && !dev.isIpc()  )
							{
								continue;
							}

							if ( (flags & 0x04) != 0 && !dev.isNvr() )
							{
								continue;
							}

							if ( (flags & 0x08) != 0 && !dev.isDvr() )
							{
								continue;
							}

							// With 0x20, one null entry in items drops every device, and so does a
							// null items list; with 0x40, a device is dropped when an item's
							// physical_id equals its device_id ignoring case, and a null items
							// list drops nothing.
							if ( (flags & 0x20) != 0 || (flags & 0x40) != 0 )
							{
								if ( items != null )
								{
									boolean found = false;
									for ( int i = 0; i < items.size(); ++ i )
									{
										DeviceItem item = items.get(i);

										if ( (flags & 0x20) != 0 && item == null )
										{
											found = true;
											break;
										}

										if ( (flags & 0x40) != 0 && item != null )
										{
											if ( dev.device_id.equalsIgnoreCase(item.physical_id) )
											{
												found = true;
												break;
											}
										}
									}

									if ( found )
									{
										continue;
									}
								}
								else
								{
									if ( (flags & 0x20) != 0 )
									{
										continue;
									}
								}
							}

							devices.add(dev);
						}

						// Bind status is fetched only when some device passed the filters; an
						// empty result goes straight to the listener.
						if ( (flags & 0x10) != 0 )
						{
							if ( !TextUtil.isListEmpty(devices) )
							{
								fetchBindStatus(listener);
							}
							else if ( listener != null )
							{
								listener.onDevicesResult(devices);
							}
						}
						else
						{
							if ( listener != null )
							{
								listener.onDevicesResult(devices);
							}
						}
					}

				});
			}
		}
	}

	public void fetchBindStatus(final DeviceListListener listener)
	{
		JSONArray deviceIds = new JSONArray();
		for ( AddDevInfo dev : devices )
		{
			deviceIds.put(dev.device_id);
		}

		querying = true;
		DeviceApi.queryPhysicalIds(deviceIds.toString(), new HttpRequestManager.ResultCallback()
		{
			@Override
			public void onHttpResult(int error_code, JSONObject data)
			{
				if ( !querying ) return;
				querying = false;
				
				try
				{
					if (ErrorCodes.isSuccessCode(error_code))
					{
						// The reply holds data.data, an array of objects with physical_id and
						// bind_status; a missing key throws JSONException and stops the update
						// part way.
						JSONArray ids = data.getJSONArray("data");
						for (int i = 0; i < ids.length(); ++i)
						{
							JSONObject id = ids.getJSONObject(i);
							updateBindStatus(id.getString("physical_id"), id.getInt("bind_status"));
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs once a reply is accepted, whether the call failed or parsing threw, so
					// the listener still gets the list, with bindStatus unchanged for ids not
					// updated.
					if (listener != null)
					{
						listener.onDevicesResult(devices);
					}
				}
			}
		});
	}

	protected void updateBindStatus(String id, int status)
	{
		if ( TextUtil.isListEmpty(devices) )
		{
			return;
		}

		if ( id == null )
		{
			return;
		}

		for ( AddDevInfo dev : devices )
		{
			if ( id.equalsIgnoreCase(dev.device_id) )
			{
				dev.bindStatus = status;
				break;
			}
		}
	}

	public static interface DeviceListListener
	{
		public void onDevicesResult(List<AddDevInfo> arrDevs);
	}

	public static interface ExistenceListener
	{
		public void onExistenceResult(int error_code, boolean exist);
	}

	public static interface LanSetListener
	{
		public void onLanSetResult(int error_code, JSONObject data);
	}

	/**
	 * Only message id 24 is acted on; its first result is forwarded and the listener cleared, so
	 * later results are dropped.
	 */
	static class LanSetResultHandler implements DeviceLanSetEngine.OperateCallback
	{
		private LanSetListener lanSetCallbackTarget = null;

		public void setListener(LanSetListener listener)
		{
			lanSetCallbackTarget = listener;
		}

		@Override
		public void onOperateResult(int msg_id, boolean success, String buffer)
		{
			switch ( msg_id )
			{
			case 24:
				if ( lanSetCallbackTarget != null )
				{
					LanSetListener listener = lanSetCallbackTarget;
					lanSetCallbackTarget = null;

					JSONObject data = null;
					try
					{
						data = new JSONObject(buffer);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					finally
					{
						// success maps to error code 0 and failure to -1; data is null when buffer
						// is not valid JSON.
						listener.onLanSetResult(success ? 0 : -1, data);
					}
				}
				break;
			}
		}
	}
}
