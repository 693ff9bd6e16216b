/*
 * Plays a main device's stream over its UPnP address while a second DevicePlayer handles a
 * sub-device, and merges both into one callback. playLive starts the main stream directly through
 * configureStream, then starts the sub player. stop ends talk, the main stream and the sub player,
 * in that order. The sub player reports to the inner observer, which forwards to this player's
 * callback but drops some action codes, failed action-1 completions and all of its audio data.
 * This class delivers audio only and ignores video callbacks, while handleEvent tracks playState
 * and connType for the main stream, using action codes 33 and 34.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.os.Message;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.transfer.TransferListener;

public class SbellPlayer extends DbellPlayer {
	/**
	 * Null when no sub item was given; every use below checks for null.
	 */
	protected DevicePlayer subPlayer;
	public SbellPlayer(DeviceItem devItem, DeviceItem subItem) {
		this(devItem,subItem,0);
	}
	public SbellPlayer(DeviceItem devItem, DeviceItem subItem, int playType) {
		super(devItem,playType);
		if (subItem == null){
			subPlayer=null;
		}else{
			subPlayer=new DevicePlayer(subItem,playType);
		}
	}
	public DevicePlayer getSubPlayer(){
		return subPlayer;
	}
	@Override
	public void putAudioState(Bundle bundle) {
		super.putAudioState(bundle);
	}
	@Override
	public void setObserver(TransferListener observer) {
		// The sub player gets the inner forwarding observer rather than the given listener, so its
		// events pass through that filter before they reach callback.
		if (subPlayer!=null)
			subPlayer.setObserver(this.observer);
		super.setObserver(observer);
	}
	@Override
	public void destroy() {
		// The main player is destroyed first; the sub player is nulled afterwards so that later
		// stop or play calls skip it.
		super.destroy();
		if (subPlayer!=null) {
			subPlayer.destroy();
			subPlayer=null;
		}
	}
	@Override
	protected void cleanup() {
		super.cleanup();
	}
	@Override
	public void playLive(int type) {
		startUpnpPlay(type);
		startSubPlayer(type);
	}
	public void startUpnpPlay(int type) {
		Logger.trace();
		// requestConnectType 4 is passed to StartRealPlay; ps.set stores the UPnP address only if
		// the IP is non-null and the port is non-zero.
		SbellPlayParams ps = new SbellPlayParams(type);
		ps.requestConnectType = 4;
		ps.set(device.upnp_ip, device.upnp_port);
		// Starts without checking the handle or the server connection, and sets START_PLAY
		// whatever the prior state was.
		configureStream(ps);

		int oldState = playState;
		playState = START_PLAY;

		// Progress action 32768 is reported only when the state actually changed.
		if (callback != null && oldState != playState) {
			callback.onProgress(32768, playState);
		}
	}
	public void startSubPlayer(int type) {
		if (subPlayer != null)
			subPlayer.playLive(type);
	}
	private class SbellPlayParams extends NetPlayer.ConnectParams {
		private static final long serialVersionUID = 1L;
		public SbellPlayParams(int streamType) {
			this.streamType = streamType;
		}
		public int requestConnectType = 0;
	}
	@Override
	protected void configureStream(StreamParams param) {
		SbellPlayParams ps = (SbellPlayParams) param;
		String upnpIp = "";
		int upnpPort = 0;
		// configureStream reads the device's UPnP address again rather than the params' IP and
		// port; without one, an empty IP and port 0 are sent.
		if ((device.upnp_ip != null) && (device.upnp_port != 0)) {
			upnpIp = device.upnp_ip;
			upnpPort = device.upnp_port;
		}

		// 0 is live play with stream and connect type, 1 is playback with an empty time string, 2
		// is cloud play; any other playType starts nothing.
		switch (playType) {
		case 0:
			ClientCore.StartRealPlay(handle, ps.timeout, ps.streamType, upnpIp, upnpPort, ps.requestConnectType);
			break;
		case 1:
			ClientCore.StartPlayBack(handle, ps.timeout, "", upnpIp, upnpPort, ps.streamType, 0);
			break;
		case 2:
			ClientCore.StartCloudPlay(handle, ps.timeout, "");
			break;
		}
	}
	@Override
	public void stop() {
		stopTalk();
		stopPlayer();
		stopSubPlayer();
	}
	public void stopPlayer() {
		// Stops only from buffering or paused; STOP_PLAY turns idle only when Z_STOP_PLAY_OK
		// arrives.
		if ((playState == BUFFER_PLAY) || (playState == PAUSE_PLAY)) {
			ClientCore.StopPlay(handle);
			playState = STOP_PLAY;
			if (callback != null) {
				callback.onProgress(32768, playState);
			}
		}
	}
	public void stopSubPlayer() {
		if (subPlayer != null)
			subPlayer.stop();
	}
	@Override
	protected void handleEvent(ZEventCode eventType, String data) {
		switch (eventType) {
		case Z_START_PLAY_OK:
			// START_PLAY moves to BUFFER_PLAY, and the reported conn_type is normalized; a later
			// duplicate start event skips this block.
			if (playState == START_PLAY) {
				playState = BUFFER_PLAY;
				String desc=JsonUtils.getJsonString(data, "desc");
				connType=JsonUtils.getJsonInt(data, "conn_type");
				connType=normalizeConnType(connType);
			
				if (callback != null) {
					callback.onComplete(33, true, desc);
				}
			}
			// Sound opens when it was requested earlier or is already enabled, even if the state
			// was not START_PLAY; audioState waits in AUDIO_OPENING for confirmation.
			if (soundPending || soundEnabled) {
				soundPending = false;
				ClientCore.OpenSound(handle);
				audioState = AUDIO_OPENING;
			}break;
			
		case Z_START_PLAY_FAILED:
			if (playState == START_PLAY) {
				playState = IDLE_PLAY;
				connType=-1;
				if (callback != null) {
					String reason = JsonUtils.getJsonString(data,"reason");
					callback.onComplete(33, false, reason);
				}
			}
			break;
		case Z_PLAY_BROKEN:
			// A broken stream goes back to START_PLAY rather than idle, resets talk, and sends
			// message 4.
			if (playState == BUFFER_PLAY) {
				playState = START_PLAY;
				talkState = 0;
				connType=-1;
				if (callback != null) {
					String desc = JsonUtils.getJsonString(data,"desc");
					callback.onMessage(4, desc);
				}
			}
			break;
		case Z_PLAY_FINISH:
			if (playState == BUFFER_PLAY) {
				playState = IDLE_PLAY;
				connType=-1;
				if (callback != null) {
					String desc = JsonUtils.getJsonString(data, "desc");
					callback.onMessage(5, desc);
				}
			}
			break;
			
		case Z_STOP_PLAY_OK:
			if (playState == STOP_PLAY) {
				playState = IDLE_PLAY;
				talkState = 0;
				if (callback != null) {
					String desc = JsonUtils.getJsonString(data, "desc");
					callback.onComplete(34, true, desc);
				}
			}
			break;
		default:
			super.handleEvent(eventType, data);
			break;
		}
	}
	@Override
	public void OnVideoData(byte[] yData, byte[] uData, byte[] vData, int width, int height, int stride) {}
	@Override
	public void OnRGBData(int[] rgb, int width, int height, int stride) {}
	@Override
	public void OnRawData(byte[] data, int size, int extra) {}
	@Override
	public void OnAudioData(byte[] data, int size) {
		// Audio is delivered only while buffering with audio opened; the first frame posts a
		// single message, arg1 16, through eventHandler.
		if ((playState == BUFFER_PLAY)&&(callback != null)&&(this.audioState==AUDIO_OPENED)) {
			if(!firstFrameReceived){
				firstFrameReceived = true;
				Message msg = eventHandler.obtainMessage(2, "j_receive_first_audio_frame");
				msg.arg1 = 16;
				eventHandler.sendMessage(msg);
			}
			callback.onData(data, size);
		}
	}
	/** Forwards the sub player's events to this player's callback. */
	final TransferListener observer=new TransferListener(){
		@Override
		public void onComplete(int action, boolean success, String data) {
			// Action 1 is forwarded only on success; 6 to 10, 15 and 17 are dropped; all other
			// actions pass through.
			if (callback == null)return;
			switch (action) {
				case 1:
					if (!success) {
						return;
					}
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 15:
				case 17:
					return;
				default:
					break;
			}
			callback.onComplete(action, success, data);
		}
		@Override
		public void onMessage(int action, String data) {
			if (callback != null) {
				callback.onMessage(action, data);
			}
		}
		@Override
		public void onProgress(int action, int param) {
			if (callback == null)return;
			// Progress actions 2, 4 and 32 from the sub player are dropped.
			switch (action) {
				case 2:
				case 4:
				case 32:
					return;
				default:
					callback.onProgress(action, param);
					return;
			}
		}
		@Override
		public void onData(byte[] data, int size) {
			//main player
		}
		@Override
		public void onDataRange(byte[] data, int begin, int end) {
			if (callback!=null)
				callback.onDataRange(data, begin, end);
		}
		@Override
		public void onError(int action, int result) {
			if (callback!=null)
				callback.onError(action,result);
		}
		@Override
		public void onEncryptedData(byte[] data, byte[] randKey, byte[] aesKey, int keytype) {
			if (callback!=null)
				callback.onEncryptedData(data, randKey, aesKey, keytype);
		}
		@Override
		public void onIndexes(int[] indexes, int count) {
			if (callback!=null)
				callback.onIndexes(indexes,count);
		}
		@Override
		public void onStart(int type) {
			if (callback!=null)
				callback.onStart(type);
		}
	};
}
