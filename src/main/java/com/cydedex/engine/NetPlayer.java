package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.api.VersionApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to define some function to play video on network.
 *
 */
public abstract class NetPlayer extends VideoPlayer {

	/** Pending play task. */
	protected StreamParams pendingPlay = null;

	/** Device item. */
	protected final DeviceItem device;
	/** Device unique id. */
	protected final String deviceId;
	/** Play type .*/
	protected final int playType;
	/** Channel. */
	protected final int channel;
	/** Media type. */
	protected int mediaType = -1;
	
	/**
	 * The device must be non-null because physical_id is read from it.
	 */
	NetPlayer(DeviceItem device, int playtype, int channel) {
		this.device = device;
		deviceId = device.physical_id;
		playType = playtype;
		this.channel = channel;
	}

	/**
	 * Without a DeviceItem, createHandle passes 0 for the old-platform flag and the decode flag,
	 * and sets no aes_key.
	 */
	NetPlayer(String deviceID, int playtype, int channel) {
		device = null;
		deviceId = deviceID;
		playType = playtype;
		this.channel = channel;
	}

	NetPlayer(DeviceItem device, int playtype) {
		this(device, playtype, 0);
	}

	NetPlayer(String deviceID, int playtype) {
		this(deviceID, playtype, 0);
	}

	/**
	 * connect parameter.
	 *
	 */
	static class ConnectParams extends StreamParams {
		private static final long serialVersionUID = 1L;

		/** ip. */
		protected String ip = "";
		/** port. */
		public int port = 0;

		public ConnectParams() {}

		/**
		 * A null ip or a zero port is ignored, and the previous values stay.
		 */
		public void set(String ip, int port) {
			if ((ip != null) && (port != 0)) {
				this.ip = ip;
				this.port = port;
			}
		}
		public String getIp(){
			if(ip != null){
				return ip;
			}
			return "";
		}
	}

	public static ServerEngine serverEngine() {
		return ServerEngine.getInstance();
	}

	@Override
	public void putAudioState(Bundle bundle) {
		bundle.putInt("play_type", playType);
		bundle.putInt("dev_channel", channel);
		bundle.putInt("media_type", mediaType);
		bundle.putString("device_id", deviceId);
		bundle.putSerializable("device_item", device);
		super.putAudioState(bundle);
	}

	@Override
	protected int createHandle(int type) {
		int ret = -1;

		if (deviceId != null) {

			boolean isOldPlatForm = false;
			boolean decodeFlag = false;

			if ((device != null) && device.isExtendValid(24, false)) {
				decodeFlag = true;
			}

			if ((device != null) && (!device.isNewPlatformDevice())) {
				isOldPlatForm = true;
			}

			Logger.log("CreateDeviceHandle() -- isOldPlatform = " + (isOldPlatForm ? 1 : 0) + " -- mDeviceId = " + deviceId + " -- mChannel =  " + channel
					+ " -- mPlayType = " + playType + " -- dec_type = " + (decodeFlag ? 1 : 0) + "  type=" + type);
			// Type 0 uses the device's extend flag 24 as decode type. Type 1 forces 0 and type 2
			// forces 1. Any other type keeps ret at -1, yet the steps below still run with that
			// value.
			switch (type) {
			case 0:
				ret = ClientCore.CreateDeviceHandle((isOldPlatForm ? 1 : 0), deviceId, channel, this, playType, (decodeFlag ? 1 : 0));
				break;
			case 1:
				ret = ClientCore.CreateDeviceHandle((isOldPlatForm ? 1 : 0), deviceId, channel, this, playType, 0);
				break;
			case 2:
				ret = ClientCore.CreateDeviceHandle((isOldPlatForm ? 1 : 0), deviceId, channel, this, playType, 1);
				break;
			}

			if((device!=null)&&(!TextUtil.isStringEmpty(device.aes_key))){
				// The key is sent as the JSON object {"aes_key":"<key>"}.
				ClientCore.SetParams(ret, String.format("{\"aes_key\":\"%s\"}", device.aes_key));
			}
			
			// The observer is added every time a handle is created. It is removed only in cleanup.
			serverEngine().addObserver(serverObserver);
		}

		return ret;
	}

	@Override
	protected void cleanup() {
		if (serverEngine() != null) {
			serverEngine().removeObserver(serverObserver);
		}
		super.cleanup();
	}

	/** connect state call back. */
	GlobalObserver.OnServerObserver serverObserver = new GlobalObserver.OnServerObserver() {

		@Override
		public void onEvent(ZEventCode event, String extra) {
			switch (event) {
			case Z_CONN_ACC_SRV_OK:
				// check pending play.
				if (pendingPlay != null) {
					configureStream(pendingPlay);
					pendingPlay = null;
				}
				break;

			case Z_CONN_ACC_SRV_FAILED:
				// A failure acts only while connecting (state 1). The callback fires only if a
				// play was queued, but the queue is always cleared.
				if (playState == START_PLAY) {
					playState = IDLE_PLAY;

					// check pending play.
					if ((pendingPlay != null) && (callback != null)) {
						String reason = JsonUtils.getJsonString(extra, "reason");
						callback.onComplete(1, false, reason);
					}
					pendingPlay = null;
				}
				break;
			}
		}
	};
	
