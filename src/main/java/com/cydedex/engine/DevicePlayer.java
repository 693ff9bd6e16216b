/*
 * DevicePlayer plays one channel of a device in one of four modes chosen by playType: live (0),
 * recording on the device (1), cloud recording (2) and app cloud recording (4). Each play method
 * builds a request and passes it to startConnected, and configureStream, an override of a
 * NetPlayer hook, casts the request it gets back by playType and calls the matching ClientCore
 * start function. Asynchronous ClientCore results arrive in handleEvent, which moves talkState,
 * pendingStreamType and playState along and completes the one-shot record-query callbacks. The
 * cloud timeline is loaded into cloudRecordData by queryCloudSlices or queryRemoteRecords, and the
 * time-search helpers read it together with playbackPosition.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.RecordSliceCache;
import com.cydedex.api.CloudRequest;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicePlayer extends NetPlayer {

	/**
	 * 是否使用转发链接
	 */
	private boolean useRelay = false;
	/**
	 * 语音传输状态
	 */
	protected int talkState = 0;
	/**
	 * request change stream type
	 */
	protected int pendingStreamType = -1;
	/**
	 * 远程回放链接地址
	 */
	private String cloudUrl = null;
	/**
	 * start play media stream type locked
	 */
	private boolean streamTypeLocked = false;
	
	/**
	 * 回调
	 */
	private RecordDateCallback recordDateCallback = null;
	/**
	 * 回调
	 */
	private RecordListQuery recordListQuery = null;
	/**
	 * 存储 当前 从服务器获取到的 全部 记录线信息
	 */
	protected CloudRecordData cloudRecordData = null;
	/**
	 * 存储 当前播放的时间点信息，知道当前播放的具体时间
	 */
	protected PlaybackPosition playbackPosition = null;
	
	public DevicePlayer(DeviceItem device , int channel) {
		super(device, channel);
	}

	public DevicePlayer(DeviceItem device , int channel, int streamType) {
		super(device, channel, streamType);
	}
	
	/**
	 * Saves talkState and the cloud timeline into the bundle; addExtras reads cloud_record back
	 * only when the same bundle also holds a device_id equal to this player's, so a timeline saved
	 * for another device is ignored.
	 */
	@Override
	public void putAudioState(Bundle b)
	{
		b.putInt("talk_state", talkState);
		b.putSerializable("cloud_record", cloudRecordData);
		
		super.putAudioState(b);
	}

	@Override
	public void addExtras(Bundle b) 
	{
		super.addExtras(b);
		
		if (b!=null)
		{
			if (b.containsKey("cloud_record") && 
				b.containsKey("device_id") && 
				getDeviceId().equals(b.getString("device_id")))
			{
				cloudRecordData = (CloudRecordData)b.getSerializable("cloud_record");
			}
		}
	}
	
	/**
	 * In the three playback modes a new start is refused while one is already running: device
	 * recordings are blocked during both start and resume, and the cloud modes only during resume,
	 * so a cloud seek can restart a stream that is still starting; live play is left to NetPlayer.
	 */
	@Override
	protected boolean canPlay()
	{
		boolean canPlay = false; 
		switch (playType)
		{
		case 1:	// remote record
		case 2:	// cloud record
		case 4:	// app cloud record
			switch(playType){
			case 1:
				canPlay = (playState != START_PLAY && playState != RESUME_PLAY);
				break;
			case 2:
				canPlay = (playState != RESUME_PLAY);
				break;
			case 4:
				canPlay = (playState != RESUME_PLAY);
				break;
			}
			break;
		default:
			canPlay = super.canPlay();
			break;
		}
		return canPlay;
	}
	
	/**
	 * Talk state is always reported as 0 outside live mode, even if a stale value is still held.
	 */
	public int getTalkState() 				{ return isLive() ? talkState : 0; }
	
	
	public boolean isLive() 				{ return playType == 0; }
	public boolean isCloudRecord() 			{ return playType == 2; }
	public boolean isAppCloudPlayback()		{ return playType == 4; }
	
	public boolean isRemotePlayback() 		{ return playType == 1; }
	
	/**
	 * Unless the stream type is locked, the value last saved by changeStream for this device and
	 * channel replaces the argument. The connect type is 2 when relaying, 4 for device types 3 and
	 * 8, and 5 for other types; for example a type-8 device with useRelay false gets 4. The method
	 * does nothing outside live mode.
	 */
	public void playLive(int streamType) 
	{
		//从文件中  获取主子码流设置
		if (!streamTypeLocked)
		{
			streamType = GlobalPrefs.getInt("videa_media_stream_type_live" + deviceId + "-" +  channel, streamType);
		}
		switch(playType)
		{
		case 0: {	// live
				RealPlayRequest request = new RealPlayRequest(streamType);
				request.set(device.upnp_ip, device.upnp_port);
				if (useRelay)
				{
					request.requestConnectType = 2;
				}
				else
				{
					if (device.type() == 3 || device.type() == 8)
					{
						request.requestConnectType = 4;
					}
					else
					{
						request.requestConnectType = 5;
					}
				}
				startConnected(request);
			} 
			break;
		default:
			break;
		}
	}
	/**
	 * Remote recordings take the offset as a formatted UTC string, while both cloud modes take raw
	 * milliseconds; in live mode a seek is ignored.
	 */
	public void seek(long offsetMillis) 
	{
		switch(playType)
		{
		case 1:	// remote record
			playRemote(TimeUtil.formatMillisUtc(offsetMillis));
			break;
		case 2:	// cloud record
			playCloud(offsetMillis);
			break;
		case 4:	// app cloud record
			playAppCloud(offsetMillis);
		default:
			break;
		}
	}
	
	/**
	 * Stopping first also ends any talk session, and START_PLAY is reported through onProgress(1,
	 * ...) before connecting. The playback URL is built on the first call and reused for later
	 * seeks.
	 */
	protected void playCloud(long offsetMillis) {
		stop();
		playState = START_PLAY;
		if (callback!=null)
			callback.onProgress(1, playState);
		
		if (TextUtils.isEmpty(cloudUrl))
			cloudUrl = CloudRequest.buildPlaybackUrl(device.cvr_addr, getDeviceId() , 0);
		
		startConnected(new CloudPlayRequest(offsetMillis, cloudUrl));
	}
	
	protected void playAppCloud(long offsetMillis){
		stop();
		playState = START_PLAY;
		if (callback != null)
			callback.onProgress(1, playState);
		
		startConnected(new AppCloudRequest(offsetMillis));
	}
	/**
	 * Unlike the cloud variants this neither stops the current stream nor sets playState;
	 * extension flag 21 (default false) selects remote = 1 in the request.
	 */
	protected void playRemote(String playTime) 
	{
		RemotePlaybackRequest request = new RemotePlaybackRequest(playTime, device.isExtendValid(21, false) ? 1 : 0);
		request.set(device.upnp_ip, device.upnp_port);
		startConnected(request);
	}
	
	/**
	 * The cast in each case assumes the request was built by the play method for the same
	 * playType; a request of another class would throw ClassCastException. mediaType is set from
	 * the request so later stream changes start from it.
	 */
	@Override
	protected void configureStream(StreamParams params) 
	{
		switch (playType)
		{
		case 0:	// live
			{
				RealPlayRequest realPlay = (RealPlayRequest)params;
				ClientCore.StartRealPlay(handle, realPlay.timeout, realPlay.streamType,
										 realPlay.getIp(), realPlay.port, realPlay.requestConnectType);
				mediaType = realPlay.streamType;
			}
			break;
		case 1:	// remote record
			{
				RemotePlaybackRequest remotePlay = (RemotePlaybackRequest)params;
				Logger.debug("timeout = " + remotePlay.timeout + " -- starttime = " + remotePlay.starttime
							 + " -- ip = " + remotePlay.getIp() + " -- port = " + remotePlay.port);
				ClientCore.StartPlayBack(handle, remotePlay.timeout, remotePlay.starttime,
										 remotePlay.getIp(), remotePlay.port, remotePlay.streamType,
										 remotePlay.remote);
				mediaType = remotePlay.streamType; 
			}
			break;
		case 2:	// cloud record
			{
				CloudPlayRequest cloudPlay = (CloudPlayRequest)params;
				long start;
				if (cloudRecordData != null) 
				{
					// playbackPosition is reset to the requested time, and CurrSlice becomes the
					// first video slice whose inclusive range holds it, or stays null when none
					// does, which nextRecordTime relies on.
					playbackPosition = new PlaybackPosition(cloudPlay.starttime);
					for (RecordSlice record : cloudRecordData.RecordList)
					{
						if (record.isVideoRecord())
						{
							if (record.getStartTime() <= cloudPlay.starttime && cloudPlay.starttime <= record.getEndTime())
							{
								playbackPosition.CurrSlice = record;
								break;
							}
						}
					}
					
					// OffsetTime is removed before the time goes to the server; for example a
					// request for 100,000,000 ms with OffsetTime 3,600,000 sends a start of
					// 96,400,000 ms, formatted as UTC.
					start = playbackPosition.StartTime - cloudRecordData.OffsetTime;
					
				}
				else
				{
					// Without a timeline the requested time is sent as it is and no slice is
					// tracked.
					start = (playbackPosition = new PlaybackPosition(cloudPlay.starttime)).StartTime;
				}
				String startTime = TimeUtil.formatMillisUtc(start);
				String uri = cloudPlay.url + ";start_time=" + startTime + ";encrypt=1";
				Logger.debug("timeout = " + cloudPlay.timeout + " -- url = " + uri);
				ClientCore.StartCloudPlay(handle, cloudPlay.timeout, uri);
				mediaType = cloudPlay.streamType;
			}
			break;
		case 4:	// app cloud record
			{
				//app cloud play back 
				AppCloudRequest appCloudReq = (AppCloudRequest)params;
				long start;
				if (null != cloudRecordData) {
					playbackPosition = new PlaybackPosition(appCloudReq.starttime);
					for (RecordSlice slice : cloudRecordData.RecordList) {
						if(!slice.isVideoRecord())	
							continue;
						
						if (slice.getStartTime() <= appCloudReq.starttime && appCloudReq.starttime <= slice.getEndTime()) {
							playbackPosition.CurrSlice = slice;
							break;
						}
					}
					
					start = playbackPosition.StartTime - cloudRecordData.OffsetTime;
				} else {
					start = (playbackPosition = new PlaybackPosition(appCloudReq.starttime)).StartTime;
				}
				// The app cloud call takes whole seconds as text, so 96,400,500 ms becomes
				// "96400"; the device offset in seconds is passed separately, cut to an int.
				String startTime = "" + start / 1000;
				Logger.debug("timeout = " + appCloudReq.timeout + " -- startTime = " + startTime + " -- offset_seconds = " + device.offset_seconds);
				ClientCore.StartAppCloudPlay(handle, appCloudReq.timeout, startTime, (int)device.offset_seconds);
				mediaType = appCloudReq.streamType;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pause and resume only apply to the playback modes; in live mode both calls do nothing.
	 */
	@Override
	public void pause() {
		if (isRemotePlayback() || isCloudRecord() || isAppCloudPlayback())
		{
			super.pause();
		}
	}

	@Override
	public void resume() {
		if (isRemotePlayback() || isCloudRecord() || isAppCloudPlayback())
		{
			super.resume();
		}
	}
	
	/**
	 * Talk is stopped before the media stream so the stop-talk command still has a live handle to
	 * use.
	 */
	@Override
	public void stop() 
	{
		//先关闭对讲，
		stopTalk();
		//关闭媒体
		super.stop();
	}
	
	/**
	 * Talk only starts on a live stream that is buffering and not already talking. Extension 18
	 * (default true) turns audio encryption on, and device type 2 uses the DVR talk calls. State 1
	 * means the request is pending; handleEvent later moves it to 3 on success or back to 0 on
	 * failure.
	 */
	public void startTalk() 
	{
		if (handle == -1 || !isLive() || playState != BUFFER_PLAY ||
				device == null || talkState == 3)
		{
			return;
		}
		if (device.isExtendValid(18, true))
		{
			Logger.debug("DevicePlayer", "audio_encrypt true");
			ClientCore.SetParams(handle, String.format("{\"audio_encrypt\":%d}", 1));
		}
		else
		{
			Logger.debug("DevicePlayer", "audio_encrypt false");
			ClientCore.SetParams(handle, String.format("{\"audio_encrypt\":%d}", 0));
		}
		if (device.type() == 2)
		{
			ClientCore.StartDVRTalk(handle);
		}
		else
		{
			ClientCore.StartTalk(handle);
		}
		
		talkState = 1;
		if (callback!=null)
			callback.onProgress(4, talkState);
	}
	
	/**
	 * Any nonzero state can be stopped, including a start still pending in state 1; state 2 waits
	 * for the stop result in handleEvent.
	 */
	public void stopTalk() {
		if (handle == -1 || !isLive() || device == null || talkState == 0)
		{
			return;
		}
		if (device.type() == 2)
		{
			ClientCore.StopDVRTalk(handle);
		}
		else
		{
			ClientCore.StopTalk(handle);
		}
		
		talkState = 2;
		if (callback!=null)
			callback.onProgress(4, talkState);		
	}

	/**
	 * Audio is only sent in state 3, after Z_START_TALK_OK, so frames sent while a start or stop
	 * is pending are dropped.
	 */
	public void sendTalkData(byte[] buff,int length) {
		if (handle == -1 || !isLive() || playState != BUFFER_PLAY ||
				device == null || talkState != 3)
		{
			return;
		}
		
		if (device.type() == 2)
		{
			ClientCore.DVRTalkSendData (handle, buff, length);
		}
		else
		{
			ClientCore.TalkSendData(handle, buff, length);
		}
	
	}
	
	/**
	 * The choice is saved for later live sessions even when the switch below is refused. Only one
	 * change can be in flight: pendingStreamType holds it until Z_CHANGE_STREAM_OK copies it into
	 * mediaType or a failure clears it.
	 */
	public void changeStream(int streamType) 
	{
		//保存到本地属性文件
		if (playType == 0 && !streamTypeLocked)
		{
			GlobalPrefs.putInt("videa_media_stream_type_live" + deviceId + "-" +  channel, streamType);
		}
		if (handle == -1 || isCloudRecord()
				|| isAppCloudPlayback()	//cloud play back
				|| !(playState == BUFFER_PLAY || playState == PAUSE_PLAY)
				|| pendingStreamType != -1 || streamType == -1)
		{
			return;
		}
		pendingStreamType = streamType;
		
		ClientCore.ChangeStream(handle, streamType);
	}
	
	/**
	 * onComplete codes used here: 3 pause, 4 resume, 5 stream change, 8 talk start, 9 talk stop,
	 * 10 talk send failure.
	 */
	@Override
	protected void handleEvent(ZEventCode code, String extra) 
	{
		switch (code) 
		{
		case Z_PAUSE_PLAY_OK:
			if (playState == PAUSING_PLAY)
			{
				playState = PAUSE_PLAY;
			}
			if (callback!=null)
				callback.onComplete(3, true, extra);
			break;
		case Z_RESUME_PLAY_OK:
			if (playState == RESUME_PLAY)
			{
				playState = BUFFER_PLAY;
			}
			if (callback!=null)
				callback.onComplete(4, true, extra);
			break;
		case Z_RESUME_PLAY_FAILED:
			if (playState == RESUME_PLAY)
			{
				playState = PAUSE_PLAY;
			}
			if (callback!=null)
			{
				String reason = JsonUtils.getJsonString(extra, "reason");
				callback.onComplete(4, false, reason);
			}
			break;
		case Z_GET_RECORD_DATE_OK:
			{
				// A parse error part way through still delivers the dates read so far; the
				// callback fires once and is cleared, so a second result finds none.
				ArrayList<SimpleDate> dates = new ArrayList<SimpleDate>();
				try
				{
					JSONObject jsonObject = new JSONObject(extra);
					JSONArray jsonArray = jsonObject.getJSONArray("record_date");
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
					{
						dates.add(SimpleDate.fromString(jsonArray.getJSONObject(i).getString("date")));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (recordDateCallback != null)
				{
					recordDateCallback.onDates(dates, null);
					recordDateCallback = null;
				}
			}
			break;
		case Z_GET_RECORD_DATE_FAILED:
			if (recordDateCallback != null)
			{
				String reason = JsonUtils.getJsonString(extra, "reason");
				recordDateCallback.onDates(null, reason);
				recordDateCallback = null;
			}
			break;
		case Z_GET_RECORD_LIST_OK:
			{
				// If parsing fails, date and slices may be null when delivered; the offset passed
				// to callers is always 0 for device recordings.
				SimpleDate date = null;
				List<LocalRecordSlice> slices = null;
				try
				{
					JSONObject jsonObject = new JSONObject(extra);
					date = SimpleDate.fromString(jsonObject.getString("date"));
					slices = JsonUtils.getJsonObjectList(jsonObject, "play_list", LocalRecordSlice.class);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (recordListQuery != null && recordListQuery.callback != null)
				{
					recordListQuery.callback.onList(date, slices, 0, null);
					recordListQuery = null;
				}
			}
			break;
		case Z_GET_RECORD_LIST_FAILED:
			if (recordListQuery != null && recordListQuery.callback != null)
			{
				String reason = JsonUtils.getJsonString(extra, "reason");
				// A failure has no date in its payload, so the date stored with the query is
				// returned.
				recordListQuery.callback.onList(recordListQuery.date, null, 0, reason);
				recordListQuery = null;
			}
			break;
			
		case Z_START_PLAY_OK:
			super.handleEvent(code, extra);
			// If sound was open on an earlier stream it is opened again on the new handle and
			// marked as opening.
			if (audioState == AUDIO_OPENED)
			{
				ClientCore.OpenSound(handle);
				audioState = AUDIO_OPENING;
			}
			break;
			
		case Z_STOP_PLAY_OK:
			// The stream is gone, so any talk session is treated as ended before NetPlayer handles
			// the stop.
			talkState = 0;
			super.handleEvent(code, extra);
			break;
		case Z_CHANGE_STREAM_OK:
			if (pendingStreamType != -1)
			{
				mediaType = pendingStreamType;
				pendingStreamType = -1;
			}
			if (callback != null)
				callback.onComplete(5, true, extra);
			break;
		case Z_CHANGE_STREAM_FAILED:
			if (pendingStreamType != -1)
			{
				pendingStreamType = -1;
			}
			if (callback != null)
			{
				String reason = JsonUtils.getJsonString(extra, "reason");
				callback.onComplete(5, false, reason);
			}
			break;
		case Z_START_TALK_OK:
			if (talkState == 1)
			{
				talkState = 3;
				if (callback != null)
				{
					extra = JsonUtils.getJsonString(extra, "desc");
					callback.onComplete(8, true, extra);
				}
			}
			break;
		case Z_START_TALK_FAILED:
			if (talkState == 1)
			{
				talkState = 0;
				if (callback != null)
				{
					String reason = JsonUtils.getJsonString(extra, "reason");
					callback.onComplete(8, false, reason);
				}
			}
			break;
		//停止语音回调
		case Z_STOP_TALK_OK:
			if (talkState == 2)
			{
				talkState = 0;
				if (callback != null)
					callback.onComplete(9, true, extra);
			}
			break;
		case Z_STOP_TALK_FAILED:
			if (talkState == 2)
			{
				// A failed stop leaves the session talking, so the state goes back to 3 and
				// sendTalkData keeps working.
				talkState = 3;
				if (callback != null)
				{
					String reason = JsonUtils.getJsonString(extra, "reason");
					callback.onComplete(9,
							false, reason);
				}
			}
			break;
		//发送语音数据失败
		case Z_SEND_TALK_FAILED:
			if (talkState == 3)
			{
				if (callback != null)
				{
					String reason = JsonUtils.getJsonString(extra, "reason");
					callback.onComplete(10, false, reason);
				}
			}
			break;
			
		case Z_PLAY_BROKEN:
			talkState = 0;
			super.handleEvent(code, extra);
			break;
		default:
			super.handleEvent(code, extra);
			break;
		}
	}
	/**
	 * 根据当前的播放进度 快进一段时间，时间过了 记录播放 end 返回 下一个记录段的开始处。
	 * @param current 当前播放的时间     
	 */
	public long nextRecordTime(long current){
		// Maps elapsed playback time to a timeline time as StartTime + Increment + current. When
		// that leaves CurrSlice, normal-record slices are searched in the direction of travel; a
		// slice holding the time becomes current, otherwise the gap to the next one is added to
		// Increment. Example: CurrSlice [10,000, 20,000], StartTime 10,000, current 12,000 gives
		// 22,000; the next slice [30,000, 40,000] gives a gap of 10,000, so the result is 32,000.
		// A non-null CurrSlice implies cloudRecordData was set, because only configureStream sets
		// it.
		long nextTime = 0;
		if (playbackPosition == null)
			return nextTime;
		
		if (playbackPosition.CurrSlice == null){
			nextTime = playbackPosition.StartTime + current;		
		} else {
			nextTime = playbackPosition.StartTime + playbackPosition.Increment + current;
			long advanceTime = 0;
			if (!(playbackPosition.CurrSlice.getStartTime() <= nextTime && nextTime <= playbackPosition.CurrSlice.getEndTime())){
				boolean forward = (playbackPosition.CurrSlice.getEndTime() < nextTime);
				int posIndex = cloudRecordData.RecordList.indexOf(playbackPosition.CurrSlice);
				posIndex = forward ? posIndex + 1 : posIndex - 1;
				for (;posIndex >= 0 && posIndex < cloudRecordData.RecordList.size(); posIndex = forward ? (posIndex + 1) : (posIndex - 1))
				{
					RecordSlice slice = cloudRecordData.RecordList.get(posIndex); 
					if (slice.isTypeNormalRecord())
					{
						advanceTime = 0;
						if (slice.getStartTime() <= nextTime && nextTime <= slice.getEndTime())
						{
							playbackPosition.CurrSlice = slice;
							break;
						}
						if (forward && nextTime < slice.getStartTime())
						{
							advanceTime = slice.getStartTime() - playbackPosition.CurrSlice.getEndTime();
						}
						else if (!forward && slice.getEndTime() < nextTime)
						{
							advanceTime = slice.getEndTime() - playbackPosition.CurrSlice.getStartTime();
						}
						if (advanceTime != 0)
						{
							playbackPosition.Increment += advanceTime;
							playbackPosition.CurrSlice = slice;
							nextTime += advanceTime; break;
						}
					}
				}
			}
		}
		return nextTime;
	}
	/**
	 * 在记录表中，检测指定时间是否落在某段视频记录内。
	 * @param next
	 */
	public boolean hasRecordAt(long next){
		// Uses a half-open range, so a time equal to a slice's end counts as no record; only video
		// slices count, and it is always false outside the cloud modes.
		boolean hasRecord = false;
		if ((isCloudRecord() || isAppCloudPlayback()) && null != cloudRecordData && !TextUtil.isListEmpty(cloudRecordData.RecordList)){
			for (RecordSlice slice : cloudRecordData.RecordList){
				if (!slice.isVideoRecord())
					continue;
				if (slice.getStartTime() <= next && next < slice.getEndTime()){
					hasRecord = true;
					break;
				}
			}
		}
		return hasRecord;
	}
	/**
	 * 在记录表中，查找指定时间之后一天内最近的记录点
	 * @param now	指定的时间
	 */
	public long findNextRecordStart(long now){
		// Returns now when any slice holds it, else the earliest slice start within 24 hours after
		// now, else 0. Example: now 1,000,000 with slices starting at 5,000,000 and 3,000,000
		// gives 3,000,000. Once now is chosen no later slice can lower it, since only starts
		// before the current result replace it.
		long result = 0;
		if ((isCloudRecord() || isAppCloudPlayback()) && null != cloudRecordData && !TextUtil.isListEmpty(cloudRecordData.RecordList)){
			for (RecordSlice slice : cloudRecordData.RecordList){
				if (0 == result){	//为0时，说明结果未定,判断那段  是有记录的
					if (now >= slice.getStartTime() && now <= slice.getEndTime()){
						result = now;	//any cloud record time
					} else if (now <= slice.getStartTime() && slice.getStartTime() <= now + 86400000L){
						result = slice.getStartTime();
					}
				}
				if (0 != result){	//结果已确定，某一段内，有记录，这里确定是最近的时间
					if (now >= slice.getStartTime() && now <= slice.getEndTime()){
						result = now; // in cloud record
					} else if (now <= slice.getStartTime() && slice.getStartTime() <= now + 86400000L){
						if (result > slice.getStartTime()){
							result = slice.getStartTime();
						}
					}
				}
			}
		}
		return result;
	}
	/**
	 * 在记录表中，查找指定时间之后一天内最晚的记录终点
	 * @param now
	 */
	public long findRecordEnd(long now){
		// Returns the latest slice end in [now, now + 24 h]; a slice still running at the 24-hour
		// mark sets the result to that mark minus one second. Example: now 0 with one end at
		// 18,000,000 and another slice covering 86,400,000 gives 86,399,000; 0 means nothing was
		// found.
		long result = 0;
		if ((isCloudRecord() || isAppCloudPlayback()) && null != cloudRecordData && !TextUtil.isListEmpty(cloudRecordData.RecordList)){
			for (RecordSlice slice : cloudRecordData.RecordList){
				if (result == 0){
					if (now <= slice.getEndTime() && slice.getEndTime() <= now + 86400000L){
						result = slice.getEndTime();
					} else if (slice.getStartTime() <= now + 86400000L && slice.getEndTime() >= now + 86400000L){
						result = now + 86400000L - 1000L;
					}
				}
				if (result != 0){
					if (now <= slice.getEndTime() && slice.getEndTime() <= now + 86400000L){
						if (result < slice.getEndTime()){
							result = slice.getEndTime(); //may cross slice
						}
					} else if (slice.getStartTime() <= now + 86400000L && slice.getEndTime() >= now + 86400000L){
						result = now + 86400000L - 1000L;
					}
				}
			}
		}
		return result; 
	}

	/**
	 * 根据指定的时间，查找该天 main/sub 记录中最晚的起始时间。
	 * 	
	 * @param day	指定时间 毫秒
	 */
	public long findDayRecordStart(long day){
		// Only main and sub slices count. Among those overlapping [day, day + 24 h), the latest
		// start is returned, and a slice that began before day counts with its earlier start; for
		// example starts at day + 8 h and day + 14 h give day + 14 h, and 0 means none.
		long result = 0;
		if ((isCloudRecord() || isAppCloudPlayback()) && null != cloudRecordData && !TextUtil.isListEmpty(cloudRecordData.RecordList)){
			for (RecordSlice slice :  cloudRecordData.RecordList){
				if ((!slice.isTypeMainRecord()) && (!slice.isTypeSubRecord())){	//只保留 main/sub 记录
					continue;
				}
				if (day < slice.getEndTime() && slice.getStartTime() < (day + 86400000L)){	//effective
					if (slice.getStartTime() < day && day < slice.getEndTime()){//跨天
						if (slice.getStartTime() > result){
							result = slice.getStartTime();
						}
					} else if (day <= slice.getStartTime() && slice.getStartTime() < (day + 86400000L)){
						if (slice.getStartTime() > result){//更晚的记录
							result = slice.getStartTime();
						}
					}
				}

			}
		}
		return result;
	}
	
	/**
	 * 在记录线中刷选 main 记录线。
	 * @param progress
	 */
	public long snapToMainRecord(long progress) {
		// The first main slice in list order that holds progress, starts within 15 s after it, or
		// ended within 15 s before it decides the result, which is that slice's start in all three
		// cases. Example: progress 100,000 and main slice [110,000, 200,000] gives 110,000; if
		// none matches, progress comes back unchanged.
		if ((isCloudRecord() || isAppCloudPlayback()) && null != cloudRecordData && !TextUtil.isListEmpty(cloudRecordData.RecordList)) {
			for (RecordSlice slice : cloudRecordData.RecordList){
				if (slice.isTypeMainRecord()){
					//main record 的起止 
					if (slice.getStartTime() <= progress && progress <= slice.getEndTime()){
						progress = slice.getStartTime(); //在 main record 内直接提取
						break;
					} else if (slice.getStartTime() > progress && slice.getStartTime() - progress <= 15000){
					    //在 main record 外 15s 内
						progress = slice.getStartTime();
						break;
					} else if (slice.getEndTime() < progress && progress - slice.getEndTime() <= 15000){
						progress = slice.getStartTime();
						break;
					}
				}
			}
		}
		return progress;
	}
	
	/**
	 * Serializable so putAudioState can store it in a Bundle; OffsetTime is device.offset_seconds
	 * × 1000 and is subtracted before cloud start times are sent.
	 */
	static class CloudRecordData implements Serializable {
		private static final long serialVersionUID = 1L;
		public long OffsetTime = 0; /**< milliseconds */
		public List<RecordSlice> RecordList = null;
	}
	
	/**
	 * StartTime is the requested timeline time; Increment adds up the gaps nextRecordTime has
	 * skipped; CurrSlice is the slice playback is in, or null.
	 */
	static class PlaybackPosition implements Serializable {
		private static final long serialVersionUID = 1L;
		public long StartTime = 0; /**< milliseconds */
		public long Increment = 0; /**< milliseconds */
		public RecordSlice CurrSlice = null;
		public PlaybackPosition(long startTime) {
			StartTime = startTime;
		}
	}
	
	/**
	 * requestConnectType is filled in by playLive and passed to StartRealPlay.
	 */
	static class RealPlayRequest extends ConnectParams {
		private static final long serialVersionUID = 1L;
		public int requestConnectType = 0;
		
		public RealPlayRequest(int streamType) {
			this.streamType = streamType;
		}
	}
	
	/**
	 * starttime is a formatted UTC string, and the stream type is fixed at 2 for device
	 * recordings.
	 */
	static class RemotePlaybackRequest extends ConnectParams {
		private static final long serialVersionUID = 1L;
		public String starttime = "";
		public int remote = 0;
		public RemotePlaybackRequest(String starttime, int remote) {
			this.remote = remote;
			this.starttime = starttime;
			this.streamType = 2;
		}
	}
	
	static class CloudPlayRequest extends StreamParams {
		private static final long serialVersionUID = 1L;
		public String url = "";
		public long starttime = 0; /**< milliseconds */
		public CloudPlayRequest(long starttime, String url) {
			this.starttime = starttime;
			this.url = url;
		}
	}
	
	static class AppCloudRequest extends StreamParams{
		private static final long serialVersionUID = 1L;
		public long starttime = 0;	
		public AppCloudRequest(long starttime){
			this.starttime = starttime;
		}
	}
	
	/**
	 * When locked, playLive uses its argument as given and changeStream stops saving the choice.
	 */
	public void setStreamTypeLocked(boolean streamTypeLocked) {
		this.streamTypeLocked = streamTypeLocked;
	}
	
	/**
	 * Works only in remote-playback mode with an open handle; true means the request was sent, not
	 * that dates came back. A later call replaces the pending callback, and a device with no upnp
	 * address is queried with an empty IP and port 0.
	 */
	public boolean queryRecordDates(SimpleDate startDate, SimpleDate endDate, RecordDateCallback callback)
	{
		Logger.trace();
		if (!isRemotePlayback() || handle == -1)
		{
			return false;
		}
		recordDateCallback = callback;
		if (device.upnp_ip == null || device.upnp_port == 0)
		{
			ClientCore.GetRecordDate(handle, "", 0, startDate.toString(), endDate.toString(), device.isExtendValid(21, false) ? 1 : 0);
		}
		else
		{
			ClientCore.GetRecordDate(handle, device.upnp_ip, device.upnp_port, startDate.toString(), endDate.toString(), device.isExtendValid(21, false) ? 1 : 0);
		}
		return true;
	}

	public boolean queryRecordList(SimpleDate date, RecordListCallback callback)
	{

		if (!isRemotePlayback() || handle == -1)
		{
			return false;
		}
		// The date is kept with the callback so the failure path can still report which day
		// failed.
		recordListQuery = new RecordListQuery(callback, date);
		if (device.upnp_ip == null || device.upnp_port == 0)
		{
			Logger.debug("DevicePlayer", "---isExtendValid:"+device.isExtendValid(21, false));
			ClientCore.GetRecordList(handle, "", 0, date.toString(), device.isExtendValid(21, false) ? 1 : 0);
		}
		else
		{
			ClientCore.GetRecordList(handle, device.upnp_ip, device.upnp_port, date.toString(), device.isExtendValid(21, false) ? 1 : 0);
		}
		return true;
	}
	
	/**
	 * Called once per query: either with the dates and a null reason, or with null and the reason
	 * text.
	 */
	public static interface RecordDateCallback
	{
		public void onDates(List<SimpleDate> dates, String reason);
	}
	
	public static interface RecordListCallback
	{
		public void onList(SimpleDate date, List<LocalRecordSlice> slices, long offset, String reason);
	}
	
	private static class RecordListQuery
	{
		final RecordListCallback callback;
		public SimpleDate date;
			
		public RecordListQuery(RecordListCallback callback, SimpleDate date)
		{
			this.callback = callback;
			this.date = date;
		}
	}
	
	public interface RecordSliceCallback {
		public void onSlices(SimpleDate date, List<RecordSlice> slices, long offset, String reason);
	}
	
	
	
	/**
	 * 查询记录线，并buffer起来
	 * @param targetSlice 要查询的天
	 * @param startDay	不为空时，只返回与该天有交集的记录
	 * @param callback	callback 
	 */
	public void queryCloudSlices(final SimpleDate targetSlice, final SimpleDate startDay, final RecordSliceCallback callback){
		// The cache range is the target day widened by one day on each side, in seconds: (begin −
		// 86,400,000) / 1000 to (end + 86,400,000) / 1000. Only a non-empty result replaces
		// cloudRecordData, so an empty one leaves the held list in use. With startDay set, slices
		// overlapping that day on an open interval are returned; the offset handed back is in
		// seconds. Nothing is called if the cache or its result is null.
		RecordSlice range = new RecordSlice(getDeviceId(), (targetSlice.getBeginMillis() - 86400000L)/1000L,
				(targetSlice.getEndMillis() + 86400000L)/1000L);
		RecordSliceCache recordSliceCache = RecordSliceCache.getInstance();
		if (recordSliceCache != null){
			recordSliceCache.queryOverlapping(range, new DaoCache.ListResultListener<RecordSlice>() {
				@Override
				public void onResult(List<RecordSlice> slices) {
					if (slices != null){
						if (slices.size() > 0){
							cloudRecordData = new CloudRecordData();
							cloudRecordData.OffsetTime = device.offset_seconds * 1000l;
							cloudRecordData.RecordList = slices;
						}
						if (callback != null){
							if (cloudRecordData == null)
								callback.onSlices(targetSlice, null, 0, "");
							else if (startDay != null){
								ArrayList<RecordSlice> slicesFilter = new ArrayList<RecordSlice>();
								for (RecordSlice slice : cloudRecordData.RecordList){
									if(startDay.getBeginMillis() < slice.getEndTime() && startDay.getEndMillis() > slice.getStartTime()){//交集
										slicesFilter.add(slice);
									}
								}
								callback.onSlices(targetSlice, slicesFilter, device.offset_seconds, null);
							} else //return all of the records
								callback.onSlices(targetSlice, cloudRecordData.RecordList, device.offset_seconds, null);
						} //callback handler
					} //query list handler
				}
			}); //query listener
		}
	}

	/**
	 * On success every slice is shifted by the server's offset before it is stored. An existing
	 * list is cleared and refilled in place, so a list handed out earlier now holds the new
	 * slices, and the cache is then overwritten with them. The callback must be non-null on
	 * success, and it is not called on failure; the return value is CloudRequest's own.
	 */
	public boolean queryRemoteRecords(String deviceId, final SimpleDate targetSlice, final SimpleDate startDay, final RecordSliceCallback callback) 
	{
		return CloudRequest.queryRecordList(deviceId, channel, targetSlice, new CloudRequest.RecordListCallback() {
			@Override
			public void onResult(int errorCode, List<RecordSlice> slices, int offset)
			{
				if (ErrorCodes.isSuccessCode(errorCode))
				{
					//提前做一次，时间戳相加
					for (RecordSlice slice : slices)
					{
						slice.setStartTime(slice.start_time + offset);
						slice.setEndTime(slice.end_time + offset);
					}
					//if cloudRecordData has not be generated, generate it to restore this return data
					//否则，更新cloudRecordData的数据
					if (cloudRecordData == null)
					{
						cloudRecordData = new CloudRecordData();
						cloudRecordData.OffsetTime = device.offset_seconds * 1000l;
						cloudRecordData.RecordList = slices;
					}
					else	//cloudRecordData has been generated, replace its slices with the new ones
					{
						cloudRecordData.OffsetTime = device.offset_seconds * 1000l;
						cloudRecordData.RecordList.clear();
						cloudRecordData.RecordList.addAll(slices);
					}
					callback.onSlices(targetSlice, cloudRecordData.RecordList, device.offset_seconds, null);
					
					RecordSliceCache recordSliceCache = RecordSliceCache.getInstance();
					if (recordSliceCache != null)
					{
						Logger.debug("lena", "-------CloudRecordMgr--------1");
						recordSliceCache.replaceSlices(slices, new DaoCache.VoidCallback() {
							@Override
							public void onComplete(boolean success) {
								Logger.debug("lena", "-------CloudRecordMgr--------2");
							}
						});
					}
				}
			}
		});
		
	}
}
