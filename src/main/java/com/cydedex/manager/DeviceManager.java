/*
 * Keeps a memory map of devices keyed by physical_id in front of a DAO-backed store, which is
 * reached through DaoCache.execute with numeric operation codes. It also wraps DeviceApi server
 * calls for managing devices and groups. In most server-changing methods the API callback first
 * copies a successful change into the item and the local store, then calls the caller's callback,
 * then tells registered DeviceChangeListeners with a change code. Lookups read the map first and
 * fall back to asynchronous store queries. Paged server lists are gathered by loader classes that
 * re-request 300 at a time, and UpgradeInfoLoader merges upgrade answers into stored devices on a
 * worker thread, posting back through a Handler.
 */
package com.cydedex.manager;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks.ModelCallback;
import com.cydedex.api.HttpCallbacks.ModelListWithIntCallback;
import com.cydedex.api.HttpCallbacks.ResultCallback;
import com.cydedex.api.VoiceMessageRequest;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DeviceUpgradeItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.TextUtil;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备操作管理类
 */
public class DeviceManager extends DaoCache<DeviceItem>{

	private static DeviceManager instance = null;

	/**
	 * Double-checked creation: the outer test skips locking once the instance exists, and the
	 * inner test under the class lock stops two first callers from each constructing one.
	 */
	public static DeviceManager getInstance(){
		if(instance == null){
			synchronized (DeviceManager.class) {
				if(instance == null){
					instance = new DeviceManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Memory cache keyed by physical_id. It is filled by fetchDevice, updateDevice, saveDevice and
	 * OwnedDeviceLoader, and getDevice and loadDevice read it first.
	 */
	private HashMap<String, DeviceItem> deviceMap = new HashMap<String, DeviceItem>();
	/**
	 * Registered change listeners; add, remove and the snapshot in notifyListeners all lock on
	 * this set.
	 */
	private Set<DeviceChangeListener> listeners = new HashSet<DeviceChangeListener>();
	private DeviceManager(){
	}
	
	@Override
	public BaseDao<DeviceItem> getDao() {
		// Uses the dao field when it is set; otherwise asks Ndao for the DeviceItem dao on
		// DatabaseHelper.getCurrent().
		if(dao != null) return dao;
		return Ndao.getBaseDao(DeviceItem.class, DatabaseHelper.getCurrent());
	}
	
	/*************************
	 * 提供的公开方法
	 ************************/
	
	/**
	 * 从Cache和Dao中获取设备信息
	 * @param physicalId
	 * @return
	 */
	public synchronized DeviceItem getDevice(String physicalId){
		// A miss returns null at once and starts an asynchronous load that fills deviceMap, so a
		// later call for the same id can return the cached item. An empty id returns null without
		// loading.
		if(TextUtils.isEmpty(physicalId)) return null;
		DeviceItem device = deviceMap.get(physicalId);
		
		if(device != null){
			return device;
		} else {
			loadDevice(physicalId, null);
		}
		return null;
	}

	/**
	 * 根据物理Id查找设备信息
	 * @param physicalId
	 * @param callback
	 * @return
	 */
	public boolean loadDevice(String physicalId, final DeviceCallback callback){
		// Always returns true; an empty id does nothing and never invokes the callback. A cache
		// hit answers synchronously on the caller's thread, while a miss answers later through
		// fetchDevice.
		if(TextUtils.isEmpty(physicalId)) return true;
		DeviceItem device = deviceMap.get(physicalId);
		if(device != null) {
			if(callback != null){
				callback.onDevice(device);
			}
		} else{
			fetchDevice(physicalId, callback);
		}
		return true;
	}

	/**
	 * Queries the store with operation 8 for one physical id. A found item is cached before the
	 * callback, and a miss still calls back with null; the success flag is not consulted.
	 */
	public void fetchDevice(String physicalId, final DeviceCallback callback){
		execute(8, physicalId, new DaoResultCallback() {
			@Override
			public void onCallback(boolean success, Object obj) {
				DeviceItem device = (DeviceItem)obj;
				if(obj != null) {
					deviceMap.put(device.physical_id, device);
				}
				if(callback != null) {
					callback.onDevice(device);
				}
			}
		});
	}
	
	/**
	 * 查询本地设备分组信息
	 * @param physicalId
	 * @param callback
	 */
	public synchronized boolean getGroupDevice(String physicalId, final GroupDeviceCallback callback){

		// Scans all stored devices for a group whose physical_id matches ignoring case, then lets
		// it collect its members from the same list via fillDevices. The callback gets null when
		// no group matches, but it is never called when the store returns null or an empty list.
		return getAllDevices(new DevicesResultCallback() {
			 @Override
			public void onResult(List<DeviceItem> devices) {
				 if(devices == null || devices.size() <= 0) return;
				 DeviceItem res = null;
				for (DeviceItem deviceItem : devices) {
					if(deviceItem.physical_id.equalsIgnoreCase(physicalId) && deviceItem.isGroup()){
						res = deviceItem;
						break;
					} 
				}
				
				if (res != null) {
					res.fillDevices(devices);
				}
				
				if(callback != null){
					callback.onGroupDevice(res);
				}
			}
		});
	}
	
	
	/**
	 * 根据多个Id 查找device列表
	 * @param physicalIds
	 * @param callback
	 */
	public void getDevicesByIds(List<String> physicalIds, DevicesResultCallback callback){
		// Copies the ids into a new list before querying; a null list returns without calling
		// back.
		if(physicalIds == null) return;
		List<String> idList = new ArrayList<String>();
		for(int i = 0; i < physicalIds.size(); ++i)
			idList.add(physicalIds.get(i));
		queryDevicesByIds(idList, callback);
	}
	
	public void getDevicesByAccess(List<AccessItem> accessDevices, DevicesResultCallback callback) {
		// Maps each access entry to its physical_id, keeping order and duplicates, then queries
		// the same way as getDevicesByIds.
		if (accessDevices == null) return;
		List<String> physicalIds = new ArrayList<String>();
		for(int i = 0; i < accessDevices.size(); ++i) {
			physicalIds.add(accessDevices.get(i).physical_id);
		}
		queryDevicesByIds(physicalIds, callback);
	}
	
	public void queryDevicesByIds(List<String> physicalIds, DevicesResultCallback callback){
		String sql;
		StringBuilder builder = new StringBuilder();
		
		// Builds a comma-joined list of SQL-quoted ids so they can sit inside IN (...); for
		// example ["a","b"] becomes 'a','b', and sqlEscapeString doubles any embedded quote.
		for(int i = 0; i < physicalIds.size(); ++i){
			if(i != (physicalIds.size() - 1))
				builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(physicalIds.get(i)))).append(",");
			else
				builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(physicalIds.get(i))));
		}
		// Any exception from getDao or the query is printed and swallowed, and the callback is
		// then never invoked.
		try{
			sql = String.format("select * FROM %s WHERE %s In (%s);", getDao().getTableName(), 
					"physical_id", builder.toString());
			queryDevices(sql, callback);
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	public boolean getAllDevices(final DevicesResultCallback callback){
		// Operation 1 loads every stored device. The callback fires only for a non-null result and
		// ignores the success flag, so a null result produces no callback. Always returns true.
		execute(1, null, new DaoResultCallback(){
			@Override
			public void onCallback(boolean success, Object result) {
				if(result != null && callback != null) {
					callback.onResult((List<DeviceItem>)result);
				}
			}
		});
		return true;
	}

	public boolean queryDevices(String sql, final DevicesResultCallback callback){
		// Operation 2 runs the given SELECT text; the result is handled the same way as in
		// getAllDevices.
		execute(2, sql, new DaoResultCallback(){
			@Override
			public void onCallback(boolean success, Object result) {
				if(result != null && callback != null){
					callback.onResult((List<DeviceItem>)result);
				}
				
			}
		});
		return true;
	}
	
	/**
	 * 设置设备选项
	 * @param device
	 * @param attr
	 * @param value
	 * @param callback
	 */
	public boolean setDeviceOption(final DeviceItem device, final String attr, final int value, final StatusCallback callback){
		// Forwards to DeviceApi.setHubBuzzer and reports the HTTP status together with the
		// requested value, whether or not the call succeeded; nothing local is changed.
		return DeviceApi.setHubBuzzer(device, attr, value, new ResultCallback() {
			
			@Override
			public void onResult(int statusCode) {
				if(callback != null){
					callback.onStatus(statusCode, value);
				}
			}
		});
	}
	
	public boolean getPushAlarms(String physicalId, int offset, final PushAlarmCallback callback){
		return DeviceApi.queryModeConfig(physicalId, offset, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				// Groups alarm items by physical_id; for example, items for A, B, A give
				// {A:[1st,3rd], B:[2nd]}. The map stays empty on a failure code or a parse error,
				// and the finally block makes the callback run in every case.
				Map<String, List<PushAlarmItem>> itemsMap = new HashMap<String, List<PushAlarmItem>>();
				try{
					if(ErrorCodes.isSuccessCode(result)){
						JSONArray array = object.getJSONArray("data");
						int size = array.length();
						for(int i = 0; i < size; ++i){
							PushAlarmItem item = PushAlarmItem.createFromJson(array.getJSONObject(i));
							if(!itemsMap.containsKey(item.physical_id)){
								itemsMap.put(item.physical_id, new ArrayList<PushAlarmItem>());
							}
							itemsMap.get(item.physical_id).add(item);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				} finally{
					if(callback != null) callback.onPushAlarms(result, itemsMap);
				}
			}
		});
	}
	
	/**
	 * 查询设备列表
	 * 
	 * @return	HTTP请求验证
	 */
	public boolean getOwnedDevices(final OwnedDevicesCallback callback){
		// Starts paging at offset 0 with 300 per page and request type 131059; the same loader
		// object gathers every page.
		return DeviceApi.fetchDeviceList(0, 300, 131059, new OwnedDeviceLoader(0, callback, 131059));
	}

	/**
	 * 设备共享
	 * 
	 * @param deviceIds
	 * @return	HTTP请求验证
	 */
	public boolean shareDevices(boolean isGroup, String deviceIds, final DeviceResultCallback callback){
		if(TextUtils.isEmpty(deviceIds)) return false;
		return DeviceApi.updateDeviceList(isGroup, deviceIds, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				// Stays null until one entry parses, so callers may see a null list even with a
				// success code.
				List<DeviceResult> resultList = null;
				try{
					if(ErrorCodes.isSuccessCode(result)){
						JSONArray array = object.getJSONArray("data");
						int size = array.length();
						for(int i = 0; i < size; ++i){
							// Each entry is parsed in its own try, so one malformed entry is
							// skipped without losing the rest.
							try{
								JSONObject cell = array.getJSONObject(i);
								String physicalId = cell.getString("physical_id");
								int deviceResult = cell.getInt("result");
								DeviceResult deviceResultObj = new DeviceResult(physicalId, deviceResult);
								// Only successful entries carry a parsed device, and only those
								// are handed to operation 5.
								if(ErrorCodes.isSuccessCode(deviceResultObj.result)){
									deviceResultObj.device = DeviceItem.createFromJson(cell);
									// 刷新本地缓存设备列表
									execute(5, deviceResultObj.device, null);
								}
								// 采集数据
								if(resultList == null) resultList = new ArrayList<DeviceResult>();
								resultList.add(deviceResultObj);
							} catch (Exception e){
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				} finally{
					// Listeners hear about each successful device only after the caller's
					// callback, with change code 268435456 and the parsed device.
					if(callback != null) callback.onResult(result, resultList, object);
					if(ErrorCodes.isSuccessCode(result) && resultList != null){
						for(DeviceResult deviceResult : resultList){
							if(ErrorCodes.isSuccessCode(deviceResult.result))
								notifyListeners(deviceResult.physicalId, 268435456, deviceResult.device);
						}
					}
				}
			}
		});
	}

	/**
	 * 添加分组
	 * @param gid 分组名称
	 * @param pass 设备id列表
	 * @param callback
	 * @return	HTTP请求验证
	 */
	public boolean createGroup(final String gid, final String pass, final ModelCallback<DeviceItem> callback){
		if(TextUtils.isEmpty(gid)) return false;
		// The gid argument is sent and kept as the group's name; the server's id for the group
		// comes back in data.gid.
		return DeviceApi.queryGroupDevices(gid, pass, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				if(ErrorCodes.isSuccessCode(result)){
					try{
						JSONObject data = object.getJSONObject("data");
						String groupId = data.getString("gid");
						// The local group item takes the server's id and type 65535. It is stored
						// with operation 5, and listeners are told before the caller's callback. A
						// JSON error is printed and no callback follows.
						DeviceItem item = new DeviceItem(groupId, 65535);
						item.gid = groupId;
						item.device_name = gid;
                        item.gname = gid;
						if(item != null) {
                            DeviceManager.this.execute(5, item, null);
                            // 触发添加操作事件
                            notifyListeners(item.physical_id, 268435456, item);
                        }
						if(callback != null) callback.onResult(result, item);
					}catch(Exception e){
						e.printStackTrace();
					}
				} else{
					if(callback != null) callback.onResult(result, null);
				}
			}
		});
	}

	/**
	 * 修改分组
	 * @param gid
	 * @param name
	 * @param password 设备id列表
	 * @param callback
	 * @return
	 */
	public boolean editGroup(final String gid, final String name, final String password, final ModelCallback<DeviceItem> callback){
		if(TextUtils.isEmpty(gid) || TextUtils.isEmpty(name)) return false;
		return DeviceApi.updateGroup(gid, name, password, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				if(ErrorCodes.isSuccessCode(result)){
					try{
						// On success a fresh type-65535 item carrying the new name goes through
						// updateDevice, and listeners get code 268435456 before the caller. A JSON
						// error still reports the result code, with a null item.
						DeviceItem item = new DeviceItem(gid, 65535);
						item.gid = gid;
						item.device_name = name;
						item.gname = name;
						if(item != null) {
							DeviceManager.this.updateDevice(item, null);
							// 触发事件
							notifyListeners(item.physical_id, 268435456, item);
						}
						if(callback != null) callback.onResult(result, item);
					}catch(Exception e){
						e.printStackTrace();
						if(callback != null) callback.onResult(result, null);
					}
				} else{
					if(callback != null) callback.onResult(result, null);
				}
			}
		});
	}
	
	/**
	 * 删除分组
	 * @param code

	 * @param callback
	 * @return
	 */
	public boolean deleteGroup(final String code, final ModelCallback<DeviceItem> callback){

		if(TextUtils.isEmpty(code)) return false;
		return DeviceApi.deleteGroupV2(code, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				if(ErrorCodes.isSuccessCode(result)){
					try {
						// On success a bare item built from the code is passed to operation 4, and
						// listeners get code 536870912 with that item before the caller's
						// callback. A failure code reports a null item.
						DeviceItem item = new DeviceItem(code, 65535);
						if(item != null) {
							// 刷新本地缓存设备列表
							DeviceManager.this.execute(4, item, null);
							// 触发事件
							notifyListeners(item.physical_id, 536870912, item);
						}
						if(callback != null) callback.onResult(result, item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else{
					if(callback != null) callback.onResult(result, null);
				}
			}
		});
	}

	/**
	 * 刷新设备
	 * 
	 * @param code
	 * @param name
	 * @param callback
	 * @return	HTTP请求验证
	 */
	public boolean refreshDevice(boolean isGroup, final String code, final String name, final ResultCallback callback){
		if(TextUtils.isEmpty(code)) return false;
		return DeviceApi.createGroup(isGroup, code, name, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				// On success the returned data object is parsed into an item, stored with
				// operation 5 and announced with code 268435456. The caller's callback runs
				// afterwards whatever the outcome, including a parse error.
				if(ErrorCodes.isSuccessCode(result)){
					try {
						DeviceItem item = DeviceItem.createFromJson(object.getJSONObject("data"));
						if(item != null) {
							// 刷新本地设备缓存列表
							DeviceManager.this.execute(5, item, null);
							// 触发事件
							notifyListeners(item.physical_id, 268435456, item);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				if(callback != null) callback.onResult(result);
				
			}
		});
	}
	
	/**
	 * 删除设备
	 * @param physicalId
	 * @param callback
	 * @return
	 */
	public boolean deleteDevice(final String physicalId, final ResultCallback callback){
		if(TextUtils.isEmpty(physicalId)) return false;
		return DeviceApi.deleteGroupById(physicalId, new ResultCallback() {
			@Override
			public void onResult(final int result) {
				if(ErrorCodes.isSuccessCode(result)){
					// Escapes the id with sqlEscapeString and removes its row with operation 7.
					// Listeners then get code 536870912 with a null item, after the caller's
					// callback.
					String sql = String.format("delete from %s where %s = %s", 
							getDao().getTableName(), "physical_id", DatabaseUtils.sqlEscapeString(physicalId));
					// 刷新本地设备缓存列表
					DeviceManager.this.execute(7, sql, null);
				}
				if(callback != null) callback.onResult(result);
				
				if(ErrorCodes.isSuccessCode(result) ) notifyListeners(physicalId, 536870912, null);
			}
		});
	}
	
	/**
	 * 删除分组
	 * @param item
	 * @param callback
	 * @return
	 */
	public boolean deleteGroup(final DeviceItem item, final ResultCallback callback){
		if(item == null) return false;
		return DeviceApi.deleteGroupByGid(item.gid, new ResultCallback() {
			@Override
			public void onResult(final int result) {
				if(ErrorCodes.isSuccessCode(result)){
					// Deletes the group row and every member row in one statement: gid g1 with
					// members a and b yields IN ('g1','a', 'b'). The comma after the gid is added
					// only when members exist, so an empty group yields IN ('g1'). members must be
					// non-null.
					StringBuilder builder = new StringBuilder(DatabaseUtils.sqlEscapeString(String.valueOf(item.gid)));
					if(item.members.size() > 0) builder.append(",");
					for(int i = 0; i < item.members.size(); ++i){
						String id = item.members.get(i);
						if(i != (item.members.size() - 1))
							builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(id))).append(", ");
						else
							builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
					}
					String sql = String.format("DELETE FROM %s WHERE %s In (%s);", getDao().getTableName(), 
							"physical_id", builder.toString());
					// 刷新本地设备缓存列表
					DeviceManager.this.execute(7, sql, null);
				}
				if(callback != null) callback.onResult(result);
				
				// Listeners are keyed by item.gid here, not by physical_id.
				if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.gid, 536870912, null);
			}
		});
	}
	
	/**
	 * 修改用户属性
	 * @param item
	 * @param callback
	 * @return
	 */
	public boolean changeDeviceRole(final DeviceItem item, final int role, final ResultCallback callback){
		// Sends item.id and the role code to updateMomentStatus. On success, roles 3 and 8 set
		// is_owner to 3 and pass the item to operation 4, and role 4 resets is_owner to 0 and
		// saves the item; other roles change nothing locally.
		return DeviceApi.updateMomentStatus(item.id, role, new ResultCallback() {
			@Override
			public void onResult(final int result) {
				if(ErrorCodes.isSuccessCode(result)){
					switch(role){
					case 3:
					case 8:
						item.is_owner = 3;
						DeviceManager.this.execute(4, item, null);
						break;
					case 4:
						item.is_owner = 0;
						DeviceManager.this.updateDevice(item, null);
						break;
					default:
						break;
					}
				}
				if(callback != null) callback.onResult(result);
				if(ErrorCodes.isSuccessCode(result)){
					// Listener codes follow the local change: 536870912 with no item for roles 3
					// and 8, 268435456 with the item for role 4, and none otherwise. All are sent
					// after the caller's callback.
					switch(role){
					case 3:
					case 8:
						notifyListeners(item.physical_id, 536870912, null);
						break;
					case 4:
						notifyListeners(item.physical_id, 268435456, item);
						break;
					default:
						break;
					}
				}
			}
		});
	}
	
	/**
	 * 修改设备名称
	 * @param name
	 * @param callback
	 * @return	HTTP请求验证
	 */
	public boolean setDeviceName(final DeviceItem item, final String name, final ResultCallback callback){
		if(item == null || TextUtils.isEmpty(name)) return false;
		// On success the name is written into the passed item and persisted before the callback.
		// Listeners get code -1, the code used throughout for attribute edits.
		return DeviceApi.setDeviceParam(item, "device_name", name, new ResultCallback() {
			@Override
			public void onResult(int result) {
				if(ErrorCodes.isSuccessCode(result)){
					item.device_name = name;
					DeviceManager.this.updateDevice(item, null);
				}
				if(callback != null) callback.onResult(result);
				if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
			}
		});
	}
	
	/**
	 * 设置设备昵称
	 * @param item
	 * @param nickName
	 * @param callback
	 * @return HTTP请求验证
	 */
	public boolean setNickName(final DeviceItem item, final String nickName, final ResultCallback callback) {
		if(item == null || TextUtils.isEmpty(nickName)) return false;
		// Same success order as setDeviceName, applied to the nick_name field.
		return DeviceApi.setDeviceParam(item, "nick_name", nickName, new ResultCallback() {
			@Override
			public void onResult(int result) {
				if(ErrorCodes.isSuccessCode(result)){
					item.nick_name= nickName;
					DeviceManager.this.updateDevice(item, null);
				}
				if(callback != null) callback.onResult(result);
				if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
			}
		});
	}
	
	/**
	 * 设置摄像头时区信息
	 * @param item
	 * @param timeZone
	 * @param callback
	 * @return
	 */
	public boolean setTimeZone(final DeviceItem item, final String timeZone, final ResultCallback callback){
		// Only physical_id is checked; a null or empty timeZone is still sent and stored.
		if(item == null || TextUtils.isEmpty(item.physical_id)) return false;
		return DeviceApi.setDeviceParam(item, "time_zone", timeZone, new ResultCallback() {
			@Override
			public void onResult(int result) {
				if(ErrorCodes.isSuccessCode(result)){
					item.time_zone = timeZone;
					DeviceManager.this.updateDevice(item, null);
				}
				if(callback != null) callback.onResult(result);
				if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
			}
		});
	}

	/**
	 * 修改设备配置参数
	 * @param item
	 * @param key
	 * @param value
	 * @param callback
	 * @return
	 */
	public boolean setDeviceSetting(final DeviceItem item, final String key, final int value, final ResultCallback callback){
		if(item == null || TextUtils.isEmpty(key)) return false;
		// Type 31 items are set through their hub: a one-element array such as
		// [{"physical_id":"x","imageflip":1}] is sent with the hub's id and type. A JSON error
		// leaves the array empty, and the empty array is still sent.
		if(item.type() == 31){
			JSONArray array = new JSONArray();
			try{
				JSONObject cell = new JSONObject();
				cell.put("physical_id", item.physical_id);
				cell.put(key, value);
				array.put(cell);
			} catch (Exception e){
				e.printStackTrace();
			}
			String uris = array.toString();
			return DeviceApi.bindDevicesToHubById(item.hub_id, item.hub_type, uris, new ResultCallback() {
				@Override
				public void onResult(int result) {
					if(ErrorCodes.isSuccessCode(result)){
						// In this branch only imageflip is copied locally, together with bit 4 of
						// capacity_setting_switch_status. updateDevice and the -1 notification
						// still run for any key.
						if(key.equals("imageflip")) {
							item.imageflip = value;
							if (0 == value ) {
								item.capacity_setting_switch_status &= ~4L;
							}
							else {
								item.capacity_setting_switch_status |= 4L;
							}
						}
						DeviceManager.this.updateDevice(item, null);
					}
					if(callback != null) callback.onResult(result);
					if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
				}
			});
		} else{
			return DeviceApi.setDeviceIntParam(item, key, value, new ResultCallback() {
				@Override
				public void onResult(int result) {
					if(ErrorCodes.isSuccessCode(result)){
						// Known keys are copied onto the item, and several also keep a bit of
						// capacity_setting_switch_status in step: light_switch 1, imageflip 4,
						// nightvision 0x10, microwave_switch 0x20. For example, status 0x15 with
						// nightvision 0 becomes 0x15 & ~0x10 = 0x05. Unknown keys are still
						// persisted and announced.
						if(key.equals("device_on")) item.device_on = value;
						else if(key.equals("device_schedule")) item.device_schedule = value;
						else if(key.equals("nightvision")) {
							item.nightvision = value;
							if (0 == value) {
								item.capacity_setting_switch_status &= ~0x10L;
							}
							else {
								item.capacity_setting_switch_status |= 0x10L;
							}
						}
						else if(key.equals("imageflip")) {
							item.imageflip = value;
							if (0 == value ) {
								item.capacity_setting_switch_status &= ~4L;
							}
							else {
								item.capacity_setting_switch_status |= 4L;
							}
						}
						else if(key.equals("chime")) item.chime = value;
						else if(key.equals("use_voice_message")) item.use_voice_message = value;
						else if(key.equals("microwave_switch")) {
							// Applied only when the item's microwave_switch is not -1; otherwise
							// neither setDetect nor the bit changes.
							if (-1 != item.microwave_switch) {
								item.setDetect(value);
								if (0 == value ) {
									item.capacity_setting_switch_status &= ~0x20L;
								}
								else {
									item.capacity_setting_switch_status |= 0x20L;
								}
							}

						}
						else if(key.equals("light_schedule")) item.light_schedule = value;
						else if(key.equals("buzzer_last")) item.buzzer_last = value;
						else if(key.equals("light_switch")) {
							item.light_switch = value;
							if (0 == value ) {
								item.capacity_setting_switch_status &= ~1L;
							}
							else {
								item.capacity_setting_switch_status |= 1L;
							}
						}
						else if(key.equals("motion_trace")) item.motion_trace = value;
						DeviceManager.this.updateDevice(item, null);
					}
					if(callback != null) callback.onResult(result);
					if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
				}
			});
		}
	}

	/**
	 * 纯本地数据库的分享接口
	 * @param item
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean setShareOnLocal(final DeviceItem item, final String key, final int value) {
		if(item == null || TextUtils.isEmpty(key)) return false;

			// No server call. Only the share_on key alters the item, yet the item is persisted and
			// true is returned for any non-empty key; no listeners are told.
			if(key.equals("share_on")) item.share_on = value;
			updateDevice(item, null);
		return true;
	}
	
	/**
	 * 设置报警通知
	 * 
	 * @param item
	 * @param key
	 * @param value
	 * @param callback
	 * @return	HTTP请求验证
	 */
	public boolean setNotification(final DeviceItem item, final String key, final int value, final ResultCallback callback){
		if(item == null || TextUtils.isEmpty(key)) return false;
		
		// Type 65535 items go through setNotificationSwitch and setGroupParam instead of
		// setDeviceUserParam.
		if (item.type() == 65535) {
			return setNotificationSwitch(item, key, value, callback);
			
		} else {
			return DeviceApi.setDeviceUserParam(item, key, value, new ResultCallback() {
				@Override
				public void onResult(int result) {
					if(ErrorCodes.isSuccessCode(result)){
						// notifications and notification each set their own field. answering is
						// stored locally only for types 3 and 8, though it is sent for any type.
						if(key.equals("notifications")) item.notifications = value;
						else if(key.equals("notification")) item.notification = value;
						else if(key.equals("answering") && ((item.type() == 3) || (item.type() == 8)))
							item.answering = value;
						DeviceManager.this.updateDevice(item, null);
					}
					if(callback != null) callback.onResult(result);
					if(ErrorCodes.isSuccessCode(result) ) notifyListeners(item.physical_id, -1, item);
				}
			});
		}
	}
	
	public boolean setNotificationSwitch(final DeviceItem item, final String key, final int value, final ResultCallback callback) {
		if(item == null || TextUtils.isEmpty(key)) return false;
		return DeviceApi.setGroupParam(item, key, value, new ResultCallback() {
			@Override
			public void onResult(int result) {
				if(ErrorCodes.isSuccessCode(result)){
					// Only the notifications key is copied; other keys are sent, persisted
					// unchanged and still announced.
					if(key.equals("notifications")) item.notifications = value;
					DeviceManager.this.updateDevice(item, null);
				}
				if(callback != null) callback.onResult(result);
				if(ErrorCodes.isSuccessCode(result)) 
					notifyListeners(item.physical_id, -1, item);
			}
		});
	}
	
	/**
	 * 设置设备共享状态
	 * @param callback
	 * @return
	 */
	public boolean setShareOn(final DeviceItem item, final int value, final ResultCallback callback){
		// A value of 0 is sent as operation 6 and any other value as 7, while share_on keeps the
		// exact value passed.
		return DeviceApi.updateMomentStatus(item.id, 
				value == 0 ? 6 : 7, new ResultCallback() {
					@Override
					public void onResult(int result) {
						if(ErrorCodes.isSuccessCode(result)){
							item.share_on = value;
							DeviceManager.this.updateDevice(item, null);
						}
						if(callback != null) callback.onResult(result);
						if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
					}
				});
	}

	/**
	 * 设置设备ON状态
	 * 
	 * @param item
	 * @param callback
	 * @return	HTTP请求验证
	 */
	public boolean turnOn(final DeviceItem item, final ResultCallback callback){
		// Sends on=1 with schedule 0; success also sets device_status to 1 locally.
		return DeviceApi.setDeviceOnSchedule(item, 1, 0, new ResultCallback() {
			@Override
			public void onResult(int result) {
				if(ErrorCodes.isSuccessCode(result)){
					item.device_on = 1;
					item.device_schedule = 0;
					item.device_status = 1;
					updateDevice(item, null);
				}
				if(callback != null) callback.onResult(result);
				if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
			}
		});
	}
	
	/**
	 * 设置设备静音状态
	 * @param item
	 * @param mute
	 * @param callback
	 * @return
	 */
	public boolean setMute(final DeviceItem item, final int mute, final ResultCallback callback){
		if(item == null || TextUtils.isEmpty(item.physical_id)) return false;
		// 子设备
		if(item.type() == 31){
			JSONArray array = new JSONArray();
			try{
				JSONObject cell = new JSONObject();
				cell.put("physical_id", item.physical_id);
				cell.put("mute", mute);
				array.put(cell);
			} catch (Exception e){
				e.printStackTrace();
			}
			String uris = array.toString();
			return DeviceApi.unbindDevices(item, uris, new ResultCallback() {
				@Override
				public void onResult(int result) {
					if(ErrorCodes.isSuccessCode(result)){
						item.mute = mute;
						// For example, status 0x03 with mute 0 becomes 0x01, and mute 1 on 0x01
						// gives 0x03.
						if (0 == mute) {
							item.capacity_setting_switch_status &= ~2L;
						}
						else {
							item.capacity_setting_switch_status |= 2L;
						}
						DeviceManager.this.updateDevice(item, null);
					}
					if(callback != null) callback.onResult(result);
					if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
				}
			});
		}
		else { // 其他设备
			return DeviceApi.setMute(item, mute, new ResultCallback() {
				@Override
				public void onResult(int result) {
					if(ErrorCodes.isSuccessCode(result)){
						item.mute = mute;
						if (0 == mute) {
							item.capacity_setting_switch_status &= ~2L;
						}
						else {
							item.capacity_setting_switch_status |= 2L;
						}
						DeviceManager.this.updateDevice(item, null);
					}
					if(callback != null) callback.onResult(result);
					if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
				}
			});
		}
	}
	
	/**
	 * 门铃音效设置
	 * @param item
	 * @param chime
	 * @param callback
	 * @return
	 */
	public boolean setChime(final DeviceItem item, final int chime, final ResultCallback callback){
		if(item == null || TextUtils.isEmpty(item.physical_id)) return false;
		// Sent through VoiceMessageRequest. On success, bit 8 of capacity_setting_switch_status is
		// set exactly when chime is non-zero.
		return VoiceMessageRequest.setChime(item.physical_id, chime, new ResultCallback() {
			
			@Override
			public void onResult(int result) {
				if(ErrorCodes.isSuccessCode(result)){
					item.chime = chime;
					if (0 == chime) {
						item.capacity_setting_switch_status &= ~8L;
					}
					else {
						item.capacity_setting_switch_status |= 8L;
					}
					DeviceManager.this.updateDevice(item, null);
				}
				if(callback != null) callback.onResult(result);
				if(ErrorCodes.isSuccessCode(result)) notifyListeners(item.physical_id, -1, item);
			}
		});
	}
	
	/**
	 * 刷新设备
	 * 
	 * @param item
	 * @return
	 */
	public boolean updateDevice(final DeviceItem item, final ResultCallback callback){
		// The map is updated at once, before operation 3 persists the item. The callback receives
		// 0 only when persistence succeeds and is silent on failure. item must be non-null.
		deviceMap.put(item.physical_id, item);
		execute(3, item, new DaoResultCallback(){
			@Override
			public void onCallback(boolean success, Object result) {
				if(callback != null && success) callback.onResult(0);
			}
		});
		return true;
	}
	
	public boolean saveDevice(final DeviceItem item, final int action, final ResultCallback callback){
		// Unlike updateDevice, the map is updated only inside the persistence callback, and it is
		// updated even when persistence fails. Listeners get the caller's action code only on
		// success, after the callback.
		execute(3, item, new DaoResultCallback(){
			@Override
			public void onCallback(boolean success, Object result) {
				if(callback != null && success) callback.onResult(0);
				deviceMap.put(item.physical_id, item);
				if(success)
					notifyListeners(item.physical_id, action, item);
			}
		});
		return true;
	}
	
	/**
	 * 根据Id查找分享记录信息
	 * 
	 * @param physicalId
	 * @param callback
	 * @return	HTTP请求验证
	 */
	public boolean getSharingInfos(String physicalId, final SharingInfoCallback callback){
		if(TextUtils.isEmpty(physicalId)) return false;
		// Requests pages of 300 starting at 0; SharingInfoLoader gathers them.
		return DeviceApi.querySharingInfo(physicalId, 0, 300, new SharingInfoLoader(physicalId, callback));
	}
	
	public void checkUpgrades(final DeviceListCallback callback){
		// Builds one [{pid, ver}] array from stored devices that are owned and not groups. If
		// there are no devices, or none qualify, no request is made and the callback is never
		// called.
		getAllDevices(new DevicesResultCallback() {
			@Override
			public void onResult(List<DeviceItem> devices) {
				if(TextUtil.isListEmpty(devices)) return;
				JSONArray array = new JSONArray();
				for(DeviceItem item : devices){
					try{
						if(!item.isGroup() && item.isOwned()){
							JSONObject cell = new JSONObject();
							cell.put("pid", item.physical_id);
							cell.put("ver", item.device_version);
							array.put(cell);
						}
					} catch (JSONException e){
						e.printStackTrace();
					}
				}
				if(array.length() > 0){
					DeviceApi.upgradeDevices(array.toString(), new UpgradeInfoLoader(callback));
				}
			}
		});
	}
	
	public boolean checkDeviceUpgrade(final DeviceItem item, final boolean needDirectUpgrade, final DeviceListCallback callback) {
		try {
			// Takes one of three paths: an owned device_type 1 item also upgrades its
			// passive_device entries, a group upgrades its owned members, and anything else is
			// checked alone. true means a request path was started; false means nothing was sent
			// or an exception occurred. The asynchronous paths return true even if they later send
			// nothing.
			if(1 == item.device_type && item.isOwned()) {
				getDevicesByAccess(item.passive_device, new DevicesResultCallback() {
					public void onResult(List<DeviceItem> devices) {
						try {
							JSONArray array = new JSONArray();
							for (AccessItem accessItem : item.passive_device) {
								// Each passive entry is matched by physical_id against the devices
								// read back from the store. Entries missing from the store are
								// skipped, and the entries' ownership is not checked.
								for (int ii = 0; null != devices && ii < devices.size() ; ii++) {
									DeviceItem ditem = devices.get(ii);
									// 注意：这里是accessItem.physical_id！！！
									if (accessItem.physical_id.equals(ditem.physical_id)) {
										// 检查设备升级/固件类型是否满足一致，是否需要强制升级
										boolean enable = true;
										if (needDirectUpgrade) {
											// 新平台设备不直接升级
											if (ditem.isNewPlatformDevice()) {
												enable = false;
											}
										}
										if (enable) {
											JSONObject cell = new JSONObject();
											cell.put("pid", ditem.physical_id);
											cell.put("ver", ditem.device_version);
											array.put(cell);
										}
										break;
									}
								}
							}

							// The parent item is appended last, so one request covers it and its
							// matched entries. With needDirectUpgrade, new-platform devices are
							// left out.
							boolean enable = true;
							if (needDirectUpgrade) {
								// 新平台设备不直接升级
								if (item.isNewPlatformDevice()) {
									enable = false;
								}
							}
							if(enable) {
								// 批量一次性升级，集团设备、passive_device两套都要升级
								JSONObject cell = new JSONObject();
								cell.put("pid", item.physical_id);
								cell.put("ver", item.device_version);
								array.put(cell);
							}
							
							// An empty array sends nothing and leaves the callback uncalled.
							if(0 == array.length()) return;
							DeviceApi.upgradeDevices(array.toString(), new UpgradeInfoLoader(callback));
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				});
				return true;
			} 
			else if(item.isGroup()) {
				getDevicesByIds(item.members, new DevicesResultCallback() {
					@Override
					public void onResult(List<DeviceItem> devices) {
						JSONArray array = new JSONArray();
						// Members are loaded by item.members but matched by walking item.devices,
						// so only devices present in both are considered. Each match must be owned
						// and, with needDirectUpgrade, not new-platform.
						for (DeviceItem deviceItem : item.devices) {
							for (int ii = 0; null != devices && ii < devices.size() ; ii++) {
								DeviceItem ditem = devices.get(ii);
								if (deviceItem.physical_id.equals(ditem.physical_id)) {
									// 检查设备升级/固件类型是否满足一致，是否需要强制升级
									boolean enable = true;
									if (needDirectUpgrade) {
										// 新平台设备不直接升级
										if (ditem.isNewPlatformDevice()) {
											enable = false;
										}
									}
									if (enable) {
										// 只升级自己的设备
										if (ditem.isOwned()) {
											JSONObject cell = new JSONObject();
											try {
												cell.put("pid", ditem.physical_id);
												cell.put("ver", ditem.device_version);
                                                array.put(cell);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
									break;
								}
							}
						}
						if(0 == array.length()) return;
						DeviceApi.upgradeDevices(array.toString(), new UpgradeInfoLoader(callback));
					}
				});
				return true;
			} else {
				// A single device is sent only when it is owned and allowed; otherwise control
				// falls through to return false.
				boolean enable = true;
				if (needDirectUpgrade) {
					// 新平台设备不直接升级
					if (item.isNewPlatformDevice()) {
						enable = false;
					}
				}
				
				// 只升级自己的设备
				if(enable && item.isOwned()) {
					checkSingleUpgrade(item.physical_id, item.device_version, callback);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void checkSingleUpgrade(String physicalId, String version, DeviceListCallback callback){
		// Wraps one pid/ver pair in a one-element array, the same shape the batch paths send.
		JSONArray array = new JSONArray();
		try{
			JSONObject cell = new JSONObject();
			cell.put("pid", physicalId);
			cell.put("ver", version);
			array.put(cell);
		} catch (JSONException e){
			e.printStackTrace();
		}
		DeviceApi.upgradeDevices(array.toString(), new UpgradeInfoLoader(callback));
	}
	
	/**
	 * 开始设备升级
	 * @param item
	 * @param callback
	 */
	public void upgradeDevice(final DeviceItem item, final ResultCallback callback){
		// For type 31 the request targets the hub id, with this item's id as subId; other types
		// send their own id and a null subId. The last_version and update_url filled in by
		// UpgradeInfoLoader are passed, with a flag that is true for devices that are not
		// new-platform.
		String physicalId = item.physical_id;
		String subId = null;
		// 子设备通过所属hub升级
		if(item.type() == 31){
			physicalId = item.hub_id;
			subId = item.physical_id;
		}
		DeviceApi.requestFirmwareUpdate(physicalId, subId, item.last_version, item.update_url, !item.isNewPlatformDevice(),
				new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				if(ErrorCodes.isSuccessCode(result)){
					// update_state 1 is stored on success before the callback; a failure leaves
					// the item unchanged.
					item.update_state = 1;
					DeviceManager.this.updateDevice(item, null);
				}
				if(callback != null) callback.onResult(result);
			}
		});
	}
	
	/**
	 * 查询升级进度
	 * @param physicalId
	 * @param callback
	 */
	public void getUpgradeProgress(String physicalId, boolean isHardware, final UpgradeProgressCallback callback){
		
		DeviceApi.queryUpgradeStatus(physicalId, isHardware, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				// The defaults "", 0 and 0 are reported when the call fails or a field is absent;
				// the callback always runs.
				String physicalId = "";
				int state = 0, progress = 0;
				if(ErrorCodes.isSuccessCode(result)){
					try{
						JSONObject data = object.getJSONObject("data");
						if(data != null){
							physicalId = data.has("physical_id") ? data.getString("physical_id") : "";
							state = data.has("state") ? data.getInt("state") : 0;
							progress = data.has("progress") ? data.getInt("progress") : 0;
						}
					} catch (JSONException e){
						e.printStackTrace();
					}
					
				} 
				if(callback != null){
					callback.onProgress(result, physicalId, state, progress);
				}
			}
		});
	}
	
	/*************************
	 * event notification methods
	 **************************/
	public void addListener(DeviceChangeListener listener){
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(DeviceChangeListener listener){
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	protected void notifyListeners(String physicalId, int code, DeviceItem item){
		if(listeners.size() > 0){
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during dispatch without disturbing the loop.
			Set<DeviceChangeListener> set = new HashSet<DeviceChangeListener>();
			synchronized (listeners) {
				for(DeviceChangeListener listener : listeners)
					set.add(listener);
			}
			for(DeviceChangeListener listener : set)
				listener.onDeviceChanged(physicalId, code, item);
		}
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Migrates databases older than version 18. The table is renamed to <name>_Old and
		// recreated, then filled by copying dev_id into physical_id and dev_type into device_type,
		// keeping _id, room_id, create_time and the JSON column, and finally the old table is
		// dropped. An exception stops the remaining steps and is only printed.
		if(oldVersion < 18){
			BaseDao<DeviceItem> dao = this.getDao();
			if(dao != null)
				try{
					db.execSQL("ALTER TABLE "+dao.getTableName()+" RENAME TO "+dao.getTableName()+"_Old");
					dao.createTable(db);
					db.execSQL("INSERT INTO "+dao.getTableName()+"(_id,physical_id,room_id,device_type,create_time,"+
							   dao.getJsonDataName()+") SELECT _id,dev_id,room_id,dev_type,create_time,"+dao.getJsonDataName()+" FROM "+dao.getTableName()+"_Old");
					db.execSQL("DROP TABLE "+dao.getTableName()+"_Old");
				} catch(Exception e){
					e.printStackTrace();
				}
		}
	}
	/**
	 * 设备变化监听
	 *
	 */
	public interface DeviceChangeListener{
		/**
		 * 
		 * @param physicalId - 设备物理Id
		 * @param changeType - 变化类型
		 * @param item
		 */
		void onDeviceChanged(String physicalId, int changeType, DeviceItem item);
	}
	
	/*************************
	 * Listener definitions
	 **************************/
	
	/**
	 * 设备信息获取
	 *
	 */
	public interface DeviceCallback{
		void onDevice(DeviceItem device);
	}
	
	/**
	 * 分组设备信息获取
	 *
	 */
	public interface GroupDeviceCallback{
		void onGroupDevice(DeviceItem device);
	}
	
	public interface DevicesResultCallback{
		void onResult(List<DeviceItem> items);
	}
	
	public interface OwnedDevicesCallback{
		/**
		 * bFromServer is true after the last page arrives and false on a failure code; in the
		 * failure case items holds any pages gathered so far and may be null.
		 */
		void onOwnedDevices(int result, boolean bFromServer, List<DeviceItem> items);
		/**
		 * Called only for request type 131059, after operation 6 has tried to store the owned
		 * list.
		 */
		void onOwnedDevicesCached(boolean result, List<DeviceItem> items);
	}
	
	public interface SharingInfoCallback{
		void onSharingInfos(int result, List<SharingInfo> info);
	}
	
	public interface DeviceListCallback{
		void onDevices(int result, List<DeviceItem> items);
	}

	public interface PushAlarmCallback{
		void onPushAlarms(int result, Map<String, List<PushAlarmItem>> pushAlarms);
	}
	
	public interface StatusCallback{
		void onStatus(int result, int status);
	}
	
	public interface UpgradeProgressCallback{
		void onProgress(int result, String physicalId, int state, int progress);
	}

	public interface DeviceResultCallback {
		/**
		 * items is null when no entry parsed; data is the raw response object.
		 */
		void onResult(int result, List<DeviceResult> items, JSONObject data);
	}
	
	/**************************
	 * proxy implementations
	 ***************************/
	/**
	 * 设备拥有者信息加载
	 * 
	 *
	 */
	class OwnedDeviceLoader implements DeviceApi.DeviceListCallback{
		/**
		 * Start of the page currently awaited; it advances by 300 for each further request.
		 */
		private int offset = 0;
		int requestType;
		/**
		 * Collects kept devices across pages; it stays null if none qualify.
		 */
		List<DeviceItem> ownedDevices = null;
		
		OwnedDevicesCallback callback = null;
		
		public OwnedDeviceLoader(int offset, OwnedDevicesCallback callback, int requestType){
			this.offset = offset;
			this.callback = callback;
			this.requestType = requestType;
		}
		@Override
		public void onDeviceListResult(int result, List<DeviceItem> items, int total) {
			if(ErrorCodes.isSuccessCode(result)){
				if(!TextUtil.isListEmpty(items)){
					for(DeviceItem device : items){
						// Keeps devices whose is_owner is 0, 1, 2 or 5 and caches each in
						// deviceMap; other values are left out of both.
						switch(device.is_owner){
						case 0:
						case 1:
						case 2:
						case 5:
							if(ownedDevices == null) ownedDevices = new ArrayList<DeviceItem>();
							ownedDevices.add(device);
							if(deviceMap != null)
								deviceMap.put(device.physical_id, device);
							break;
						default:
							break;
						}
					}
				}
				// Paging stops once the current page's end covers total. With total 650, requests
				// go out at offsets 0, 300 and 600, and at 600 the test 650 <= 900 ends it.
				// Otherwise this same loader asks for the next page, so ownedDevices keeps
				// growing.
				if(total <= (offset + 300)){
					notifyResult(ownedDevices);
				} else{
					offset += 300;
					DeviceApi.fetchDeviceList(offset, 300, requestType, this);
				}
			} else if(callback != null){
				callback.onOwnedDevices(result, false, ownedDevices);
			}
		}
		private void notifyResult(final List<DeviceItem> owned){
			// Request type 131059 reports the list first, then stores it with operation 6 and
			// reports how the storing went; other types only report.
			if(requestType == 131059){
				callback.onOwnedDevices(0, true, owned);
				DeviceManager.this.execute(6, owned, new DaoResultCallback() {
					@Override
					public void onCallback(boolean success, final Object result) {
						callback.onOwnedDevicesCached(success, owned);
					}
				});
			} else{
				if(callback != null){
					callback.onOwnedDevices(0, true, owned);
				}
			}
		}
	}
	class SharingInfoLoader implements ModelListWithIntCallback<SharingInfo>{
		private int offset = 0;
		private String physicalId;
		
		public SharingInfoLoader(String physicalId, SharingInfoCallback callback) {
			this.physicalId = physicalId;
			this.callback = callback;
		}

		SharingInfoCallback callback = null;
		
		private List<SharingInfo> sharingInfos = null;
		
		@Override
		public void onResult(int result, List<SharingInfo> items, int total){
			// A failure code reports whatever earlier pages gathered, or null if none did.
			if(!ErrorCodes.isSuccessCode(result)){
				if(callback != null){
					callback.onSharingInfos(result, sharingInfos);
				}
			} else {
				int size = 0;
				if(!TextUtil.isListEmpty(items)){
					size = items.size();
					for(SharingInfo info : items){
						if(sharingInfos == null) sharingInfos = new ArrayList<SharingInfo>();
						sharingInfos.add(info);
					}
				}
				// Pages continue while the collected count falls short of total. With total 450,
				// the first page returns 300 at offset 0 (300 < 450, so the next offset is 300),
				// then 150 more (450 is not < 450), and the callback fires.
				if((size + offset) < total){
					offset += 300;
					DeviceApi.querySharingInfo(physicalId, offset, 300, this);
				} else if(callback != null){
					callback.onSharingInfos(result, sharingInfos);
				}
				
			}
		}
	}
	
	class UpgradeInfoLoader implements HttpRequestManager.ResultCallback{
		private DeviceListCallback callback = null;
		public UpgradeInfoLoader(DeviceListCallback callback) {
			this.callback = callback;
		}
		final List<DeviceItem> results = new ArrayList<DeviceItem>();
		/**
		 * Created without a Looper argument, so it handles messages on the thread that built the
		 * loader, and that thread needs a Looper. Message 100002 persists one updated item through
		 * updateDevice; 100001 delivers the collected results with the HTTP code in arg1.
		 */
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 100001){
					if(callback != null){
						callback.onDevices(msg.arg1, results);
					}
				} else if(msg.what == 100002){
					DeviceItem item = (DeviceItem)msg.obj;
					updateDevice(item, null);
				}
			};
		};
		@Override
		public void onHttpResult(final int result, final JSONObject object) {
			// On success, every stored device is read, then a worker thread copies the upgrade
			// fields onto each device named as a key of data. A failure code or a null body
			// reports the still-empty results at once.
			if(ErrorCodes.isSuccessCode(result) && object != null){
				DeviceManager.this.getAllDevices(new DevicesResultCallback() {
					@Override
					public void onResult(final List<DeviceItem> items) {
						// If the store returns no devices, no message is sent and the callback
						// never runs.
						if(!TextUtil.isListEmpty(items)){
							new Thread(new Runnable() {
								@Override
								public void run() {
									try{
										JSONObject info = object.getJSONObject("data");
										if(info != null){
											JSONObject cell;
											for(DeviceItem item : items){
												if(info.has(item.physical_id)){
													try{
														cell = info.getJSONObject(item.physical_id);
														if(cell == null) continue;
														DeviceUpgradeItem upgradeItem = DeviceUpgradeItem.createFromJson(cell);
														item.last_version = upgradeItem.last_version;
														item.update_url = upgradeItem.url;
														item.force_upgrade = upgradeItem.force;
														item.silence_upgrade = upgradeItem.silence;
														item.update_description = upgradeItem.desc;
														item.update_state = upgradeItem.state;
													} catch (JSONException e){
														e.printStackTrace();
													} finally{
														// Runs in finally, so a device whose entry failed to
														// parse is still listed and saved unchanged.
														results.add(item);
														Message msg = Message.obtain();
														msg.what = 100002;
														msg.arg1 = result;
														msg.obj = item;
														handler.sendMessage(msg);
													}
												}
											}
										}
									} catch (JSONException e){
										e.printStackTrace();
									}
									// Posted after every per-device message, so the handler runs
									// all updateDevice calls before the completion callback.
									Message msg = Message.obtain();
									msg.what = 100001;
									msg.arg1 = result;
									handler.sendMessage(msg);
								}
							}).start();
						}
					}
				});
			} else if(callback != null){
				callback.onDevices(result, results);
			}
		}
	}

	/**
	 * 设备操作结果
	 *
	 */
	public static final class DeviceResult {
		/**
		 * Holds one entry of a share result; device is set only when result is a success code.
		 */
		public final String physicalId;
		public final int result;
		public DeviceItem device = null;

		public DeviceResult(String physicalId, int result) {
			this.physicalId = physicalId;
			this.result = result;
		}
	}

}
