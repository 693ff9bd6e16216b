/*
 * Builds and sends the HTTP requests behind device, hub, sharing, group, thermostat and irrigation
 * features, with one static method per server action. Each method creates an HttpRequest for a
 * HostType and a HostConfig path, adds a tokenid from AccountManager2 (or from
 * OldPlatformUserManager for old-platform devices), adds its own parameters, and passes the
 * request to HttpRequestManager with a callback. Some callbacks receive the raw JSON. Others are
 * wrapped in HttpCallbacks handlers, or in the nested observers here, which turn the JSON into
 * DeviceItem, ScheduleData, thermostat usage or count results. OnGetListObserver parses device
 * lists on an AsyncTask and expands type-30 hubs into type-31 child entries.
 * OnSchedulerChangedObserver writes thermostat schedules into the ScheduleCache singleton, which
 * callers read after their OperationCallback fires.
 */
package com.cydedex.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.ImageItem;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.ThermostatUsageData;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.data.device.PresetItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.ui.devset.thermostat.ScheduleCache;
import com.cydedex.ui.devset.thermostat.ThermoScheduleUtil;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends HttpCallbacks so its nested callback and handler types (ResultCallback,
 * SimpleResultHandler, ModelListResultHandler and the rest) can be named without qualification.
 * The class itself holds no instance state; everything is static apart from the nested observers.
 */
public class DeviceApi extends HttpCallbacks
{
    /**
     * Receives the parsed device list from OnGetListObserver. The list is null when the result
     * code is not a success code or when reading "addition" fails. addition is the response's
     * "addition" integer, or 0 in those cases.
     */
    public interface DeviceListCallback
    {
        void onDeviceListResult(int result_code, List<DeviceItem> device_item_list, int addition);
    }

    /**
     * Gets schedules split by is_limit. Either list can be null, because OnGetScheduleListObserver
     * creates a list only when its first matching item appears.
     */
    public interface ScheduleListCallback
    {
        void onScheduleResult(int result_code, List<ScheduleData> schedule_list, List<ScheduleData> exception_list);
    }

    /**
     * The list passed here is never null. queryThermostatUsage starts with an empty list and only
     * appends to it, so a failure gives an empty list rather than null.
     */
    public interface ThermostatUsageCallback
    {
        void onThermostatUsage(int result_code, List<ThermostatUsageData> thermostat_usage_list);
    }

    /**
     * Carries only the result code. Data produced by the request, such as thermostat schedules, is
     * read from ScheduleCache after this fires.
     */
    public interface OperationCallback
    {
        void onOperationResult(int result_code);
    }

