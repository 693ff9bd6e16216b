/*
 * Sends remote settings commands for one device over a NetPlayer session and reports their results
 * through OperateCallback. setCallback or setCallbackWithType stores the listener and starts the
 * session. Each send method then checks for a handle and a connected server, builds a small JSON
 * payload and calls ClientCore.RemoteOperation with an operation code from 0 to 9, or calls the
 * common set/get functions. Native answers come back through handleEvent, which maps each result
 * event to a resid from 21 to 32 with a success flag and the raw message, and leaves other events
 * to NetPlayer.
 */
package com.cydedex.engine;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** 操作网络消息引擎 */
public class DeviceAccSetEngine extends NetPlayer {
    /**
     * Null until setCallback is called; result events that arrive while it is null are dropped.
     */
    protected OperateCallback operateCallback = null;

    /**
     * resid names the operation group (21 to 32, see handleEvent), success tells OK from FAILED,
     * and msg is the native message unchanged.
     */
    public interface OperateCallback {
        public void onOperateResult(int resid, boolean success, String msg);
    }

    /** 构造设备设置引擎 */
    public DeviceAccSetEngine(String deviceId) {
        // Passes 0 as the second NetPlayer argument, where DeviceLanSetEngine passes 3.
        super(deviceId, 0);
    }

    /** 接收回调 */
    public void setCallback(OperateCallback accSetCallBack) {
        operateCallback = accSetCallBack;
        // The listener is stored before startPlay so that results from the new session can reach
        // it; null means no StreamParams, and configureStream here does nothing with them anyway.
        super.startPlay(null);
    }

    /** 设置回调，带数据流信道类型 */
    public void setCallbackWithType(OperateCallback accSetCallBack, int channelType) {
        operateCallback = accSetCallBack;
        // Works like setCallback but passes channelType on to startPlayWithType.
        super.startPlayWithType(null, channelType);
    }

    /** 重置 */
    public void sendResetCommand() {
        // Every command returns silently without a handle or a server connection, and no result
        // callback fires then.
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        // Operation 0 sends a null payload, because a reset takes no parameters.
        ClientCore.RemoteOperation(0, handle, null);
    }

