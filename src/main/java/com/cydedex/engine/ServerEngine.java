/*
 * Keeps one process-wide connection to the access server on top of ClientCore and turns its native
 * global events into state changes and callbacks on the main thread. acquire creates the instance
 * once and registers it with the core as the global observer; release disconnects and
 * uninitializes. OnGlobalEvent packs each event into a message, so EngineHandler processes it on
 * the main looper. There it updates serverState, fires the one-shot scan listener or the EzLink
 * listener, and then passes the event to every registered observer.
 */
package com.cydedex.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.AppFlags;
import com.cydedex.support.util.ClientSettings;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************************************
 * 引擎服务类。<br>
 *
 * 管理服务器连接、局域网设备扫描和EzLink监听。<br>
 **************************************/
@SuppressLint("HandlerLeak")
public class ServerEngine implements GlobalObserver
{
	//server work mode
	private static final int SERVER_CREATE = 0;
	private static final int SERVER_CONNECTING = 1;
	private static final int SERVER_CONNECTED = 2;
	/**
	 * Set by failure, broken-link and invalid-token events; unlike CONNECTING and CONNECTED, this
	 * state does not stop connect from starting a new attempt.
	 */
	private static final int SERVER_BROKEN = 3;
	//handle message definition
	private static final int MSG_HANDLE_EVENT = 1;
	/**
	 * When handled, it re-runs connect with the last stored loginInfo; connect drops any queued
	 * copy each time it gets past the network check.
	 */
	private static final int MSG_REQUEST_REGET_TIME = 2;

	private static ServerEngine instance = null;

	private LoginInfo loginInfo;

	private HashSet<OnServerObserver> observers = new HashSet<OnServerObserver>();
	/**
	 * Holds at most one pending scan listener; a new scan replaces it, and the earlier listener is
	 * never called.
	 */
	private OnScanListener scanListener = null;
	private OnEzLinkListener ezLinkListener = null;

	private int serverState = SERVER_CREATE;
	private Handler handler;

    /**
     * 获取单例对象, 单例对象在此才创建
     */
	public static ServerEngine getInstance(){
		// With no instance, this creates one via acquire, which also connects when the stored
		// login info is non-null; otherwise it returns the existing instance and leaves the
		// connection alone.
		return instance == null ? acquire(AccountManager2.getOrLoadLoginInfo()) : instance;
	}
    /**
     * 获取单例对象并连接服务器
     */
	public static ServerEngine acquire(LoginInfo loginInfo){
		// The core is initialized only on first creation, with this instance as the global
		// observer, so native events reach OnGlobalEvent.
		if(instance == null){
			instance = new ServerEngine();
			//initial Client Core
			ClientCore.Initialize(0, instance, InstallationId.getInstallationId(CydedexApp.currentContext()), ClientSettings.getSettings());
			ClientCore.SetDecodeMode(0, (AppFlags.isSupported() ? 0 : 2));
		}
		// A non-null loginInfo forces a fresh connection: disconnect resets serverState to
		// SERVER_CREATE, so connect's already-connected guard does not skip the new attempt. A
		// null loginInfo leaves any connection as it is.
		if(loginInfo != null){
			instance.disconnect();
			instance.connect(loginInfo);
		}
		return instance;
	}
    /**
     * 释放单例对象, 并断开服务器
     */
	public static void release(){
		Logger.logCall();
		if(instance != null){
			instance.disconnect();
			ClientCore.UnInitialize(0);
			instance = null;
		}
	}

	private ServerEngine(){
		// Binding to the application's main looper means event handling, state updates and
		// listener calls all run on the main thread, whatever thread the core reports from.
		handler = new EngineHandler(CydedexApp.getInstance().getMainLooper());
	}

	private class EngineHandler extends Handler{