    /**
     * Requests one page of the account's devices from the new platform. It also fires a parallel
     * old-platform request with the same paging. The returned boolean reflects only the
     * new-platform send. It is false with no request at all when the session is invalid.
     */
    public static boolean fetchDeviceList(int offset, int count, int device_type,
                                          final DeviceApi.DeviceListCallback listener)
    {
        if (AccountManager2.isSessionValid())
        {
            final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, HostConfig.devListPath);
            request.addParam("tokenid", AccountManager2.getTokenId());
            request.addParam("start", offset);
            request.addParam("count", count);
            request.addParam("dev_type", device_type);
            // app_version 始终传 5.0
            request.addParam("app_version", "5.0");
            // The new-platform request is queued before the old-platform call, so the old-platform
            // call cannot change this return value.
            boolean sendRequest = HttpRequestManager.sendRequest(request, new OnGetListObserver(device_type, listener));
            // 获取旧平台设备
            fetchOldDeviceList(offset, count, device_type, null);
            return sendRequest;
        }
        return false;
    }

    /**
     * Same page query as fetchDeviceList, sent to HOST_TYPE_OLD_APP with the old-platform token.
     * It returns false without sending when OldPlatformUserManager has no valid token.
     */
    public static boolean fetchOldDeviceList(int offset, int count, int device_type,
                                             final DeviceApi.DeviceListCallback listener)
    {
        if (OldPlatformUserManager.isTokenValid())
        {
            final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_OLD_APP, HostConfig.devListPath);
            request.addParam("tokenid", OldPlatformUserManager.getTokenId());
            request.addParam("start", offset);
            request.addParam("count", count);
            request.addParam("dev_type", device_type);
            // app_version 始终传 5.0
            request.addParam("app_version", "5.0");
            // The same OnGetListObserver parsing is applied, so old-platform type-30 hubs are also
            // expanded into child entries.
            boolean sendRequest = HttpRequestManager
                    .sendRequest(request, new OnGetListObserver(device_type, listener));
            return sendRequest;
        }
        return false;
    }

    /**
     * 设置模组参数
     * 
     * @param physical_id
     * @param devType
     * @param modetype
     * @param objName
     * @param objValue
     * @param callback
     * @return
     */
    public static boolean setModeValue(String physical_id, int devType,
                                       int modetype, String objName, int objValue, final ResultCallback callback)
    {
        // When the session check fails, the method returns false and callback is never invoked.
        if (AccountManager2.isSessionValid())
        {
            final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR,
                    HostConfig.deviceModeSetPath);
            request.addParam("tokenid", AccountManager2.getTokenId());
            request.addParam("physical_id", physical_id);

            request.addParam("mode_type", modetype);
            request.addParam("dev_type", devType);
            // objName is used directly as the parameter key, so the caller chooses which setting
            // is written. For example, objName "x" with objValue 3 adds x=3.
            request.addParam(objName, objValue);
            return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback()
            {
                @Override
                public void onHttpResult(int result_code, JSONObject result)
                {
                    // Only the result code is forwarded; the response body is dropped.
                    if (callback != null)
                    {
                        callback.onResult(result_code);
                    }
                }
            });
        }
        return false;
    }

    /**
     * 获取模组的参数信息
     * 
     * @param physical_id
     * @param modetype
     * @param listener
     * @return
     */
    public static boolean queryModeConfig(String physical_id, int modetype,
                                          HttpRequestManager.ResultCallback listener)
    {
        // Same guard as setModeValue: with no valid session nothing is sent and false is returned.
        if (AccountManager2.isSessionValid())
        {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR,
                    HostConfig.deviceModeGetPath);
            request.addParam("tokenid", AccountManager2.getTokenId());

            // An empty or null physical_id leaves the parameter out instead of sending an empty
            // value.
            if (!TextUtils.isEmpty(physical_id))
            {
                request.addParam("physical_id", physical_id);
            }

            // -1 is the sentinel for "no mode_type". Any other value, including 0, is sent.
            if (-1 != modetype)
            {
                request.addParam("mode_type", modetype);
            }
            return HttpRequestManager.sendRequest(request, listener);
        }

        return false;
    }

    /**
     * 获取模组的推送告警信息
     * 
     * @param physical_id
     * @param modetype
     * @param listener
     * @return
     */
    public static boolean queryPushAlarms(String physical_id, int modetype,
            HttpCallbacks.ParcelableListCallback<PushAlarmItem> listener)
    {
        if (AccountManager2.isSessionValid())
        {
            // Same path and optional parameters as queryModeConfig, but the response is parsed
            // into PushAlarmItem objects by ParcelableListResultHandler instead of being returned
            // as raw JSON.
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR,
                    HostConfig.deviceModeGetPath);
            request.addParam("tokenid", AccountManager2.getTokenId());

            if (!TextUtils.isEmpty(physical_id))
            {
                request.addParam("physical_id", physical_id);
            }

            if (-1 != modetype)
            {
                request.addParam("mode_type", modetype);
            }

            return HttpRequestManager.sendRequest(request, new HttpCallbacks.ParcelableListResultHandler(
                    PushAlarmItem.class, listener));
        }

        return false;
    }

    /**
     * Sends only tokenid and mode_type, with no device id, and reports just the result code.
     */
    public static boolean queryModeStatus(int modetype, final ResultCallback callback)
    {
        if (AccountManager2.isSessionValid())
        {
            HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR,
                    HostConfig.deviceModeResetPath);
            request.addParam("tokenid", AccountManager2.getTokenId());
            request.addParam("mode_type", modetype);

            return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback()
            {
                @Override
                public void onHttpResult(int result_code, JSONObject result)
                {
                    if (callback != null)
                    {
                        callback.onResult(result_code);
                    }
                }
            });
        }

        return false;
    }

	/**
	 * 设备控制
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param op_type
	 * @param callback
	 * @return
	 */
	public static boolean controlDevice(String physical_id, int dev_type, int op_type, HttpRequestManager.ResultCallback callback) {
		// There is no session check. The request is sent with whatever
		// AccountManager2.getTokenId() returns at that moment, and the raw JSON goes to callback.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devResetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("op_type", op_type);
		request.addParam("dev_type", dev_type);
		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 设置hub 的 buzzer(警笛)模式
	 * 
	 * @param hubitem
	 * @param physical_id
	 * @param modeBuzzer
	 * @param callback
	 * @return
	 */
	public static boolean setHubBuzzer(final DeviceItem hubitem, String physical_id, int modeBuzzer,
			final HttpCallbacks.ResultCallback callback) {
		// physical_id names the target device, while hub_id and dev_type come from hubitem.
		// hubitem must not be null, because its fields are read before sending.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.deviceModeBuzzerPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("hub_id", hubitem.physical_id);
		request.addParam("dev_type", hubitem.type());
		request.addParam("mode_buzzer", modeBuzzer);

		// Unlike the SimpleResultHandler methods, this wraps callback in an inline adapter that
		// skips a null callback and passes only the code.
		return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result_code, JSONObject result) {
				if (callback != null) {
					callback.onResult(result_code);
				}
			}
		});
	}

	/**
	 * The only method here that uses HttpRequestManager.executeRequest rather than sendRequest.
	 * The devlist string is also written to the info log before sending.
	 */
	public static boolean queryImageList(String devlist, final ModelListCallback<ImageItem> callback) {
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, HostConfig.imgRefreshPath);
			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("list", devlist);
			Logger.info("devlist"+devlist);
			// ModelListResultHandler parses the response into ImageItem objects for callback.
			return HttpRequestManager.executeRequest(request, new ModelListResultHandler<ImageItem>(ImageItem.class, callback));
		}

		return false;
	}

	/**
	 * 查询分享列表
	 * 
	 * @param physical_id device的physical_id，为空时不传
	 * @param offset 获取起始
	 * @param count 获取个数
	 * @return true-成功，失败反之
	 */
	public static boolean querySharingInfo(String physical_id, int offset, int count,
			final ModelListWithIntCallback<SharingInfo> callback) {
		// Needs a valid session. physical_id is optional, while start and count are always sent as
		// given.
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.shareListPath, true);
			request.addParam("tokenid", AccountManager2.getTokenId());
			if (!TextUtils.isEmpty(physical_id)) {
				request.addParam("physical_id", physical_id);
			}
			request.addParam("start", offset);
			request.addParam("count", count);
			return HttpRequestManager.sendRequest(request, new ModelListResultHandler<SharingInfo>(SharingInfo.class,
					callback));
		}

		return false;
	}

	/**
	 * 根据id查询设备列表
	 * 
	 * @param physical_ids
	 * @param callback
	 * @return
	 */
	public static boolean queryDevicesByIds(final String physical_ids, final HttpRequestManager.ResultCallback callback) {
		// Reuses devListPath from fetchDeviceList but returns the raw JSON. No OnGetListObserver
		// parsing runs, so there is no group-name merge, NVR marking or passive-device expansion.
		boolean ret = false;
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, HostConfig.devListPath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("start", 0);
			// The page is fixed at start 0 with count 300, so at most one page of up to 300
			// entries is asked for, whatever the length of physical_ids.
			request.addParam("count", 300);
			request.addParam("physical_ids", physical_ids);
			// app_version 始终传 5.0
			request.addParam("app_version", "5.0");
			ret = HttpRequestManager.sendRequest(request, callback);
		}
		return ret;
	}

	/**
	 * 查询设备记录
	 * 
	 * @param physical_id
	 * @param type
	 * @param offset
	 * @param count
	 * @param flag
	 * @param channelId
	 * @param startTime
	 * @param endTime
	 */
	public static boolean queryEventRecords(String physical_id, int type, int offset, int count, int flag,
			int channelId, int startTime, int endTime, final HttpRequestManager.ResultCallback callback) {
		// Every filter is sent as given, including zero values, because none of them has an
		// omission check.
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR,
					HostConfig.temperatureHumidityListPath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("physical_id", physical_id);
			request.addParam("start", offset);
			request.addParam("count", count);
			request.addParam("type", type);
			request.addParam("channel_id", channelId);
			request.addParam("flag", flag);
			request.addParam("start_time", startTime);
			request.addParam("end_time", endTime);

			return HttpRequestManager.sendRequest(request, callback);

		} else {
			return false;
		}
	}

	/**
	 * 检测最新版本
	 * 
	 * @param devs
	 * @param listener
	 * @return
	 */
	public static boolean upgradeDevices(String devs, HttpRequestManager.ResultCallback listener) {
		// pass is always 1, and devs is passed through unchanged.
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_UPGRADE, HostConfig.devsCheckPath, true);

			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("pass", 1);
			request.addParam("devs", devs);
			return HttpRequestManager.sendRequest(request, listener);
		}
		return false;
	}

	/**
	 * 升级设备
	 * 
	 * @param physical_id
	 * @param passive_id
	 * @param version_latest
	 * @param update_url
	 * @param isStaDev
	 * @param listener
	 * @return
	 */
	public static boolean requestFirmwareUpdate(String physical_id, String passive_id, final String version_latest,
			final String update_url, boolean isStaDev, final HttpRequestManager.ResultCallback listener) {
		// The new-platform session is checked even when isStaDev routes the request to the
		// old-platform host.
		if (AccountManager2.isSessionValid()) {
			HttpRequest request = new HttpRequest(isStaDev ? HostType.HOST_TYPE_OLD_APP : HostType.HOST_TYPE_DEVICE_MGR,
					HostConfig.devUpdatePath);

			// For old-platform devices the token comes from the old login. If getLoginInfo()
			// returns null, the request is sent with no tokenid at all.
			if (isStaDev) {
				LoginInfo loginInfo = OldPlatformUserManager.getLoginInfo();
				if (loginInfo != null) {
					request.addParam("tokenid", loginInfo.mTokenID);
				}
			} else {
				request.addParam("tokenid", AccountManager2.getTokenId());
			}

			request.addParam("physical_id", physical_id);
			// passive_id is optional. version_latest and update_url are always added, even when
			// null or empty.
			if (!TextUtils.isEmpty(passive_id)) {
				request.addParam("passive_id", passive_id);
			}
			request.addParam("version_latest", version_latest);
			request.addParam("update_url", update_url);
			return HttpRequestManager.sendRequest(request, listener);
		}

		return false;
	}

	/**
	 * 查询在线升级状态
	 */
	public static boolean queryUpgradeStatus(String physical_id, boolean isCamDevType, HttpRequestManager.ResultCallback listener) {
		// Only tokenid and physical_id are sent, and the raw JSON goes to listener.
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_UPGRADE, HostConfig.getStPath,
					true);
			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("physical_id", physical_id);
			return HttpRequestManager.sendRequest(request, listener);
		}

		return false;
	}

	/**
	 * 更新用户的设备列表
	 * 
	 * @return
	 */
	public static boolean updateDeviceList(boolean isNewPlatformDev, String devlist, HttpRequestManager.ResultCallback callback) {
		// isNewPlatformDev picks both the host (HOST_TYPE_ZINK or HOST_TYPE_OLD_APP) and the
		// matching token source. Neither platform's session is checked here.
		final HttpRequest request = new HttpRequest(isNewPlatformDev ? HostType.HOST_TYPE_ZINK
				: HostType.HOST_TYPE_OLD_APP, HostConfig.devsAddPath);

		request.addParam("tokenid", isNewPlatformDev ? AccountManager2.getTokenId() : OldPlatformUserManager
				.getTokenId());
		request.addParam("list", devlist);

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 创建组
	 * 
	 * @param groupName
	 * @param deviceDids
	 * @param callback
	 * @return
	 */
	public static boolean createGroup(boolean isNewPlatformDev, String groupName, String deviceDids,
			HttpRequestManager.ResultCallback callback) {
		// Uses the same platform switch as updateDeviceList. list carries the member devices, and
		// there is no session check.
		final HttpRequest request = new HttpRequest(isNewPlatformDev ? HostType.HOST_TYPE_ZINK
				: HostType.HOST_TYPE_OLD_APP, HostConfig.groupAddPath);

		request.addParam("tokenid", isNewPlatformDev ? AccountManager2.getTokenId() : OldPlatformUserManager
				.getTokenId());
		request.addParam("group_name", groupName);
		request.addParam("list", deviceDids);

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 修改hub的hub_flag属性
	 * 
	 * @param physical_id
	 * @param flag
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean setHubFlag(boolean isNewPlatformDev, String physical_id, int flag, String list,
			ResultCallback callback) {
		// Platform switch as above. The physical_id argument is sent under the key hub_id.
		final HttpRequest request = new HttpRequest(isNewPlatformDev ? HostType.HOST_TYPE_ZINK
				: HostType.HOST_TYPE_OLD_APP, HostConfig.hubFlagPath);

		request.addParam("tokenid", isNewPlatformDev ? AccountManager2.getTokenId() : OldPlatformUserManager
				.getTokenId());
		request.addParam("hub_id", physical_id);
		request.addParam("flag", flag);
		request.addParam("list", list);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 查询正在添加的设备
	 * 
	 * @param isNewPlatformDev
	 * @param callback
	 * @return
	 */
	public static boolean queryAddingDevices(final boolean isNewPlatformDev,
			final ModelListWithIntCallback<AddingDeviceItem> callback) {
		// && binds tighter than ||, so this reads as (new and session valid) or (old and old token
		// valid). A device is checked only against its own platform's login.
		if ((isNewPlatformDev && AccountManager2.isSessionValid())
				|| !isNewPlatformDev && OldPlatformUserManager.isTokenValid()) {
			final HttpRequest request = new HttpRequest(isNewPlatformDev ? HostType.HOST_TYPE_ZINK
					: HostType.HOST_TYPE_OLD_APP, HostConfig.getAddingDevsPath);
			request.addParam("tokenid", isNewPlatformDev ? AccountManager2.getTokenId() : OldPlatformUserManager
					.getTokenId());

			return HttpRequestManager.sendRequest(request, new ModelListResultHandler<AddingDeviceItem>(
					AddingDeviceItem.class, callback));
		}

		return false;
	}

	/**
	 * 查询设备数量信息
	 */
	public static boolean queryDeviceCountInfo(final boolean isNewPlatformDev, int deviceCount, String physicalId,
			final ModelListWithStringCallback<JsonItem> callback) {
		// Same platform guard as queryAddingDevices. Results are parsed as generic JsonItem
		// entries, and the callback also carries a string value.
		if ((isNewPlatformDev && AccountManager2.isSessionValid())
				|| !isNewPlatformDev && OldPlatformUserManager.isTokenValid()) {
			final HttpRequest request = new HttpRequest(isNewPlatformDev ? HostType.HOST_TYPE_ZINK
					: HostType.HOST_TYPE_OLD_APP, HostConfig.deviceApModePath);
			request.addParam("tokenid", isNewPlatformDev ? AccountManager2.getTokenId() : OldPlatformUserManager
					.getTokenId());

			request.addParam("physical_id", physicalId);
			request.addParam("device_count", deviceCount);
			return HttpRequestManager.sendRequest(request, new ModelListResultHandler<JsonItem>(JsonItem.class,
					callback));
		}
		return false;
	}

	/**
	 * 查询该设备下的接入记录
	 * 
	 * @param devItem
	 * @param callback
	 * @return
	 */
	public static boolean queryAccessByDevice(final DeviceItem devItem, final ModelListCallback<AccessItem> callback) {
		// Reads hub_id and dev_type from devItem itself. Compare bindDevicesToHubItem, which reads
		// the item's parent hub fields.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reListPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.physical_id);
		request.addParam("dev_type", devItem.type());

		return HttpRequestManager.sendRequest(request, new ModelListResultHandler<AccessItem>(AccessItem.class,
				callback));
	}

	/**
	 * 查询该hub下的接入记录
	 * 
	 * @param hubId
	 * @param devType
	 * @param callback
	 * @return
	 */
	public static boolean queryAccessByHub(final String hubId, final int devType,
			final ModelListCallback<AccessItem> callback) {
		// Same request as queryAccessByDevice, built from explicit ids for callers that have no
		// DeviceItem.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reListPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubId);
		request.addParam("dev_type", devType);

		return HttpRequestManager.sendRequest(request, new ModelListResultHandler<AccessItem>(AccessItem.class,
				callback));
	}

	/**
	 * 获取接入记录列表
	 */
	public static boolean queryPassiveAccess(final String hubId, final int devType, final String passiveId,
			final int passiveType, final ModelListCallback<AccessItem> callback) {

		// Same reList request with two optional filters added.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reListPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubId);
		request.addParam("dev_type", devType);
		// passive_id is omitted only when null; an empty string is still sent.
		if (passiveId != null) {
			request.addParam("passive_id", passiveId);
		}

		// -1 means no passive_type filter.
		if (passiveType != -1) {
			request.addParam("passive_type", passiveType);
		}

		return HttpRequestManager.sendRequest(request, new ModelListResultHandler<AccessItem>(AccessItem.class,
				callback));
	}

	/**
	 * 查询预置点列表
	 * 
	 * @param devItem
	 * @param callback
	 * @return
	 */
	public static boolean queryPresets(DeviceItem devItem, ModelListCallback<PresetItem> callback) {
		// Presets are keyed by the device's own physical_id sent as hub_id, and the response is
		// parsed into PresetItem objects.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.presetGetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.physical_id);
		request.addParam("dev_type", devItem.type());

		return HttpRequestManager.sendRequest(request, new ModelListResultHandler<PresetItem>(PresetItem.class,
				callback));
	}

	/**
	 * 增加或修改某个预置点
	 * 
	 * @param devItem
	 * @param presetName
	 * @param presetOn
	 * @param callback
	 * @return
	 */
	public static boolean setPresetOn(DeviceItem devItem, String presetName, int presetOn,
			final ResultCallback callback) {
		// One call both adds and modifies a preset, identified by preset_name, with preset_on
		// carrying the value.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.presetModifyPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.physical_id);
		request.addParam("dev_type", devItem.type());
		request.addParam("preset_name", presetName);
		request.addParam("preset_on", presetOn);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean renamePreset(DeviceItem devItem, String presetName, final ResultCallback callback) {
		// Sends the same fields as setPresetOn except preset_on, to presetDelPath.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.presetDelPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.physical_id);
		request.addParam("dev_type", devItem.type());
		request.addParam("preset_name", presetName);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * Same trigger query as queryHubStatusById, with the ids taken from devItem.
	 */
	public static boolean queryHubStatus(DeviceItem devItem, HttpRequestManager.ResultCallback callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.presetGetTriggersPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.physical_id);
		request.addParam("dev_type", devItem.type());

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * The id-based twin of queryHubStatus, for callers that only have a hub id and type.
	 */
	public static boolean queryHubStatusById(String hubId, int devType, HttpRequestManager.ResultCallback callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.presetGetTriggersPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubId);
		request.addParam("dev_type", devType);

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 绑定设备 List中是所有要和该hub建立关系的设备列表
	 * 
	 * @param hubItem
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean bindDevicesToHub(final DeviceItem hubItem, String list, final ResultCallback callback) {
		// Uses the hub's own physical_id and type(), so hubItem must be the hub itself.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubItem.physical_id);
		request.addParam("dev_type", hubItem.type());
		request.addParam("list", list);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 绑定设备 List中是所有要和该hub建立关系的设备列表
	 * 
	 * @param hubId
	 * @param hubType
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean bindDevicesToHubById(String hubId, int hubType, final String list,
			final ResultCallback callback) {
		// The id-based twin of bindDevicesToHub.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubId);
		request.addParam("dev_type", hubType);
		request.addParam("list", list);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 绑定设备 List中是所有要和该hub建立关系的设备列表
	 * 
	 * @param hubItem
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean bindDevicesToHubItem(final DeviceItem hubItem, String list, final ResultCallback callback) {
		// Unlike bindDevicesToHub, this reads hubItem.hub_id and hub_type, the parent hub recorded
		// on a child item. For a type-31 child built in addPassiveDevices, those are the owning
		// hub's physical_id and type.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubItem.hub_id);
		request.addParam("dev_type", hubItem.hub_type);
		request.addParam("list", list);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 解除绑定，如果需要同时解除绑定多个设备，用“.”隔开每个设备
	 * 
	 * @param hubItem
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean unbindDevices(DeviceItem hubItem, String list, ResultCallback callback) {
		// Built exactly like bindDevicesToHubItem, on the same reSetPath with the same keys. Only
		// what the caller places in list differs.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubItem.hub_id);
		request.addParam("dev_type", hubItem.hub_type);
		request.addParam("list", list);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 查询云录有效性标记
	 * 
	 * @param item
	 * @param callback
	 * @return
	 */
	public static boolean queryCloudValidDays(DeviceItem item, final ParcelableCallback<CloudVaildDay> callback) {
		// The request is built from item.physical_id and item.channel_id, with no session check.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, HostConfig.recordDatePath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", item.physical_id);
		request.addParam("channel_id", item.channel_id);

		return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result_code, JSONObject result) {
				// Every exception ends this handler silently with no callback, including one from
				// a missing "data" array or a failed parse.
				try {
					// 没有 data 数组时抛出异常，不回调
					result.getJSONArray("data");
					callback.onResult(result_code,
							ParcelableItem.createFromJson(CloudVaildDay.class, result));
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 迁移hub下的设备到另外一个设备下
	 * 
	 * @param hubItem
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean transferDevices(DeviceItem hubItem, String list, ResultCallback callback) {
		// The source hub is hubItem's own physical_id and type(). list names the devices to move.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.ridPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubItem.physical_id);
		request.addParam("dev_type", hubItem.type());
		request.addParam("list", list);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 迁移hub下的设备到另外一个设备下
	 * 
	 * @param hubId
	 * @param devType
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean transferDevicesById(String hubId, int devType, String list, ResultCallback callback) {
		// The id-based twin of transferDevices.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.ridPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubId);
		request.addParam("dev_type", devType);
		request.addParam("list", list);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean setTriggerOn(AccessItem item, DeviceItem hubItem, int on, ResultCallback callback) {
		// The trigger source is a DeviceItem, so its type comes from type().
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.slAlarmerSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", item.physical_id);
		request.addParam("trigger_physical_id", hubItem.physical_id);
		request.addParam("trigger_device_type", hubItem.type());
		request.addParam("trigger_on", on);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean setAccessTrigger(AccessItem item, AccessItem staItem, int on, ResultCallback callback) {
		// Same as setTriggerOn, but the trigger is an AccessItem, whose type is read from its
		// device_type field.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.slAlarmerSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", item.physical_id);
		request.addParam("trigger_physical_id", staItem.physical_id);
		request.addParam("trigger_device_type", staItem.device_type);
		request.addParam("trigger_on", on);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * @param physical_id
	 * @param callback
	 * @return
	 */
	public static boolean queryDeviceStatus(String physical_id, HttpRequestManager.ResultCallback callback) {
		// Only tokenid and physical_id are sent, and the raw JSON goes to callback.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.slAlarmerGetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 删除组V1
	 */
	public static boolean deleteGroupById(String id, HttpCallbacks.ResultCallback callback) {
		// Deletes by "id" on devsDelPath. Compare deleteGroupByGid and deleteGroupV2, which send
		// "gid" to other paths.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ZINK, HostConfig.devsDelPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("id", id);

		return HttpRequestManager.sendRequest(request, new HttpCallbacks.SimpleResultHandler(callback));
	}

	/**
	 * 删除组V2
	 */
	public static boolean deleteGroupByGid(String gid, HttpCallbacks.ResultCallback callback) {
		// Deletes by "gid" on groupDelPath, with the result reduced to a code by
		// SimpleResultHandler.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ZINK, HostConfig.groupDelPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("gid", gid);

		return HttpRequestManager.sendRequest(request, new HttpCallbacks.SimpleResultHandler(callback));
	}

	/**
	 * 分享设备
	 * 
	 * @param physical_id
	 * @param to_email
	 * @param to_account_id
	 * @param to_phone
	 * @param callback
	 * @return
	 */
	public static boolean shareDevice(String physical_id, String to_email, String to_account_id, String to_phone,
			ResultCallback callback) {
		// An empty physical_id returns false before any request is built, so callback never fires.
		if (TextUtils.isEmpty(physical_id)) {
			return false;
		} else {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.sharePath);
			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("physical_id", physical_id);
			if (!TextUtils.isEmpty(to_email)) {
				request.addParam("to_email", to_email);
			}
			if (!TextUtils.isEmpty(to_account_id)) {
				// The to_account_id argument is sent under the key friend_id. Each recipient field
				// is added only when non-empty, so any combination of email, account and phone may
				// be sent.
				request.addParam("friend_id", to_account_id);
			}
			if (!TextUtils.isEmpty(to_phone)) {
				request.addParam("to_phone", to_phone);
			}
			// 用户语言信息，方便分享的邮件/短信语言本地化
			request.addParam("language", CydedexApp.getLanguageCode());

			return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
		}

	}

	/**
	 * 多个设备分享
	 * 
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean shareDevices(String list, ResultCallback callback) {
		// An empty list returns false without sending. The app's language code goes along with the
		// list, as in shareDevice.
		if (TextUtils.isEmpty(list)) {
			return false;
		} else {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.sharesPath);
			request.addParam("tokenid", AccountManager2.getTokenId());

			request.addParam("language", CydedexApp.getLanguageCode());
			request.addParam("list", list);

			return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
		}
	}

	/**
	 * Shares shareOperatePath with updateMomentPermission. This variant sends an int "type", the
	 * other a string "permission".
	 */
	public static boolean updateMomentStatus(int item_id, int opt, ResultCallback callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.shareOperatePath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("id", item_id);
		request.addParam("type", opt);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * Same path and id as updateMomentStatus, but sends the string opt under "permission".
	 */
	public static boolean updateMomentPermission(int item_id, String opt, ResultCallback callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.shareOperatePath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("id", item_id);
		request.addParam("permission", opt);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * ids is passed through as one string, and the result is reduced to a code.
	 */
	public static boolean deleteMoments(String ids, ResultCallback callback) {
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.sharesDelPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("ids", ids);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置指定的设备属性
	 * 
	 * @param device
	 * @param param
	 * @param value
	 * @param callback
	 * @return
	 */
	public static boolean setDeviceParam(final DeviceItem device, String param, String value,
			final ResultCallback callback) {
		// Generic setter: param becomes the key, so any string attribute of the device can be
		// written with one call.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", device.physical_id);
		request.addParam("dev_type", device.type());
		request.addParam(param, value);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置指定的int类型设备属性
	 * 
	 * @param device
	 * @param param
	 * @param value
	 * @param callback
	 * @return
	 */
	public static boolean setDeviceIntParam(final DeviceItem device, String param, int value,
			final ResultCallback callback) {
		// Same as setDeviceParam but with an int value, sent through the int overload of addParam.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", device.physical_id);
		request.addParam("dev_type", device.type());
		request.addParam(param, value);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置指定的设备属性，device_type 为 -1 时不传
	 * 
	 * @param physical_id
	 * @param device_type
	 * @param param
	 * @param value
	 * @param callback
	 * @return
	 */
	public static boolean setDeviceParamById(final String physical_id, final int device_type, String param,
			int value, final ResultCallback callback) {
		// Works from a bare id, for callers without a DeviceItem.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		// A device_type of -1 leaves dev_type out entirely.
		if (device_type != -1) {
			request.addParam("dev_type", device_type);
		}

		request.addParam(param, value);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean setDeviceIntParamById(final String physical_id, String param, int value,
			final ResultCallback callback) {
		// Uses devExtSetPath, the same path as updateLightSettings, with no dev_type.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devExtSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);

		request.addParam(param, value);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置灯光模式，lightJson 中存在的字段才会下发
	 */
	public static boolean setLightMode(DeviceItem device, String lightJson, final ResultCallback callback) {
		// Only the four listed keys are forwarded, each only if present in lightJson. Other keys
		// in the JSON are ignored.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", device.physical_id);
		request.addParam("dev_type", device.type());
		// light_mode and light_off_after are read as ints, light_from and light_to as strings. A
		// value that cannot be read as the expected type throws and stops the copy at that key.
		try {
			JSONObject lightInfo = new JSONObject(lightJson);

			if (lightInfo.has("light_mode")) {
				request.addParam("light_mode", lightInfo.getInt("light_mode"));
			}
			if (lightInfo.has("light_from")) {
				request.addParam("light_from", lightInfo.getString("light_from"));
			}
			if (lightInfo.has("light_to")) {
				request.addParam("light_to", lightInfo.getString("light_to"));
			}
			if (lightInfo.has("light_off_after")) {
				request.addParam("light_off_after", lightInfo.getInt("light_off_after"));
			}
		} catch (JSONException e) {
			// On malformed JSON the error is only printed. The request is still sent, with
			// whatever fields were added before the failure. If lightJson cannot be parsed at all,
			// only tokenid, physical_id and dev_type are sent.
			e.printStackTrace();
		}

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean setDeviceUserParam(DeviceItem device, String param, int value,
			final ResultCallback callback) {
		// Writes a per-user device setting on HOST_TYPE_USER_MGR, unlike the device-wide setters
		// that use HOST_TYPE_DEVICE_MGR.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, HostConfig.devUserModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", device.physical_id);
		request.addParam("dev_type", device.type());
		request.addParam(param, value);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean setGroupParam(DeviceItem group, String param, int value,
			final ResultCallback callback) {
		// A group DeviceItem stores its group id in physical_id, which is sent here as gid.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, HostConfig.groupUserModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		// No dev_type is sent for groups; the single param/value pair follows gid.
		request.addParam("gid", group.physical_id);
		request.addParam(param, value);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean setDeviceOnSchedule(DeviceItem item, int on, int onSchedule, final ResultCallback callback) {
		// device_on and device_schedule are always written together in one request.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", item.physical_id);
		request.addParam("dev_type", item.type());
		request.addParam("device_on", on);
		request.addParam("device_schedule", onSchedule);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/** 静音控制 */
	public static boolean setMute(DeviceItem item, int mute, final ResultCallback callback) {
		// Returns false without building a request when item is null, so callback does not fire.
		if (item == null) {
			return false;
		}

		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.setMutePath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", item.physical_id);
		request.addParam("mute", mute);
		request.addParam("dev_type", item.type());

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 查询 schedule 列表，user_id 为空时不传。
	 * 结果按 is_limit 拆分：is_limit 为 0 的是普通 schedule，其余为例外 schedule
	 */
	public static boolean queryScheduleList(DeviceItem item, String user_id, int flag, ScheduleListCallback callback) {
		// flag is always sent, while user_id is optional.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, HostConfig.schedulesGetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", item.physical_id);
		request.addParam("dev_type", item.type());
		if (!TextUtils.isEmpty(user_id)) {
			request.addParam("user_id", user_id);
		}
		request.addParam("flag", flag);
		// OnGetScheduleListObserver splits the response by is_limit before calling back.
		return HttpRequestManager.sendRequest(request, new OnGetScheduleListObserver(callback));
	}

	/**
	 * 设置 schedule 列表，user_id 为空时不传
	 */
	public static boolean setUserSchedule(DeviceItem item, String user_id, int flag, String dataJson,
			final ResultCallback callback) {
		// dataJson is sent as-is under "list", with no parsing or checks on the client side.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, HostConfig.schedulesSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", item.physical_id);
		request.addParam("dev_type", item.type());
		if (!TextUtils.isEmpty(user_id)) {
			request.addParam("user_id", user_id);
		}
		request.addParam("flag", flag);
		request.addParam("list", dataJson);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 获取温控器设置 (结果存到内存中)
	 */
	public static boolean queryThermostatTemps(String device_id, OperationCallback callback) {
		// The response is not handed to the caller. OnSchedulerChangedObserver stores the parsed
		// schedules in ScheduleCache and reports only the code.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.thmstatInfoPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", device_id);
		// TYPE_FLAG_1 selects this schedule query on thmstatInfoPath. queryThermostatUsage uses
		// the same path with TYPE_FLAG_2.
		request.addParam("type", TYPE_FLAG_1);
		return HttpRequestManager.sendRequest(request, new OnSchedulerChangedObserver(callback));
	}

	/**
	 * Bridges the raw thermostat response to ScheduleCache and an OperationCallback.
	 */
	static class OnSchedulerChangedObserver implements HttpRequestManager.ResultCallback {
		OperationCallback callback;

		public OnSchedulerChangedObserver(OperationCallback callback) {
			this.callback = callback;

		}

		@Override
		public void onHttpResult(int result_code, JSONObject result) {
			try {
				// The cache is written only for a success code. On any other code the previous
				// cached schedules stay in place.
				if (ErrorCodes.isSuccessCode(result_code)) {
					JSONObject data = result.getJSONObject("data");

					// Both "coolans" and "heatans" must be present in "data". If either is
					// missing, getString throws and the cache is left unchanged.
					HashMap<Integer, List<Integer>> schedules = ThermoScheduleUtil.parseSchedules(
							data.getString("coolans"), data.getString("heatans"));
					// The parsed map replaces the singleton's schedules, so later readers see this
					// device's data until the next query.
					ScheduleCache.getInstance().setSchedules(schedules);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so the callback fires even after a parse failure. A success
				// code therefore does not guarantee that the cache was updated.
				if (callback != null) {
					callback.onOperationResult(result_code);
				}
			}
		}
	}

	/**
	 * 查询温控器使用信息
	 */
	public static boolean queryThermostatUsage(final String physical_id, final ThermostatUsageCallback callback) {
		// Uses the same path as queryThermostatTemps with TYPE_FLAG_2, and parses the response
		// directly into ThermostatUsageData items.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.thmstatInfoPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("type", TYPE_FLAG_2);

		return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result_code, JSONObject result) {
				// Created before the try, so the callback always receives a non-null list, empty
				// on failure.
				List<ThermostatUsageData> thermostat_usage_list = new ArrayList<ThermostatUsageData>();
				try {
					if (ErrorCodes.isSuccessCode(result_code)) {
						JSONArray data = null;
						JSONObject object = result.getJSONObject("data");
						// The items sit under data.MultiUsage. If either level is missing, the
						// exception leaves the list empty.
						data = object.getJSONArray("MultiUsage");

						for (int index = 0; index < data.length(); index++) {
							JSONObject thermostat = data.getJSONObject(index);
							thermostat_usage_list.add(ThermostatUsageData.createFromJson(ThermostatUsageData.class,
									thermostat));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Fires on every outcome. On a failure partway through, the list holds the
					// items parsed before the error.
					if (callback != null) {
						callback.onThermostatUsage(result_code, thermostat_usage_list);
					}
				}

			}
		});
	}

	/* 温控器信息查询类型 */
	public static int TYPE_FLAG_1 = 1;
	/**
	 * Sent as "type" by queryThermostatUsage. These are public, non-final statics, so any
	 * assignment elsewhere changes the value that later requests send.
	 */
	public static int TYPE_FLAG_2 = 2;
	public static int TYPE_FLAG_4 = 4;

	/**
	 * 更新对应月份的时间控制表
	 */
	public static boolean setSpecialDay(final DeviceItem devItem, String scheduleContent, int specialDay,
			int specialMin, int specialValue, final HttpRequestManager.ResultCallback callback) {
		// All six values are passed through unchanged, and the raw JSON goes to callback.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.thmstatScheduleSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", devItem.physical_id);
		request.addParam("content", scheduleContent);
		request.addParam("specialday", specialDay);
		request.addParam("specialmin", specialMin);
		request.addParam("specialvalue", specialValue);

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 查询门锁列表
	 */
	public static boolean queryHubDevice(DeviceItem devItem, HttpRequestManager.ResultCallback callback) {
		// Reads the parent hub fields hub_id and hub_type from devItem, together with its own
		// physical_id.
		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.lockFingerListPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.hub_id);
		request.addParam("dev_type", devItem.hub_type);
		request.addParam("physical_id", devItem.physical_id);

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 操作对象
	 */
	public static boolean operateDevices(DeviceItem devItem, int opType, String list, HttpRequestManager.ResultCallback callback) {
		// Same identity fields as queryHubDevice. opType and list describe the change.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.lockFingerSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.hub_id);
		request.addParam("dev_type", devItem.hub_type);
		request.addParam("physical_id", devItem.physical_id);
		request.addParam("op_type", opType);
		request.addParam("list", list);
		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 查询对象
	 * 
	 * @param devItem
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean queryDevicesOfHub(DeviceItem devItem, String list, HttpRequestManager.ResultCallback callback) {
		// Sends to reSetPath, as the bind methods do, with the item's parent hub fields, but
		// returns raw JSON instead of a result code.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reSetPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", devItem.hub_id);
		request.addParam("dev_type", devItem.hub_type);
		request.addParam("list", list);
		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * 检查设备是否已被用户绑定
	 */
	public static boolean queryPhysicalIds(final String physical_ids, final HttpRequestManager.ResultCallback resultCallback) {
		// The whole id list goes as one string under physical_id_list.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_USER_MGR, HostConfig.checkBindPath);

		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id_list", physical_ids);

		return HttpRequestManager.sendRequest(request, resultCallback);
	}

	/**
	 * 查询分类的公开设备，type 小于 0 时查询全部分类
	 */
	public static boolean queryPublicDevices(int start, int count, int type, HttpRequestManager.ResultCallback callback) {
		// Nothing is sent without a valid session.
		if (AccountManager2.isSessionValid()) {
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DISCOVERY, HostConfig.getPubDevListPath);
			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("start", start);
			request.addParam("count", count);
			// A negative type omits the filter. 0 is a real category and is sent.
			if (type >= 0) {
				request.addParam("type", type);
			}
			return HttpRequestManager.sendRequest(request, callback);
		}
		return false;
	}

	/**
	 * 获取设备数，回调返回 data 中的 count，失败时为 0
	 * 
	 * @param type
	 * @param physical_id
	 * @param resultCallback
	 * @return
	 */
	public static boolean queryDiscovery(int type, final String physical_id, final DeviceApi.DiscoveryCallback resultCallback) {
		// DeviceCountHandler reduces the reply to a single count.
		if (AccountManager2.isSessionValid()) {
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DISCOVERY, HostConfig.pubDevOperatePath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("type", type);
			request.addParam("physical_id", physical_id);
			// The callback gets 0 for both a real zero and any failure, so the two cannot be told
			// apart.
			return HttpRequestManager.sendRequest(request, new DeviceCountHandler(resultCallback));
		}
		return false;
	}

	/**
	 * 查询新平台连接中的设备
	 */
	public static boolean queryZinkDevice(final DeviceItem device_item, final HttpRequestManager.ResultCallback listener) {
		// device_item must not be null, because its physical_id is read.
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ZINK, HostConfig.getConnectedDevPath);
			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("physical_id", device_item.physical_id);
			return HttpRequestManager.sendRequest(request, listener);
		}
		return false;
	}

	public static boolean setDevicePower(boolean isNewPlatformDev, String physical_id, int devType,
			final HttpRequestManager.ResultCallback listener) {
		// Same platform guard and host/token switch as queryAddingDevices.
		if ((isNewPlatformDev && AccountManager2.isSessionValid())
				|| !isNewPlatformDev && OldPlatformUserManager.isTokenValid()) {
			final HttpRequest request = new HttpRequest(isNewPlatformDev ? HostType.HOST_TYPE_ZINK
					: HostType.HOST_TYPE_OLD_APP, HostConfig.addingPassiveDevModePath);
			request.addParam("tokenid", isNewPlatformDev ? AccountManager2.getTokenId() : OldPlatformUserManager
					.getTokenId());
			request.addParam("physical_id", physical_id);
			request.addParam("dev_type", devType);
			return HttpRequestManager.sendRequest(request, listener);
		}
		return false;
	}

	public static boolean queryNewAccess(final boolean isNewPlatformDev, String phyId, int devType,
			final ModelListWithIntCallback<NewAccessInfo> callback) {
		// Platform guard as above. The results are parsed into NewAccessInfo items.
		if ((isNewPlatformDev && AccountManager2.isSessionValid())
				|| !isNewPlatformDev && OldPlatformUserManager.isTokenValid()) {
			final HttpRequest request = new HttpRequest(isNewPlatformDev ? HostType.HOST_TYPE_ZINK
					: HostType.HOST_TYPE_OLD_APP, HostConfig.getAddingPassiveDevsPath);
			request.addParam("tokenid", isNewPlatformDev ? AccountManager2.getTokenId() : OldPlatformUserManager
					.getTokenId());

			request.addParam("physical_id", phyId);
			request.addParam("dev_type", devType);
			return HttpRequestManager.sendRequest(request, new ModelListResultHandler<NewAccessInfo>(
					NewAccessInfo.class, callback));
		}

		return false;
	}

	public static boolean updateLightSettings(String physical_id, String mix_light_ext_switch,
			String mix_white_ext_switch, String mix_breathe_ext_switch, String mix_rgb_color_ext_switch,
			int color_temple_id, int notice_device, String mix_sunrise_ext_switch, String mix_sunset_ext_switch,
			int color_id, int theme_id, final ResultCallback callback) {
		// Each optional field is skipped when null (strings) or -1 (ints), so one call can change
		// any subset of light settings.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devExtSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());

		request.addParam("physical_id", physical_id);

		if (mix_light_ext_switch != null) {
			// Several argument names differ from the keys they are sent under:
			// mix_light_ext_switch goes as light_switch, mix_rgb_color_ext_switch as rgb, and
			// mix_sunrise_ext_switch and mix_sunset_ext_switch as sunrise and sunset.
			request.addParam("light_switch", mix_light_ext_switch);
		}

		if (mix_white_ext_switch != null) {
			request.addParam("white_switch", mix_white_ext_switch);
		}

		if (mix_breathe_ext_switch != null) {
			request.addParam("breathe_switch", mix_breathe_ext_switch);
		}

		if (mix_rgb_color_ext_switch != null) {
			request.addParam("rgb", mix_rgb_color_ext_switch);
		}

		// color_temple_id is sent under the key color_template_id.
		if (color_temple_id != -1) {
			request.addParam("color_template_id", color_temple_id);
		}

		if (notice_device != -1) {
			request.addParam("notice_device", notice_device);
		}

		if (mix_sunrise_ext_switch != null) {
			request.addParam("sunrise", mix_sunrise_ext_switch);
		}

		if (mix_sunset_ext_switch != null) {
			request.addParam("sunset", mix_sunset_ext_switch);
		}

		if (color_id != -1) {
			request.addParam("color_id", color_id);
		}

		if (theme_id != -1) {
			request.addParam("theme_id", theme_id);
		}
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 门铃接口
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param callback
	 * @return
	 */
	public static boolean queryDoorChime(String physical_id, int dev_type,
			final ParcelableListCallback<DoorChimeInfo> callback) {
		// Reads the device's trigger list and parses it into DoorChimeInfo items.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devTriggerGetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		return HttpRequestManager.sendRequest(request,
				new ParcelableListResultHandler<DoorChimeInfo>(DoorChimeInfo.class, callback));
	}

	/**
	 * 门铃接口
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param trigger_device_id
	 * @param trigger_device_type
	 * @param trigger_on
	 * @param callback
	 * @return
	 */
	public static boolean setTriggerDevice(String physical_id, int dev_type, String trigger_device_id,
			int trigger_device_type, int trigger_on, ResultCallback callback) {
		// All trigger fields are always sent. trigger_on carries the on/off value.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devTriggerSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);

		request.addParam("trigger_device_id", trigger_device_id);
		request.addParam("trigger_device_type", trigger_device_type);
		request.addParam("trigger_on", trigger_on);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * Receives the count from DeviceCountHandler, which is 0 when the query fails.
	 */
	public interface DiscoveryCallback
	{
		void onDiscoveryResult(int count);
	}

	/**
	 * 查询型号设备，为空的参数不传
	 * 
	 * @param deviceModel 型号
	 * @param physical_id
	 * @param callback
	 * @return
	 */
	public static boolean queryDeviceByModel(String deviceModel, String physical_id, HttpRequestManager.ResultCallback callback) {
		// There is no session check. Both filters are optional, so with both empty only tokenid is
		// sent.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ZINK, HostConfig.devAddModePath);
		request.addParam("tokenid", AccountManager2.getTokenId());

		if (!TextUtils.isEmpty(deviceModel)) {
			request.addParam("device_model", deviceModel);
		}
		if (!TextUtils.isEmpty(physical_id)) {
			request.addParam("physical_id", physical_id);
		}
		return HttpRequestManager.sendRequest(request, callback);
	}
	
	/**
	 * 创建组
	 * @param group_name
	 * @param physical_ids
	 * @param callback
	 * @return
	 */
	public static boolean queryGroupDevices(String group_name, String physical_ids, HttpRequestManager.ResultCallback callback){
		// gname is always sent, even when empty. physical_ids is left out when empty.
		final HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ZINK, HostConfig.groupAddV2Path);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("gname", group_name);
		if(!TextUtils.isEmpty(physical_ids)){
			request.addParam("physical_ids", physical_ids);
		}
		return HttpRequestManager.sendRequest(request, callback);
	}
	
	/**
	 * 修改组
	 * @param gid
	 * @param group_name
	 * @param physical_ids
	 * @param callback
	 * @return
	 */
	public static boolean updateGroup(String gid, String group_name , String physical_ids, HttpRequestManager.ResultCallback callback){
		// Here gname is the optional field, while physical_ids is always sent, even when null or
		// empty.
		final HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ZINK, HostConfig.groupModifyV2Path);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("gid", gid);
		if(!TextUtils.isEmpty(group_name)){
			request.addParam("gname", group_name);
		}
		
		request.addParam("physical_ids", physical_ids);
		return HttpRequestManager.sendRequest(request, callback);
	}
	
	/**
	 * 删除V2设备组
	 * @param gid
	 * @param callback
	 * @return
	 */
	public static boolean deleteGroupV2(String gid , HttpRequestManager.ResultCallback callback){
		// Sends only gid to groupDeleteV2Path. Compare deleteGroupByGid, which targets
		// groupDelPath.
		final HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ZINK, HostConfig.groupDeleteV2Path);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("gid", gid);
		return HttpRequestManager.sendRequest(request, callback);
	}
	
	/**
	 * 查询浇水孔信息
	 * @param hub_id
	 * @param physical_id
	 * @param callback
	 * @return
	 */
	public static boolean queryWaterHoleStatus(String hub_id, String physical_id , HttpRequestManager.ResultCallback callback){
		// Both ids are required by the request and are passed unchanged.
		final HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterHoleGetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hub_id);
		request.addParam("physical_id", physical_id);
		return HttpRequestManager.sendRequest(request, callback);
	}
	/**
	 * 设置浇水孔，默认时长以分钟传入，按秒下发
	 * @param hub_id
	 * @param physical_id
	 * @param hole_id
	 * @param defaule_minutes
	 * @param name
	 * @param callback
	 * @return
	 */
	public static boolean addIrrigationHole(String hub_id, String physical_id, int hole_id, int defaule_minutes, String name , ResultCallback callback){
		final HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterHoleSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hub_id);
		request.addParam("physical_id", physical_id);
		request.addParam("hole_id", hole_id);
		// Zero or negative minutes leave default_time out, so the existing default is not touched.
		if(defaule_minutes > 0){
			// Converted to seconds: 5 minutes becomes 300.
			request.addParam("default_time", defaule_minutes * 60);
		}
		if (!TextUtils.isEmpty(name)) {
			request.addParam("name", name);
		}
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}
	
	/**
	 * 设置某个孔的开关
	 * @param hub_id
	 * @param physical_id
	 * @param holeId
	 * @param enable
	 * @param callback
	 * @return
	 */
	public static boolean setHoleEnabled(String hub_id, String physical_id, int holeId, int enable , ResultCallback callback){
		// Same path and identity fields as addIrrigationHole, but writes only enabled.
		final HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterHoleSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hub_id);
		request.addParam("physical_id", physical_id);
		request.addParam("hole_id", holeId);
		request.addParam("enabled", enable);
		
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}
	
	/**
	 * 获取灌溉列表
	 * @param hub_id
	 * @param physical_id
	 * @param callback
	 * @return
	 */
	public static synchronized boolean queryIrrigationSchedules(String hub_id, String physical_id,
			ModelListCallback<IrrigationSchedule> callback) {

		// synchronized on the DeviceApi class covers only building and queuing the request. The
		// response arrives later through the callback, outside the lock.
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterScheduleGetPath);
			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("hub_id", hub_id);
			request.addParam("physical_id", physical_id);
			return HttpRequestManager.sendRequest(request, new ModelListResultHandler<IrrigationSchedule>(
					IrrigationSchedule.class, callback));

		}

		return false;
	}

	/**
	 * 添加灌溉计划
	 * 
	 * @return
	 */
	public static boolean addIrrigationSchedule(String hub_id, String physical_id, String scheduleName,
			String start_time, int repeat_day, String watertimes, HttpRequestManager.ResultCallback callback) {
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterScheduleSetPath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			// addIrrigationSchedule, updateIrrigationSchedule, deleteIrrigationSchedule and
			// cancelIrrigationDate all use waterScheduleSetPath and differ by flag, sending 1, 2,
			// 3 and 4 respectively.
			request.addParam("flag", 1);
			request.addParam("hub_id", hub_id);
			request.addParam("physical_id", physical_id);
			request.addParam("schedule_name", scheduleName);
			request.addParam("start_time", start_time);
			request.addParam("repeat_day", repeat_day);
			request.addParam("water_times", watertimes);
			return HttpRequestManager.sendRequest(request, callback);
		}

		return false;
	}

	/**
	 * 修改灌溉计划
	 * 
	 * @return
	 */
	public static boolean updateIrrigationSchedule(int scheduleId, String start_time, int repeat_day, String watertimes,
			String name, HttpRequestManager.ResultCallback callback) {
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterScheduleSetPath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			// An update names the schedule by schedule_id instead of hub_id and physical_id, and
			// resends every field.
			request.addParam("flag", 2);
			request.addParam("schedule_id", scheduleId);
			request.addParam("start_time", start_time);
			request.addParam("repeat_day", repeat_day);
			request.addParam("schedule_name", name);
			request.addParam("water_times", watertimes);
			return HttpRequestManager.sendRequest(request, callback);
		}

		return false;
	}

	/**
	 * 删除灌溉计划
	 * 
	 * @return
	 */
	public static boolean deleteIrrigationSchedule(int scheduleId, HttpRequestManager.ResultCallback callback) {
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterScheduleSetPath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			// A delete needs only the schedule id.
			request.addParam("flag", 3);
			request.addParam("schedule_id", scheduleId);
			return HttpRequestManager.sendRequest(request, callback);
		}

		return false;
	}

	/**
	 * Hub下添加/删除设备接口
	 * 
	 * @param hubId
	 * @param devType
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean setHubDevices(String hubId, int devType, final String list,
			final HttpRequestManager.ResultCallback callback) {
		// Same reSetPath request as bindDevicesToHubById, but session-checked and returning raw
		// JSON. ret stays false when the session is invalid.
		boolean ret = false;
		if (AccountManager2.isSessionValid()) {
			HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.reSetPath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("hub_id", hubId);
			request.addParam("list", list);
			request.addParam("dev_type", devType);

			ret = HttpRequestManager.sendRequest(request, callback);
		}
		return ret;
	}
	
	/**
	 * 取消在某一天的灌溉
	 * 
	 * @return
	 */
	public static boolean cancelIrrigationDate(int scheduleId, String date, HttpRequestManager.ResultCallback callback) {
		if (AccountManager2.isSessionValid()) {
			final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterScheduleSetPath);

			request.addParam("tokenid", AccountManager2.getTokenId());
			// canceled_date is passed as the caller's string, with no formatting applied here.
			request.addParam("flag", 4);
			request.addParam("schedule_id", scheduleId);
			request.addParam("canceled_date", date);
			return HttpRequestManager.sendRequest(request, callback);
		}

		return false;
	}

	/**
	 * Turns the discovery response into a single integer for DiscoveryCallback.
	 */
	private static class DeviceCountHandler implements HttpRequestManager.ResultCallback
	{
		DiscoveryCallback callback;

		public DeviceCountHandler(DiscoveryCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onHttpResult(int result_code, JSONObject result) {
			// Starts at 0 so that failure codes, a missing "data" or a missing "count" all report
			// 0.
			int camCount = 0;
			try {
				if (ErrorCodes.isSuccessCode(result_code)) {
					JSONObject data = result.getJSONObject("data");
					camCount = data.getInt("count");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (callback != null) {
					// In finally, so the callback fires exactly once for every response, whatever
					// the outcome.
					callback.onDiscoveryResult(camCount);
				}
			}
		}

	}

	/**
	 * Generic sender for any host and path. tokenid is added first, then each map entry in HashMap
	 * iteration order. params must not be null, because entrySet() is called on it.
	 */
	public static boolean postParams(HostType type, String uri, HashMap<String, Object> params,
			HttpRequestManager.ResultCallback callback) {
		final HttpRequest request = new HttpRequest(type, uri);
		addTokenId(request);

		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object obj = entry.getValue();

			// Null values are skipped, and so is any type other than String, Integer or Long. For
			// example, a Boolean or Double value is silently dropped.
			if (null != obj) {
				if (obj instanceof String) {
					request.addParam(key, (String) obj);
				} else if (obj instanceof Integer) {
					request.addParam(key, ((Integer) obj).intValue());
				} else if (obj instanceof Long) {
					request.addParam(key, ((Long) obj).longValue());
				}
			}
		}

		return HttpRequestManager.sendRequest(request, callback);
	}

	/**
	 * Always uses the new-platform token, so postParams is not used for old-platform requests.
	 */
	private static void addTokenId(HttpRequest request) {
		request.addParam("tokenid", AccountManager2.getTokenId());
	}

	/**
	 * 设置空调的工作模式温度
	 */
	public static boolean setThermostatMode(String physical_id, int dev_type, int thermostat_mode,
			int thermostat_temperature_cooling, int thermostat_temperature_heating,
			final HttpCallbacks.ResultCallback callback) {

		HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);

		// thermostat_mode decides which temperature keys are sent. Any value other than 0, 1 or 2
		// sends the request with only the identity fields.
		switch (thermostat_mode) {
		// auto mode
		case 0:
			// Auto mode packs both values into one string, cooling first: cooling 24 and heating
			// 20 give "24-20".
			request.addParam("auto_temp", thermostat_temperature_cooling + "-" + thermostat_temperature_heating);
			break;

		case 1:
			request.addParam("cool_temp", thermostat_temperature_cooling);
			break;

		case 2:
			request.addParam("heat_temp", thermostat_temperature_heating);
			break;

		default:
			break;
		}

		return HttpRequestManager.sendRequest(request, new HttpCallbacks.SimpleResultHandler(callback));
	}

	/**
	 * 设置工作模式
	 */
	public static boolean setWorkMode(String physical_id, int dev_type, int work_mode, final ResultCallback callback) {
		// Writes work_mode on the shared devModifyPath, like the other single-field setters below.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("work_mode", work_mode);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 空调设置地址、昵称和温度显示方式
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param locattion
	 * @param nick_name
	 * @param temp_show_type
	 * @param callback
	 * @return
	 */
	public static boolean setThermostatInfo(String physical_id, int dev_type, String locattion, String nick_name,
			int temp_show_type, final ResultCallback callback) {

		// Sends the zipcode, nick_name and display unit in one request. Compare setDeviceLocation,
		// which sends device_name instead of nick_name.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("location_zipcode", locattion);
		request.addParam("nick_name", nick_name);
		request.addParam("temp_show_type", temp_show_type);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置温差
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param mode
	 * @param callback
	 * @return
	 */
	public static boolean setTempDifferential(String physical_id, int dev_type, String mode,
			final ResultCallback callback) {
		// mode is sent as a string under temp_differential.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("temp_differential", mode);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}
	
	/**
	 * 设置摄氏或华氏度
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param temp_type
	 * @param callback
	 * @return
	 */
	public static boolean setTempShowType(String physical_id, int dev_type, int temp_type,
			final ResultCallback callback) {
		// Writes only temp_show_type. setThermostatInfo and setDeviceLocation also send it
		// alongside other fields.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("temp_show_type", temp_type);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置温控器的位置邮编、名称和温度显示单位
	 */
	public static boolean setDeviceLocation(String physical_id, int dev_type, String zipcode, String device_name,
			int temp_show_type, final ResultCallback callback) {
		// Same as setThermostatInfo except that the name goes under device_name.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("location_zipcode", zipcode);
		request.addParam("device_name", device_name);
		request.addParam("temp_show_type", temp_show_type);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置调度学习
	 */
	public static boolean setScheduleLearning(String physical_id, int dev_type, int type,
			final ResultCallback callback) {
		// The type argument is sent under schedule_learning.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("schedule_learning", type);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置背光开关
	 */
	public static boolean setBacklightSwitch(String physical_id, int dev_type, int backlight_switch,
			final ResultCallback callback) {
		// backlight_switch is an int, while setBacklightTime sends its value as a string.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("backlight_switch", backlight_switch);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置背光时间
	 */
	public static boolean setBacklightTime(String physical_id, int dev_type, String backlight_time,
			final ResultCallback callback) {
		// backlight_time is passed through as a string, with no validation.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("backlight_time", backlight_time);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置上下阀值
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param temp_bound_switch
	 * @param low_bound_temp
	 * @param high_bound_temp
	 * @param callback
	 * @return
	 */
	public static boolean setThermostatBound(String physical_id, int dev_type, int temp_bound_switch,
			String low_bound_temp, String high_bound_temp, final ResultCallback callback) {
		// The switch and both bounds are always sent together, with the bounds as strings.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("temp_bound_switch", temp_bound_switch);
		request.addParam("low_bound_temp", low_bound_temp);
		request.addParam("high_bound_temp", high_bound_temp);

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 空调添加地址
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param lcoattion
	 * @param callback
	 * @return
	 */
	public static boolean setLocationZipcode(String physical_id, int dev_type, String lcoattion,
			final HttpCallbacks.ResultCallback callback) {

		// Writes only location_zipcode. Compare setThermostatInfo, which adds name and unit.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("location_zipcode", lcoattion);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * 设置主联动设备
	 * 
	 * @param physical_id
	 * @param dev_type
	 * @param list
	 * @param callback
	 * @return
	 */
	public static boolean setPriorityDevice(String physical_id, int dev_type, String list, ResultCallback callback) {
		// The list argument is sent under priority_did.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.devModifyPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("physical_id", physical_id);
		request.addParam("dev_type", dev_type);
		request.addParam("priority_did", list);
		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	public static boolean setVentConfig(String hubId, String staId, String staPacketJson, final ResultCallback callback) {
		// Like setLightMode, copies only the known keys present in staPacketJson onto the request.
		final HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, HostConfig.ventSetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("hub_id", hubId);
		// An empty staId omits physical_id, leaving only hub_id as the target.
		if (!TextUtils.isEmpty(staId)) {
			request.addParam("physical_id", staId);
		}
		try {
			JSONObject staPacketInfo = new JSONObject(staPacketJson);

			if (staPacketInfo.has("vent_ctrl_mode")) {
				request.addParam("vent_ctrl_mode", staPacketInfo.getInt("vent_ctrl_mode"));
			}
			if (staPacketInfo.has("temp_offset_value")) {
				// Sent as a string built from a double, so 1.5 becomes "1.5" and a JSON 2 becomes
				// "2.0".
				request.addParam("temp_offset_value", "" + staPacketInfo.getDouble("temp_offset_value"));
			}
			if (staPacketInfo.has("vent_open_percent")) {
				request.addParam("vent_open_percent", staPacketInfo.getInt("vent_open_percent"));
			}
			if (staPacketInfo.has("control_mode")) {
				request.addParam("control_mode", staPacketInfo.getInt("control_mode"));
			}
			if (staPacketInfo.has("list")) {
				request.addParam("list", staPacketInfo.getString("list"));
			}
		} catch (JSONException e) {
			// A parse error is only printed. The request still goes out with the fields copied
			// before it.
			e.printStackTrace();
		}

		return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
	}

	/**
	 * Parses device-list responses off the main thread and delivers the result through
	 * DeviceListCallback. A new instance is created per request, so its fields hold one response
	 * at a time.
	 */
	static class OnGetListObserver implements HttpRequestManager.ResultCallback
	{
		/**
		 * May be null, as in fetchDeviceList's old-platform call. The response is then parsed but
		 * not delivered.
		 */
		private DeviceApi.DeviceListCallback listener = null;
		/**
		 * resultcode and addition are written outside onPostExecute and read inside it. AsyncTask
		 * makes doInBackground's writes visible to onPostExecute.
		 */
		private int resultcode = 0;
		private int addition = 0;
		/**
		 * Stored from the constructor; it has no other read or write in this class.
		 */
		private int mdeviceType;

		public OnGetListObserver(int deviceType, DeviceApi.DeviceListCallback listener) {
			mdeviceType = deviceType;
			this.listener = listener;
		}

		/**
		 * "group":[{ }, { }], "addition":{ }, "data":[{ }, { }]
		 */
		@Override
		public void onHttpResult(final int resultCode, final JSONObject resultJson) {
			// Saved before the task starts so that onPostExecute can report it, even when parsing
			// is skipped.
			resultcode = resultCode;
			// The raw AsyncTask runs the parsing in doInBackground, then calls the listener from
			// onPostExecute.
			new AsyncTask()
			{
				@Override
				protected Object doInBackground(Object[] params) {
					Logger.debug("mira", "-----OnGetListObserver-----1");

					// Stays null for a failure code, so the listener receives null rather than an
					// empty list.
					List<DeviceItem> deviceItems = null;
					try {
						if (ErrorCodes.isSuccessCode(resultCode)) {
							// Read before the list is created. If "addition" is missing, getInt
							// throws, and the list stays null with addition left at 0.
							addition = resultJson.getInt("addition");
							deviceItems = new ArrayList<DeviceItem>();
							/* 保存哪些hub是nvr，挂在其下的设备hubType修改为nvr */
							HashSet<String> nvrset = new HashSet<String>();
							// Maps each auto-group's gid to its group item, so member devices can
							// copy the group's name.
							HashMap<String, DeviceItem> automaticgroup = new HashMap<String, DeviceItem>();

							/* 解析auto group */
							if (resultJson.has("group")) {
								// Group entries are added to the returned list ahead of the
								// devices, as DeviceItems.
								JSONArray jsonArray = resultJson.getJSONArray("group");
								Logger.info("group_list = " + jsonArray.toString());
								for (int index = 0; index < jsonArray.length(); index++) {
									JSONObject groupListItem = jsonArray.getJSONObject(index);
									DeviceItem deviceItem = DeviceItem.createFromJson(groupListItem);
									if (deviceItem != null) {
										deviceItems.add(deviceItem);
										// A later group with the same gid overwrites the earlier
										// map entry, so its gname wins.
										automaticgroup.put(deviceItem.gid, deviceItem);
									}
								}
							}

							/* 解析data数组 */
							if (resultJson.has("data")) {
								// Device entries follow the groups in the list. Each type-30 entry
								// is followed directly by its expanded child entries.
								JSONArray jsonArray = resultJson.getJSONArray("data");

								for (int index = 0; index < jsonArray.length(); index++) {
									JSONObject deviceListItem = jsonArray.getJSONObject(index);
									DeviceItem deviceItem = DeviceItem.createFromJson(deviceListItem);
									if (deviceItem != null) {
										deviceItems.add(deviceItem);
										// Collects the physical ids of NVR hubs for the
										// reclassification pass below.
										if (deviceItem.isNvr()) {
											nvrset.add(deviceItem.physical_id);
										}
										// 解析集成设备
										if (deviceItem.type() == 30)
										{
											// Children are appended to deviceItems while jsonArray
											// is being walked. They are not re-read from JSON, so
											// they only enter the list here.
											addPassiveDevices(deviceItem, deviceItems);
										}
									}
								}
							}
							/* 分类 */
							for (DeviceItem item : deviceItems) {
								// This runs only after every entry is collected, so an NVR listed
								// after its devices still marks them. A device whose hub_id is an
								// NVR id gets hub_type 1.
								if (nvrset.contains(item.hub_id)) {
									item.hub_type = 1;
								}
								// Every item, including the group entries themselves, takes gname
								// from the group whose gid it carries.
								if (automaticgroup.containsKey(item.gid)) {
									item.gname = automaticgroup.get(item.gid).gname;
								}

							}
						}
					} catch (Exception e) {
						// An exception after the list was created delivers the entries parsed so
						// far. The reclassification pass may not have run on them.
						e.printStackTrace();
					}
					Logger.debug("mira", "-----OnGetListObserver-----2");

					// Returned to onPostExecute as an Object and cast back to List<DeviceItem>
					// there.
					return deviceItems;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(Object result) {
					// Runs on the thread that executed the task, so the listener is called from
					// there.
					if (listener != null) {
						listener.onDeviceListResult(resultcode, (List<DeviceItem>) result, addition);
					}
				}
			}.execute();

		}
		
		/**
		 * Turns each AccessItem in hubItem.passive_device into a standalone type-31 DeviceItem
		 * appended to deviceItems. Each child inherits connection, ownership and capability fields
		 * from the hub, then overrides them with its own values.
		 */
		private void addPassiveDevices(DeviceItem hubItem, List<DeviceItem> deviceItems)
		{
			// A null passive_device list adds nothing, because the null check is part of the loop
			// condition.
			for (int passiveDevIndex = 0; hubItem.passive_device != null && passiveDevIndex < hubItem.passive_device.size(); passiveDevIndex++)
			{
				AccessItem passiveDev = hubItem.passive_device.get(passiveDevIndex);
				// device_type is set again to 31 below, whatever type the AccessItem carried.
				DeviceItem item = DeviceItem.newInstance(passiveDev.physical_id, passiveDev.device_type);
				item.aes_key = hubItem.aes_key;
				item.device_online = hubItem.device_online;
				item.device_extend_capacity = hubItem.device_extend_capacity;
				item.device_supply_capacity = hubItem.device_supply_capacity;
				// Points the child back at its hub, so hub-based methods such as
				// bindDevicesToHubItem can read hub_id and hub_type from it.
				item.hub_id = hubItem.physical_id;
				item.hub_type = hubItem.type();
				item.image_url = hubItem.image_url;
				item.time_zone = hubItem.time_zone;
				item.device_capacity_func = hubItem.device_capacity_func;
				item.device_on = hubItem.device_on;
				item.is_owner = hubItem.is_owner;
				item.owner_id = hubItem.owner_id;
				item.from_email = hubItem.from_email;
				item.permission = hubItem.permission;
				// 以下取自子设备
				item.physical_id = passiveDev.physical_id;
				// Children are always typed 31, matching the type-30 check in onHttpResult.
				item.device_type = 31;
				item.device_name = passiveDev.device_name;
				item.device_model = passiveDev.device_model;
				item.device_backlight = passiveDev.device_backlight;
				item.device_volume = passiveDev.device_volume;
				item.mute = passiveDev.mute;
				item.imageflip = passiveDev.imageflip;
				item.no_read_num = passiveDev.no_read_num;

				// 按子设备的 device_capacity 位设置或清除继承自hub的能力位
				if ((passiveDev.device_capacity & 1) != 0)
				{
					// 0x800 is bit 11, 0x10000 is bit 16 and 0x80 is bit 7. These are the same
					// indices passed to isExtendValid and flipBit in the else branch. When the
					// child reports capacity bit 0, all three are set on top of the hub's
					// inherited values.
					item.device_extend_capacity = item.device_extend_capacity | 0x800 | 0x10000;
					item.device_supply_capacity |= 0x80 ;
				}
				else
				{
					// Each flipBit call runs only after its isExtendValid check, and these steps
					// come before the mute check below. That check therefore sees the child's own
					// bit 16.
					if (item.isExtendValid(11, false))
					{
						item.device_extend_capacity = TextUtil.flipBit(item.device_extend_capacity, 11, 64);
					}
					if (item.isExtendValid(16, false))
					{
						item.device_extend_capacity = TextUtil.flipBit(item.device_extend_capacity, 16, 64);
					}
					if (item.isExtendValid(7, true))
					{
						// device_supply_capacity is cast to int for flipBit, and the result is
						// stored back.
						item.device_supply_capacity = TextUtil.flipBit((int)item.device_supply_capacity, 7, 64);
					}
				}
				// Child capacity bit 1 (value 2) sets extend bit 20, 0x100000. That is the index
				// checked for image flip below.
				if ((passiveDev.device_capacity & 2) != 0)
				{
					item.device_extend_capacity |= 0x100000;
				}
				item.alarm_duration = passiveDev.alarm_duration;
				item.device_version = passiveDev.device_version;
				item.frame_rate = passiveDev.frame_rate;

				item.channel_id = passiveDev.channel_id;

				// 电量
				if (passiveDev.battery_percent > 75){
					// Bands: above 75 is FULL, 51 to 75 is HIGH_75, 21 to 50 is HIGH_50, 6 to 20
					// is LOW, and 5 or below is EMPTY. For example, 60 gives HIGH_75. The level is
					// written back onto the hub's AccessItem as well as onto the child.
					passiveDev.battery_level = BatteryLevel.FULL.value();
				}else if (passiveDev.battery_percent > 50){
					passiveDev.battery_level = BatteryLevel.HIGH_75.value();
				}else if (passiveDev.battery_percent > 20){
					passiveDev.battery_level = BatteryLevel.HIGH_50.value();
				}else if (passiveDev.battery_percent > 5){
					passiveDev.battery_level = BatteryLevel.LOW.value();
				}else{
					passiveDev.battery_level = BatteryLevel.EMPTY.value();
				}
				item.battery_level = passiveDev.battery_level;
				item.battery_percent = passiveDev.battery_percent;

				// 一些开关
				// 静音扩展能力
				if (item.isExtendValid(16, false))
				{
					// Mute is exposed as capacity_setting_switch bit 0x2, and its current state as
					// the same bit in capacity_setting_switch_status.
					item.capacity_setting_switch |= 0x2;
					// 状态
					if (item.isMuteon())
					{
						item.capacity_setting_switch_status |= 0x2;
					}
				}
				// 翻转扩展能力
				if (item.isExtendValid(20, false))
				{
					// Image flip uses bit 0x4. Its status bit is set only when imageflip is 3.
					item.capacity_setting_switch |= 0x4;
					// 状态
					if (item.imageflip == 3)
					{
						item.capacity_setting_switch_status |= 0x4;
					}
				}

				// These two setting items are added for every child. 0x100000000L is bit 32 and
				// needs the long literal.
				item.capacity_setting_item |= 0x08000;
				item.capacity_setting_item |= 0x100000000l;

				if (item.isExtendValid(7, true))
				{
					// Bit 23 (0x800000) follows the supply-capacity bit 7 that was set or cleared
					// above.
					item.capacity_setting_item |= 0x800000;
				}
				if (item.isExtendValid(19, true))
				{
					// Bit 33 (0x200000000L) depends on isExtendValid(19, true).
					item.capacity_setting_item |= 0x200000000l;
				}

				// The child is appended only after all fields are set, directly after the hub and
				// any earlier siblings.
				item.create_time = passiveDev.create_time;
				deviceItems.add(item);
			}
		}

	}

	/**
	 * Splits a schedule list response into normal entries (is_limit 0) and exception entries (any
	 * other is_limit) for ScheduleListCallback.
	 */
	static class OnGetScheduleListObserver implements HttpRequestManager.ResultCallback
	{
		private int resultcode = 0;
		private ScheduleListCallback callback = null;

		public OnGetScheduleListObserver(ScheduleListCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onHttpResult(int resultCode, JSONObject resultJson) {
			resultcode = resultCode;
			// Both lists stay null until their first item arrives. A response with only normal
			// entries therefore reports null exceptions, not an empty list.
			List<ScheduleData> normalSchedules = null;
			List<ScheduleData> specialSchedules = null;
			try {
				if (ErrorCodes.isSuccessCode(resultCode)) {
					JSONObject schedule_listJson = null;
					// A missing "data" array throws, and the callback then gets the code with both
					// lists null.
					JSONArray jsonArray = resultJson.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						schedule_listJson = jsonArray.getJSONObject(i);

						ScheduleData schedule_item = ScheduleData.createFromJson(schedule_listJson);
						// Any nonzero is_limit, negative included, is classed as an exception
						// entry.
						if (schedule_item.is_limit == 0) {
							if (normalSchedules == null) {
								normalSchedules = new ArrayList<ScheduleData>();
							}
							normalSchedules.add(schedule_item);
						} else {
							if (specialSchedules == null) {
								specialSchedules = new ArrayList<ScheduleData>();
							}
							specialSchedules.add(schedule_item);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so the callback always fires. After a parse error it receives
				// whatever entries were split before the failure.
				if (callback != null) {
					callback.onScheduleResult(resultcode, normalSchedules, specialSchedules);
				}
			}

		}
	}
}