    /** 操作类型 */
    public void sendOpType(int type) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The command is sent even after a JSONException, which the catch only prints; for
        // example, type 2 goes out as {"op_type":2} under operation 1.
        ClientCore.RemoteOperation(1, handle, jsonObject.toString());
    }

    /** 操作类型,通道号 */
    public void sendOpTypeChannel(int type, int channel) {
        if (handle == -1)
            return;
        if (serverEngine() == null || !serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", type);
            jsonObject.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Operation 2 carries both op_type and channel, for example type 1 on channel 3.
        ClientCore.RemoteOperation(2, handle, jsonObject.toString());
    }

    /** 预置点操作 */
    public void sendPresetCommand(String physical_id, String preset_name) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            // Here the physical id goes out under the key "passive_id", while
            // sendPhysicalOperation uses "physical_id".
            jsonObject.put("passive_id", physical_id);
            // A null preset_name leaves that key out, since JSONObject.put removes the mapping for
            // a null value.
            jsonObject.put("preset_name", preset_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ClientCore.RemoteOperation(3, handle, jsonObject.toString());
    }

    /** 修改预置点名字 */
    public void sendPresetRename(String physical_id, String old_preset_name, String new_preset_name) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("passive_id", physical_id);
            // The old name stays under "preset_name" and the new one goes under "preset_new_name".
            jsonObject.put("preset_name", old_preset_name);
            jsonObject.put("preset_new_name", new_preset_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Operation 4 identifies the preset by physical id plus its old name.
        ClientCore.RemoteOperation(4, handle, jsonObject.toString());
    }

    /** 物理操作 */
    public void sendPhysicalOperation(int op_type, String physical_id) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            // Operation 5 pairs op_type with the target's "physical_id".
            jsonObject.put("op_type", op_type);
            jsonObject.put("physical_id", physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ClientCore.RemoteOperation(5, handle, jsonObject.toString());
    }

    /** 设置画框 */
    public void sendDetectionArea(float x, float y, float width, float height, int channel, String
            passive_id) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            // put throws JSONException for NaN or infinite values; the catch then lets operation 6
            // go out with only the keys added before the failure.
            jsonObject.put("x", x);
            jsonObject.put("y", y);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            // The coordinates go out as given; nothing here checks their range or that width and
            // height are positive.
            jsonObject.put("channel", channel);
            jsonObject.put("physical_id", passive_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ClientCore.RemoteOperation(6, handle, jsonObject.toString());
    }

    /** 发送拼成的json字符串 */
    public void sendRawCommand(String content) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        // The raw content goes out as operation 6, the same code that sendDetectionArea uses, and
        // its JSON is not checked here.
        ClientCore.RemoteOperation(6, handle, content);

    }

    /** 获取画区 */
    public void getDetectionArea(int channel, String passive_id) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channel);
            // Operation 7 requests the area for one channel and physical id; the payload is logged
            // at info level first.
            jsonObject.put("physical_id", passive_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.info("GetDetectionArea= string=" + jsonObject.toString());
        ClientCore.RemoteOperation(7, handle, jsonObject.toString());
    }

    /** 浇花设备设置 */
    public void sendWateringOperation(int opType, String passive_id, int hole, int time) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", opType);
            // hole and time are sent as plain integers with no range check.
            jsonObject.put("physical_id", passive_id);
            jsonObject.put("hole_id", hole);
            jsonObject.put("time", time);
            // Unlike the other builders, the send sits inside the try, so operation 8 is skipped
            // if building the payload throws.
            ClientCore.RemoteOperation(8, handle, jsonObject.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /** 门锁开关: 1 上锁, 0 开锁 */
    public void setLockState(int state, String passive_id) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            // state goes out unchecked as lock_switch.
            jsonObject.put("lock_switch", state);
            jsonObject.put("physical_id", passive_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Operation 9 answers with Z_OPRATE_DOORLOCKS_OK/FAILED, resid 30.
        ClientCore.RemoteOperation(9, handle, jsonObject.toString());
    }

    /** 设置通用设备 */
    public void setCommonDevice(String operateJson) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        // operateJson is forwarded as given, without any parsing here.
        ClientCore.CommonSetDevice(handle, operateJson);
    }

    /** 获取通用设备 */
    public void getCommonDevice(String operateJson) {
        if (handle == -1)
            return;
        if (!serverEngine().isConnected())
            return;
        // Uses the same forwarding as setCommonDevice, but through CommonGetDevice.
        ClientCore.CommonGetDevice(handle, operateJson);
    }

    /** 处理播放事件回调 */
    @Override
    protected void handleEvent(ZEventCode event, String msg) {
        // Each OK/FAILED pair shares one resid and differs only in the success flag. msg is passed
        // on untouched, unlike the preset results in DeviceLanSetEngine, which pass only "desc".
        switch (event) {
            case Z_SD_QUERY_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(21, true, msg);
                break;
            case Z_SD_QUERY_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(21, false, msg);
                break;
            case Z_SD_OPERATE_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(22, true, msg);
                break;
            case Z_SD_OPERATE_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(22, false, msg);
                break;
            case Z_REMOTE_RESET_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(23, true, msg);
                break;
            // For example, Z_REMOTE_RESET_FAILED becomes onOperateResult(23, false, msg).
            case Z_REMOTE_RESET_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(23, false, msg);
                break;
            // Preset add and modify map to 24 and 25 here, while DeviceLanSetEngine reports the
            // same events as 22 and 23, so a resid only has meaning within its engine.
            case Z_ADD_PRESET_POINT_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(24, true, msg);
                break;
            case Z_ADD_PRESET_POINT_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(24, false, msg);
                break;
            case Z_MODIFY_PRESET_POINT_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(25, true, msg);
                break;

            case Z_MODIFY_PRESET_POINT_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(25, false, msg);
                break;

            case Z_OPRATE_BUZZER_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(26, true, msg);
                break;

            case Z_OPRATE_BUZZER_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(26, false, msg);
                break;

            case Z_SET_DETECTION_AREA_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(27, true, msg);
                break;

            case Z_SET_DETECTION_AREA_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(27, false, msg);
                break;
            case Z_GET_DETECTION_AREA_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(28, true, msg);
                break;
            case Z_GET_DETECTION_AREA_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(28, false, msg);
                break;
            case Z_WATERING_OPERATE_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(29, true, msg);
                break;
            case Z_WATERING_OPERATE_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(29, false, msg);
                break;
            case Z_OPRATE_DOORLOCKS_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(30, true, msg);
                break;
            case Z_OPRATE_DOORLOCKS_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(30, false, msg);
                break;

            // Common set and get results use resid 31 and 32.
            case Z_COMMON_SET_OK:
                if (operateCallback != null && operateCallback != null)
                    operateCallback.onOperateResult(31, true, msg);
                break;
            case Z_COMMON_SET_FAILED:
                if (operateCallback != null && operateCallback != null)
                    operateCallback.onOperateResult(31, false, msg);
                break;
            case Z_COMMON_GET_OK:
                if (operateCallback != null && operateCallback != null)
                    operateCallback.onOperateResult(32, true, msg);
                break;
            case Z_COMMON_GET_FAILED:
                if (operateCallback != null && operateCallback != null)
                    operateCallback.onOperateResult(32, false, msg);
                break;

            // Every other event is left to NetPlayer's handling.
            default:
                super.handleEvent(event, msg);
                break;
        }
    }

    @Override
    protected void configureStream(StreamParams params) {
        // nothing to do
    }
}