	/**
	 * start check connected.
	 * 
	 * @param params configure parameters. 
	 */
	protected void startConnected(StreamParams params) {
		if (handle == -1) {
			return;
		}

		// canPlay is false once state is 1, so a second call cannot overwrite a queued
		// pendingPlay.
		if (canPlay()) {
			if (serverEngine().isConnected()) {
				configureStream(params);
			} else {
				boolean directPlay = true;
				// Without a server connection, only ConnectParams with a non-empty ip and a
				// non-zero port play directly. Everything else is queued until Z_CONN_ACC_SRV_OK
				// arrives.
				if(params instanceof ConnectParams){
					ConnectParams cp=(ConnectParams)params;
					if(TextUtils.isEmpty(cp.ip)||cp.port==0){
						directPlay = false;
					}
				}else{
					directPlay = false;
				}
				
				if(directPlay){
					configureStream(params);
				}
				else {
				
					pendingPlay = params;
					// try to connect server.
					serverEngine().connect(AccountManager2.getOrLoadLoginInfo());
				}
			}

			// Progress is reported only on a real change, for example from 0 or 4 to 1.
			int oldState = playState;
			playState = START_PLAY;
			if ((callback != null) && (oldState != playState)) {
				callback.onProgress(1, playState);
			}
		}
	}

	/**
	 * Creates the handle if there is none yet, then starts as startConnected does.
	 *
	 * @param params configure parameters, may be null.
	 */
	protected void startPlay(StreamParams params) {
		if (handle == -1) {
			setObserver(callback);
		}
		startConnected(params);
	}

	/**
	 * As startPlay, with the stream type the handle is created for.
	 */
	protected void startPlayWithType(StreamParams params, int streamType) {
		if (handle == -1) {
			initWithHandle(callback, streamType);
		}
		startConnected(params);
	}

	/**
	 * Judge play can do.
	 * 
	 * @return can return true, can not return false.
	 */
	protected boolean canPlay() {
		return (playState == IDLE_PLAY) || (playState == PAUSE_PLAY);
	}

	/**
	 * Get device unique id.
	 * 
	 * @return device unique id.
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Get device channel.
	 * 
	 * @return device channel number.
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * Get play type.
	 * 
	 * @return play type.
	 */
	public int getPlayType() {
		return playType;
	}

	@Override
	protected void onPlayError(ZEventCode event, String extra){
		// Only play type 0 reports failures. If extra is not valid JSON, an empty array is sent.
		if(getPlayType() == 0){
			JSONArray jsonArray = new JSONArray();
			try {
				jsonArray.put(new JSONObject(extra));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The code sent is the enum ordinal, so reordering ZEventCode changes the reported
			// numbers.
			VersionApi.sendWithStatus("VOD_FAILED", getDeviceId(),event.ordinal(),jsonArray);
		}
	}
	
	/**
	 * Get media type.
	 * @return media type.
	 * */
	public int getMediaType() {
		return mediaType;
	}
	
	/**
	 * ptz control.
	 * 
	 * @param type configure type.
	 * @param horizon can be ignored.
	 * @param vertical can be ignored.
	 * @param callback call back.
	 */
	public void ptzConfig(int type, int horizon, int vertical, PtzCallback callback) {
		// This needs both a handle and a server connection. Otherwise the callback gets false and
		// "" at once.
		if ((handle != -1) && serverEngine().isConnected()) {
			// Each call replaces the callback. PTZ preset query results also go to it.
			ptzCallback = callback;
			ClientCore.PtzConfig(handle, type, horizon, vertical);
		} else {
			if (callback != null) {
				callback.onResult(false, "");
			}
		}
	}

	/** ptz call back. */
	protected PtzCallback ptzCallback = null;

	/**
	 * ptz call back.
	 * 
	 *
	 */
	static public interface PtzCallback {
		void onResult(boolean success, String extra);
	}

	@Override
	protected void handleEvent(ZEventCode event, String extra) {
		switch (event) {
		case Z_PTZ_CONFIG_OK:
			if (ptzCallback != null) {
				ptzCallback.onResult(true, extra);
			}
			break;
		case Z_PTZ_CONFIG_FAILED:
			if (ptzCallback != null) {
				ptzCallback.onResult(false, extra);
			}
			break;
		case Z_QUERY_PTZ_PRESET_OK:
			if (ptzCallback != null) {
				ptzCallback.onResult(true, extra);
			}
			break;
		case Z_QUERY_PTZ_PRESET_FAILED:
			if (ptzCallback != null) {
				ptzCallback.onResult(false, extra);
			}
			break;

		default:
			super.handleEvent(event, extra);
			break;
		}
	}
}