		public EngineHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg){
			if(msg.what == MSG_REQUEST_REGET_TIME){
				connect(loginInfo);
			}else if(msg.what == MSG_HANDLE_EVENT){
				Bundle data = msg.getData();
				int code = data.getInt("code");
				String content = data.getString("content");
				ZEventCode e = ZEventCode.values()[code];
				switch(e){
				case Z_CONN_ACC_SRV_OK:
					serverState = SERVER_CONNECTED;
					break;
				case Z_CONN_ACC_SRV_BROKEN:
				case Z_CONN_ACC_SRV_FAILED:
					serverState = SERVER_BROKEN;
					break;
				case Z_CONN_ACC_TOKEN_INVALID:
					serverState = SERVER_BROKEN;
					break;
				case Z_SCAN_LAN_DEVICES_OK:
				case Z_EZ_LINK_LISTEN_OK: {
					// The list stays null when the array is empty, when every entry fails
					// createFromJson, or when parsing throws before the first entry, so listeners
					// must accept a null list.
					List<AddDevInfo> list = null;
					try {
						JSONObject jsonObject = new JSONObject(content);
						JSONArray arr = jsonObject.getJSONArray("devices");
						AddDevInfo info;
						for(int index = 0; index < arr.length(); index++){
							info = AddDevInfo.createFromJson(arr.getJSONObject(index));
							if(info != null){
								if(list == null)
									list = new ArrayList<AddDevInfo>();
								list.add(info);
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}finally{
						// 无论解析是否成功，都把已解析的结果回调一次
						switch(e){
							case Z_SCAN_LAN_DEVICES_OK:
								if(scanListener != null){
									// The field is cleared before the call, so the listener runs
									// once per scan result; if it starts another scan inside
									// onScanResult, the new listener is not wiped afterwards.
									OnScanListener listener = scanListener;
									scanListener = null;
									listener.onScanResult(list, content);
								}
								break;
							default:
								if(ezLinkListener != null){
									ezLinkListener.onCallback(0, list);
								}
								break;
						}
					}
					break;
				}
				case Z_DISCONN_ACC_SRV_OK:
					serverState = SERVER_CREATE;
					break;
				case Z_EZ_LINK_LISTEN_FAILED:
					if(ezLinkListener != null){
						ezLinkListener.onCallback(-2, null);
					}
					break;
				case Z_EZ_LINK_LISTEN_STOP:
					if(ezLinkListener != null){
						// Cleared before calling, so the -5 stop callback is the last one this
						// listener receives.
						OnEzLinkListener listener = ezLinkListener;
						ezLinkListener = null;
						listener.onCallback(-5, null);
					}
					break;
				default:
					break;
				}
				notifyObservers(e, content);
			}
		}

		private void notifyObservers(ZEventCode e, String content){
            try{
                if(!observers.isEmpty()){
                    // Iterating over a copy lets an observer add or remove observers inside
                    // onEvent; an exception from one observer stops delivery to the rest and is
                    // only printed.
                    HashSet<OnServerObserver> set = new HashSet<OnServerObserver>();
                    for(OnServerObserver observer : observers){
                        set.add(observer);
                    }
                    for(OnServerObserver observer : set){
                        observer.onEvent(e, content);
                    }
                }
            }catch(Exception e1){
                e1.printStackTrace();
            }
		}
	}

	public void addObserver(OnServerObserver observer){
		observers.add(observer);
	}

	public void removeObserver(OnServerObserver observer){
		observers.remove(observer);
	}

	public void clearObservers(){
		observers.clear();
	}

    public boolean isConnected(){
        return serverState == SERVER_CONNECTED;
    }
	/**
	 * 连接服务器。<br>
	 * 网络不可用时不做处理；正在连接或已连接时不重复连接。<br>
	 * 连接结果通过{@link ZEventCode#Z_CONN_ACC_SRV_OK}、{@link ZEventCode#Z_CONN_ACC_SRV_FAILED}、
	 * {@link ZEventCode#Z_CONN_ACC_SRV_BROKEN}、{@link ZEventCode#Z_CONN_ACC_TOKEN_INVALID}通知观察者。<br>
	 * @param connectionInfo
	 */
	public void connect(LoginInfo connectionInfo){
		Logger.logDebug("mServerState = "+serverState);
		if(!TextUtil.isNetworkAvailable(CydedexApp.currentContext())){
			return;
		}
		// Any queued retry is dropped because this call supersedes it, even when the state check
		// below then returns early.
		if(handler.hasMessages(MSG_REQUEST_REGET_TIME))
			handler.removeMessages(MSG_REQUEST_REGET_TIME);
		if(serverState == SERVER_CONNECTING || serverState == SERVER_CONNECTED)
			return;
		loginInfo = connectionInfo;
		String params = buildConnectParams(connectionInfo);
		ClientCore.ConnectServer(0, params);
		serverState = SERVER_CONNECTING;
	}

	/**
	 * 断开服务器连接。
	 */
	public void disconnect(){
		Logger.logCall();
		// The core is asked to disconnect only if a connection was requested, but the state resets
		// to SERVER_CREATE at once, before any disconnect-OK event arrives.
		if(serverState == SERVER_CONNECTING || serverState == SERVER_CONNECTED){
			ClientCore.DisConnectServer(0);
		}
		serverState = SERVER_CREATE;
	}

	/**
	 * 扫描局域网内的设备。<br>
	 * 扫描结果通过监听器回调一次。
	 * @param listener
	 */
	public void scanLanDevices(OnScanListener listener){
		this.scanListener = listener;
		ClientCore.ScanLanDevices();
	}

	/**
	 * 开始监听局域网内设备状态。
	 * @param listener
	 * @param flags
	 */
	public void startEzLinkListen(OnEzLinkListener listener, int flags){
		this.ezLinkListener = listener;
		ClientCore.StartEzLinkListen(flags);
	}

	/**停止监听局域网内设备状态。*/
	public void stopEzLinkListen(){
		// The listener is cleared right after stopping, so an EzLink stop event handled afterwards
		// finds no listener and sends no -5 callback.
		ClientCore.StopEzLinkListen();
		ezLinkListener = null;
	}

	/**网络状态已经更新，通知底层。*/
	public void onNetworkChanged(){
		Logger.logCall();
		ClientCore.NetworkChanged(0);
	}

	//private method

	private String buildConnectParams(LoginInfo info){
		// The host is rotated on every call before it is read. The result must have the form
		// host:port, with hp[1] parsed as the integer port.
		HostConfig.rotateHost(HostConfig.HostType.HOST_TYPE_USER_CONNECTION);
		String host = HostConfig.getHost(HostConfig.HostType.HOST_TYPE_USER_CONNECTION);
		String[] hp = host.split(":");
		JSONObject param = new JSONObject();
		try {
			param.put("acc_srv_ip", hp[0]);// acc_srv_ip;
			param.put("acc_srv_port", Integer.valueOf(hp[1]));// acc_srv_port;
			param.put("token_id", info.mTokenID);
			param.put("client_id", info.userId());
			param.put("encrypt_key", info.user.encrypt_key);
			param.put("encrypt_key_id", info.user.encrypt_key_id);
			param.put("client_version", ClientCore.GetVersion());
			param.put("client_type", 3);
			param.put("data_type", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return param.toString();
	}

	@Override
	public void OnGlobalEvent(int code, String content) {
		// May be called off the main thread; the code and content are copied into a Bundle so
		// EngineHandler handles events one by one in arrival order.
		Bundle bundle = new Bundle();
		bundle.putInt("code", code);
		bundle.putString("content", content);
		Logger.logDebug("code = "+code+" -- content = "+content);
		Message message = handler.obtainMessage(MSG_HANDLE_EVENT);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	public interface OnScanListener{
		/**
		 * 扫描结果回调。
		 * @param list 设备列表
		 * @param content 扫描结果JSON
		 */
		public void onScanResult(List<AddDevInfo> list, String content);
	}

	public interface OnEzLinkListener{
		/**
		 *
		 * @param nCode 0-成功，根据list绘制界面；-2-监听设备失败；-5-监听停止
		 * @param list 监听到的设备列表
		 */
		public void onCallback(int nCode, List<AddDevInfo> list);
	}
}
