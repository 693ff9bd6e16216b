/*
 * Drives local settings of one device over a NetPlayer session: door light control, preset points
 * and Bluetooth pairing, with results reported through OperateCallback. setCallback stores the
 * listener and starts the session. Each command needs a live handle, and handleEvent maps the
 * result events to resid 21 to 24.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtils;

/** 操作网络消息引擎 */
public class DeviceLanSetEngine extends NetPlayer {
    /**
     * Cleared by clearCallback; results that arrive while it is null are dropped.
     */
    protected OperateCallback operateCallback = null;

    /** 操作结果回调 */
    public interface OperateCallback {
        public void onOperateResult(int resid, boolean success, String msg);
    }

    public DeviceLanSetEngine(String deviceId) {
        // Passes 3 as the second NetPlayer argument, where DeviceAccSetEngine passes 0.
        super(deviceId, 3);
    }

    /** 注册回调 */
    public void setCallback(OperateCallback accSetCallBack) {
        operateCallback = accSetCallBack;
        super.startPlay(null);
    }

    /** 清空回调 */
    public void clearCallback() {
        // Only the listener is dropped; nothing here stops the session.
        operateCallback = null;
    }

    public void setDoorLight(DeviceItem device, String num, int color) {
        if (handle == -1)
            return;

        // 判断rgb值是否为空
        if (TextUtils.isEmpty(device.rgb))
            return;

        if (!serverEngine().isConnected())
            return;
        // rgb must hold at least three comma-separated integers: "255,0,128" gives r 255, g 0, b
        // 128. Fewer parts throw ArrayIndexOutOfBoundsException, and spaces or non-digits throw
        // NumberFormatException.
        String[] rgbParts = device.rgb.split(",");
        int r = Integer.valueOf(rgbParts[0]);
        int g = Integer.valueOf(rgbParts[1]);
        int b = Integer.valueOf(rgbParts[2]);
        // The switch states are taken from the device item as they stand; num and color are passed
        // on unchanged.
        ClientCore.DoorLightContrl(handle, device.light_switch, device.white_switch, device.breathe_switch, r, g, b,
                num, color);
    }

    /** 添加预置点 */
    public boolean addPresetPoint(String name) {
        // A true result only means the request was handed to ClientCore; unlike setDoorLight, this
        // method makes no server connection check.
        if (handle == -1)
            return false;
        ClientCore.AddPresetPoint(handle, name);
        return true;
    }

    /** 修改预置点 */
    public boolean modifyPresetPoint(String operateJson) {
        if (handle == -1)
            return false;
        ClientCore.ModifyPresetPoint(handle, operateJson);
        return true;
    }

    /** 蓝牙连接 */
    public void bluetoothPairing() {
        if (handle == -1)
            return;
        ClientCore.BluetoothPairing(handle);
    }

    /** 处理播放事件回调 */
    @Override
    protected void handleEvent(ZEventCode event, String msg) {
        // The resid values 21 to 24 overlap those that DeviceAccSetEngine uses for other
        // operations, so listeners must know which engine reported.
        switch (event) {
            case Z_DOOR_LIGHT_CONTRL_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(21, true, msg);
                break;

            case Z_DOOR_LIGHT_CONTRL_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(21, false, msg);
                break;

            case Z_ADD_PRESET_POINT_OK:
                if (operateCallback != null) {
                    // Preset results pass on only the "desc" field of the JSON message, not the
                    // raw msg.
                    String desc = JsonUtils.getJsonString(msg, "desc");
                    operateCallback.onOperateResult(22, true, desc);
                }
                break;

            case Z_ADD_PRESET_POINT_FAILED:
                if (operateCallback != null) {
                    String desc = JsonUtils.getJsonString(msg, "desc");
                    operateCallback.onOperateResult(22, false, desc);
                }
                break;

            case Z_MODIFY_PRESET_POINT_OK:
                if (operateCallback != null) {
                    String desc = JsonUtils.getJsonString(msg, "desc");
                    operateCallback.onOperateResult(23, true, desc);
                }
                break;

            case Z_MODIFY_PRESET_POINT_FAILED:
                if (operateCallback != null) {
                    String desc = JsonUtils.getJsonString(msg, "desc");
                    operateCallback.onOperateResult(23, false, desc);
                }
                break;

            case Z_BLUETOOTH_PAIRING_OK:
                if (operateCallback != null)
                    operateCallback.onOperateResult(24, true, msg);
                break;

            case Z_BLUETOOTH_PAIRING_FAILED:
                if (operateCallback != null)
                    operateCallback.onOperateResult(24, false, msg);
                break;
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
