/*
 * Wraps the cloud-storage HTTP endpoints: each public method builds an HttpRequest carrying the
 * account token, hands it to HttpRequestManager, and turns the JSON reply into typed values for a
 * caller-supplied callback. queryCloudDevices and queryCloudStatus call the same storage list path
 * and filter devices the same way; queryCloudStatus also decodes a reminder block into a
 * CloudStatus. Record list requests may be answered with a redirect, in which case the request is
 * reissued to the returned host with the returned token before the reply is parsed. No state is
 * kept between calls, and only buildPlaybackUrl returns its result directly instead of through a
 * callback.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.common.SimpleDate;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudRequest
{
	/**
	 * On a success code, devices holds the filtered list and message is empty; otherwise devices
	 * is null and message comes from the reply's "message" field.
	 */
	public interface CloudDeviceCallback 
	{
		void onResult(int result, List<CloudDeviceItem> devices, String message);
	}
	
	/**
	 * An empty or null physical_id omits the parameter entirely, so the request is sent with only
	 * the token.
	 */
	public static boolean queryCloudDevices(String physical_id, final CloudDeviceCallback callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.storageListV2Path); 
		request.addParam("tokenid", AccountManager2.getTokenId()); 
		if(!TextUtils.isEmpty(physical_id))
		{
			request.addParam("physical_id", physical_id);
		}

		return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
			
			@Override
			public void onHttpResult(int result, JSONObject json) 
			{
				List<CloudDeviceItem> devices = null;
				String message = "";
				
				try 
				{
					// The failure branch reads "message" from the reply, so a failing result still
					// needs a JSON body with that field, or the JSONException leaves message
					// empty.
					if(ErrorCodes.isSuccessCode(result))
					{
						devices = new ArrayList<CloudDeviceItem>();
						JSONArray array = json.getJSONArray("data");
						for(int i = 0; i < array.length(); ++i)
						{	
							CloudDeviceItem item = CloudDeviceItem.createFromJson(array.getJSONObject(i));
							// The preference is read for every item; when it equals 1, every
							// parsed non-null item is kept, otherwise only items with support_cvr
							// == 1, e.g. three items with support_cvr 1, 0, 1 yield two devices.
							if(GlobalPrefs.getInt("key_cvr_service_status", 0) == 1)
							{
								if(item != null)
									devices.add(item);
							}
							else
							{
								if(item != null && item.support_cvr == 1)
								devices.add(item);
							}
						}
					}
					else
					{
						message = json.getString("message");
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs even after a JSONException, so the callback always fires; if parsing
					// failed midway, devices holds only the items added before the failure.
					if(callback != null)
					{
						callback.onResult(result, devices, message);
					}
				}
			}
		});
	}
	
	/**
	 * cStatus is null unless the reply carried a reminder block that parsed far enough to build
	 * one.
	 */
	public interface CloudStatusCallback 
	{
		void onResult(int result, List<CloudDeviceItem> devices, CloudStatus cStatus, String message);
	}
		
	public static boolean queryCloudStatus(String physical_id, final CloudStatusCallback callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.storageListV2Path);
		request.addParam("tokenid", AccountManager2.getTokenId());
		if(!TextUtils.isEmpty(physical_id))
		{
			request.addParam("physical_id", physical_id);
		}
		
		return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
			
			@Override
			public void onHttpResult(int result, JSONObject json) 
			{
				List<CloudDeviceItem> devices = null;
				String message = "";
				CloudStatus cStatus = null;
				
				try 
				{
					if(ErrorCodes.isSuccessCode(result))
					{
						devices = new ArrayList<CloudDeviceItem>();
						JSONArray array = json.getJSONArray("data");
						for(int i = 0; i < array.length(); ++i)
						{	
							CloudDeviceItem item = CloudDeviceItem.createFromJson(array.getJSONObject(i));
							if(GlobalPrefs.getInt("key_cvr_service_status", 0) == 1)
							{
							if(item != null)
								devices.add(item);
							}
							else
							{
								if(item != null && item.support_cvr == 1)
								devices.add(item);
								
							}
							
						}
						
						// Only one reminder is decoded: "free" is checked before "cloud", and
						// within either, "end" wins over "surplus"; "end" yields type 0 and
						// "surplus" yields type 1.
						if(json.has("cloudRemind"))
						{
							JSONObject jsonReminds = null;
							// A parse failure here is caught locally, so the device list already
							// built still reaches the callback; cStatus may then be null or hold
							// only the fields set before the failure.
							try
							{
								jsonReminds = json.getJSONObject("cloudRemind");
								Logger.d("CloudRequest","----cloudRemind----:"+ jsonReminds.toString());
								if(jsonReminds.has("free"))
								{
									JSONObject jsonObjFree = jsonReminds.getJSONObject("free");
									
									if(jsonObjFree.has("end"))
									{
										JSONObject jsonObjEnd = jsonObjFree.getJSONObject("end");
										JSONArray arry = jsonObjEnd.getJSONArray("pid");
										cStatus = new CloudStatus();
										cStatus.type = 0;
										cStatus.day = jsonObjEnd.getInt("day");
										cStatus.template = jsonObjEnd.getString("template");
										for(int j =0;j<arry.length();j++)
										{
											String pid = (String)arry.get(j);
											cStatus.pid.add(pid);
										}
										Logger.d("CloudRequest","--free--csEnd----:"+ cStatus.toString());
									}
									else if(jsonObjFree.has("surplus"))
									{
										JSONObject jsonObjEnd = jsonObjFree.getJSONObject("surplus");
										JSONArray arry = jsonObjEnd.getJSONArray("pid");
										cStatus = new CloudStatus();
										cStatus.type = 1;
										cStatus.day = jsonObjEnd.getInt("day");
										cStatus.template = jsonObjEnd.getString("template");
										for(int j =0;j<arry.length();j++)
										{
											String pid = (String)arry.get(j);
											cStatus.pid.add(pid);
										}
										Logger.d("CloudRequest","--free--csSur----:"+ cStatus.toString());
									}
								}
								else if(jsonReminds.has("cloud"))
								{
									JSONObject jsonObjC = jsonReminds.getJSONObject("cloud");
									// Under "cloud", only this one nested key is examined; any
									// other keys produce no CloudStatus.
									if(jsonObjC.has("braintree"))
									{
										JSONObject jsonObjB = jsonObjC.getJSONObject("braintree");
										if(jsonObjB.has("end"))
										{
											JSONObject jsonObjEnd = jsonObjB.getJSONObject("end");
											JSONArray arry = jsonObjEnd.getJSONArray("pid");
											cStatus = new CloudStatus();
											cStatus.type = 0;
											cStatus.day = jsonObjEnd.getInt("day");
											cStatus.template = jsonObjEnd.getString("template");
											for(int j =0;j<arry.length();j++)
											{
												String pid = (String)arry.get(j);
												cStatus.pid.add(pid);
											}
											Logger.d("CloudRequest","--cloud--csEnd----:"+ cStatus.toString());
										}
										else if(jsonObjB.has("surplus"))
										{
											JSONObject jsonObjEnd = jsonObjB.getJSONObject("surplus");
											JSONArray arry = jsonObjEnd.getJSONArray("pid");
											cStatus = new CloudStatus();
											cStatus.type = 1;
											cStatus.day = jsonObjEnd.getInt("day");
											cStatus.template = jsonObjEnd.getString("template");
											for(int j =0;j<arry.length();j++)
											{
												String pid = (String)arry.get(j);
												cStatus.pid.add(pid);
											}
											Logger.d("CloudRequest","--cloud--csSur----:"+ cStatus.pid +"  "+ cStatus.type + "  "+ cStatus.day +"   "+ cStatus.template);
										}
									}
								}	
							}
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						message = json.getString("message");
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if(callback != null)
					{
						callback.onResult(result, devices, cStatus, message);
					}
				}
			}
		});
	}
		
	public interface ResultCallback 
	{
		void onResult(int result, JSONObject json);
	}
	
	/**
	 * The reply JSON is passed through unparsed, and callback is invoked without a null check, so
	 * callers must supply one.
	 */
	public static boolean sendPayOperation(String physical_id, int channel_id, int period, int pay_type, int operation, final ResultCallback callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.storagePlanPath); 
		request.addParam("tokenid", AccountManager2.getTokenId()); 
		request.addParam("physical_id", physical_id);
		request.addParam("channel_id", channel_id); 
		request.addParam("period", period);
		request.addParam("pay_type", pay_type);
		request.addParam("operation", operation);
		
		return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
			
			@Override
			public void onHttpResult(int result, JSONObject json) {
				callback.onResult(result, json);
			}
		});
	}
	
	/**
	 * offsetSeconds comes from the reply's "offset_seconds"; on failure slices is null and
	 * offsetSeconds is 0.
	 */
	public interface RecordListCallback
	{
		void onResult(int result, List<RecordSlice> slices, int offsetSeconds);
	}
	
	public static boolean queryRecordList(String physicalId, int channelId, SimpleDate date, RecordListCallback callback)
	{
		// Returns false without sending anything when physicalId is empty or the session is
		// invalid, so the callback is then never called.
		if(!TextUtils.isEmpty(physicalId) && AccountManager2.isSessionValid())
		{
			return requestRecordList(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.recordListPath, AccountManager2.getTokenId(), physicalId, channelId, date, callback);
		}
		return false;
	}
	
	/**
	 * token and path are parameters rather than read from the account so a redirect can resend the
	 * same query to another host with its own token.
	 */
	private static boolean requestRecordList(HostConfig.HostType type, String path, final String token, 
			final String physicalId, final int channelId, final SimpleDate date, final RecordListCallback callback)
	{
		HttpRequest request = new HttpRequest(type, path); 
		request.addParam("tokenid", token); 
		request.addParam("physical_id", physicalId);
		request.addParam("channel_id", channelId);
		// The date range below is added only when date is non-null; the neighbouring days lie
		// 24*3600*1000 = 86,400,000 ms from the day's start, which fits in an int, and all three
		// are formatted in UTC as yyyy-MM-dd joined by underscores.
		request.addParam("record_cloud", 1);
		// previous, current and next day
		if(date != null)
			request.addParam("record_date", TimeUtil.formatTimeUtc("yyyy-MM-dd", date.getBeginMillis() - 24*3600*1000) 
					+ "_" + TimeUtil.formatTimeUtc("yyyy-MM-dd", date.getBeginMillis() ) 
					+ "_" + TimeUtil.formatTimeUtc("yyyy-MM-dd", date.getBeginMillis() + 24*3600*1000));
					
		return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
			
			@Override
			public void onHttpResult(int result, JSONObject json) 
			{
				try {
					if(ErrorCodes.isRedirect(json))
					{
						String ip = json.getString("ip");
						int port = json.getInt("port");
						String newToken = json.getString("token");
						String url = String.format(Locale.US, "https://%s:%d/device/recordlist", ip, port);
						// HOST_TYPE_NULL marks the path as a full URL; the redirected reply goes
						// through this same handler, so it may itself redirect again.
						requestRecordList(HostConfig.HostType.HOST_TYPE_NULL, url, newToken, physicalId, channelId, date, callback);
					}
					else
					{
						parseRecordList(physicalId, json, callback);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	protected static void parseRecordList(String physicalId, JSONObject json, RecordListCallback callback) {
		List<RecordSlice> slices = null;
		int offsetSeconds = 0;
		// The result code is taken from the JSON body, not from the HTTP layer's result, so the
		// callback reports the server's own code.
		int result = ErrorCodes.getResultCode(json);
		try 
		{
			if(ErrorCodes.isSuccessCode(result))
			{
				offsetSeconds = json.getInt("offset_seconds");
				slices = new ArrayList<RecordSlice>();
				JSONArray array = json.getJSONArray("data");
				for(int i = 0; i < array.length(); ++i)
				{	
					JSONObject obj = array.getJSONObject(i);
					// Start and end times are parsed as UTC and the millisecond values are divided
					// by 1000 with integer division, e.g. 1,500 ms becomes 1 s; record_type
					// arrives as a string and is converted with Integer.valueOf.
					if(obj != null)
						slices.add(new RecordSlice(physicalId, TimeUtil.parseUtcDateTime(obj.getString("start_time")).getTime() / 1000,	
							TimeUtil.parseUtcDateTime(obj.getString("end_time")).getTime() / 1000,	Integer.valueOf(obj.getString("record_type"))));
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Called even when parsing threw, since the catch above takes every Exception; slices then
		// holds whatever was added before the failure.
		if(callback != null)
		{
			callback.onResult(result, slices, offsetSeconds);
		}
	}
	
	public static String buildPlaybackUrl(String ip, String physicalId, int channelId)
	{
		String playbackUrl = null;
		if(ip != null)
		{
			playbackUrl = String.format(Locale.US, "rtmp://%s/playback/%s_%d?code=%s", ip, physicalId, channelId, AccountManager2.getTokenId());
		}
		return playbackUrl;
	}
}
