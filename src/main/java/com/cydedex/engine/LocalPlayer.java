/*
 * Plays a video file from local storage through the ClientCore native layer, and looks up the
 * recorded time span of such a file. createHandle builds a local-play handle from the stored path.
 * playFrom starts playback at a given time through configureStream, but only when the player is
 * idle or paused. handleEvent turns pause, resume and finish events into playState changes and
 * callback reports. getVideoInfo adds a VideoInfoObserver to the ServerEngine before asking
 * ClientCore for the info, so the observer is in place when the reply arrives; the observer parses
 * the JSON reply and removes itself once it answers.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.common.TimeOfDay;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class is used to play locale video.
 *
 */
public class LocalPlayer extends VideoPlayer {

	/** Video file path. */
	protected String videoPath;
	/** Play type. */
	private int playType = 0;

	/**
	 * constructor.
	 *
	 * @param path video file path.
	 * @param playType play type.
	 */
	public LocalPlayer(String path, int playType) {
		this.videoPath = path;
		this.playType = playType;
	}

	@Override
	protected int createHandle(int type) {
		// -1 means no handle; it is returned when the path is empty, and playFrom treats a handle
		// of -1 as nothing to play.
		int localHandle = -1;

		if (!TextUtils.isEmpty(videoPath)) {
			Logger.log("mVideoPath:" + videoPath + " vType:" + playType);
			// playType 1 passes 1 as the last argument; every other value, including the default
			// 0, passes 0.
			if (playType == 1) {
				localHandle = ClientCore.CreateLocalPlayHandle(0, videoPath, this, 1);
			} else {
				localHandle = ClientCore.CreateLocalPlayHandle(0, videoPath, this, 0);
			}

		}
		return localHandle;
	}

	@Override
	public void putAudioState(Bundle bundle) {
		bundle.putString("video_path", videoPath);
		super.putAudioState(bundle);
	}
	
	static class VideoInfoObserver implements GlobalObserver.OnServerObserver {

		String path;
		
		VideoInfoCallback callback=null;
		
		public VideoInfoObserver(String path,VideoInfoCallback callback) {
			this.path=path;
			this.callback=callback;
		}
		
		@Override
		public void onEvent(ZEventCode event, String extra) {
			switch (event) {
			case Z_GET_VIDEO_INFO_OK:
				// A success event with an empty extra is ignored, and the observer stays
				// registered.
				if (!TextUtils.isEmpty(extra)) {
					JSONObject json;
					TimeOfDay beginTime=null;
					TimeOfDay endTime=null;
					String filePath=null;
					boolean success=false;
					try {
						// A reply that is not a JSON object, or that lacks any key read below,
						// throws and is caught, leaving success false.
						json = (JSONObject)new JSONTokener(extra).nextValue();
						filePath= json.getString("file_path");
					
						JSONObject parseObject = json.getJSONObject("data");
						int beginHour=parseObject.getInt("begin_hour");
						int beginMin=parseObject.getInt("begin_minute");
						int beginSec=parseObject.getInt("begin_second");
						int endHour=parseObject.getInt("end_hour");
						int endMin=parseObject.getInt("end_minute");
						int endSec=parseObject.getInt("end_second");
						beginTime=TimeOfDay.fromHMS(beginHour, beginMin, beginSec);
						endTime=TimeOfDay.fromHMS(endHour, endMin, endSec);
						// success is true only when every field parsed; if parsing fails after
						// file_path was read, the callback still runs, with success false.
						success=true;
					}catch(Exception e) {
						
							e.printStackTrace();
						
					}finally {
						// only answer the request made for this file
						if(path.equalsIgnoreCase(filePath)) {
							if(callback!=null) {
								callback.onVideoInfo(success,beginTime,endTime);
							}
							// Removal happens only when the path matches, so a reply whose
							// file_path could not be read leaves this observer registered.
							ServerEngine.getInstance().removeObserver(this);
						}
					}
				}
				break;
			// The failure event has no path check, so every registered observer answers false and
			// removes itself.
			case Z_GET_VIDEO_INFO_FAILED:
				if(callback!=null) {
					callback.onVideoInfo(false,null,null);
				}
				ServerEngine.getInstance().removeObserver(this);
				break;
			}
		}
	}

	public interface VideoInfoCallback {
	   public void onVideoInfo(boolean success,TimeOfDay begin,TimeOfDay end);
	}
	/**
	 * request video info
	 * */
	public static void getVideoInfo(String path, VideoInfoCallback callback) {
		Logger.trace();
		// An empty path returns at once and never calls the callback.
		if (TextUtils.isEmpty(path)) {
			return ;
		}
		
		ServerEngine.getInstance().addObserver(new VideoInfoObserver(path,callback));
		ClientCore.GetVideoInfo(path);

	}

	/**
	 * Play video begin from specified time.
	 *
	 * @param from begin time.
	 */
	public void playFrom(String from) {
		if (handle == -1) {
			return;
		}

		// Any other state is ignored without a callback.
		if ((playState == IDLE_PLAY) || (playState == PAUSE_PLAY)) {
			configureStream(new LocalPlayParams(from));
			playState = START_PLAY;
			if (callback != null) {
				callback.onProgress(1, playState);
			}
		}

	}

	/**
	 * Local play parameter.
	 *
	 */
	class LocalPlayParams extends VideoPlayer.StreamParams {
		private static final long serialVersionUID = 1L;
		
		public String starttime = "";
		
		public LocalPlayParams(String starttime){
			this.starttime = starttime;
		}
	}

	@Override
	protected void configureStream(VideoPlayer.StreamParams params) {
		// Expects a LocalPlayParams; any other StreamParams subclass throws ClassCastException
		// here.
		LocalPlayParams ps = (LocalPlayParams) params;
		ClientCore.StartLocalPlay(handle, ps.starttime);
	}
	
	@Override
	protected void onPlayError(ZEventCode event, String extra) {
	}

	@Override
	protected void handleEvent(ZEventCode event, String extra) {
		switch (event) {
		case Z_START_PLAY_OK:
			// The base class handles the start event first, then sound is opened for local
			// playback.
			super.handleEvent(event, extra);
			openSound();
			break;

		case Z_PAUSE_PLAY_OK:
			// PAUSING_PLAY becomes PAUSE_PLAY, but action 3 is reported as a success in any state.
			if (playState == PAUSING_PLAY) {
				playState = PAUSE_PLAY;
			}

			if (callback != null) {
				callback.onComplete(3, true, extra);
			}
			break;

		case Z_RESUME_PLAY_OK:
			if (playState == RESUME_PLAY) {
				playState = BUFFER_PLAY;
			}

			if (callback != null) {
				callback.onComplete(4, true, extra);
			}
			break;

		case Z_RESUME_PLAY_FAILED:
			// A failed resume falls back to paused, and action 4 reports the "reason" field of the
			// JSON extra.
			if (playState == RESUME_PLAY) {
				playState = PAUSE_PLAY;
			}

			if (callback != null) {
				String reason = JsonUtils.getJsonString(extra, "reason");
				callback.onComplete(4, false, reason);
			}
			break;
		case Z_PLAY_FINISH:
			// Finishing resets the player to idle with audio closed, then sends message 2 with the
			// raw extra.
			playState = IDLE_PLAY;
			audioState = AUDIO_CLOSED;

			if(callback != null){
				callback.onMessage(2, extra);
			}
			break;
		default:
			super.handleEvent(event, extra);
			break;
		}
	}

}
