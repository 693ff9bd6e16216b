/*
 * Maps a device-settings index to what happens when that setting is used. applySettingChange
 * handles toggles. It shows a loading dialog and sends the new value through DeviceManager. Only
 * on a success code does it write the value into the DeviceItem and ask a DeviceSettingFragment to
 * redraw that switch; a failure shows the error text as a toast. handleMenuAction opens the
 * matching screen, either by starting a fragment on the given SwipeBackFragment or by starting an
 * activity that gets the device id or the whole DeviceItem as an extra. Neither method keeps state
 * of its own: the DeviceItem passed in is the shared model, and the callbacks change it in place.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.flow.AddedDeviceFragment;
import com.cydedex.ui.devset.access.AccessoryListFragment;
import com.cydedex.ui.devset.bluetooth.BluetoothPivotFragment;
import com.cydedex.ui.devset.bluetooth.BluetoothSettingFragment;
import com.cydedex.ui.devset.buzzer.BuzzerSettingFragment;
import com.cydedex.ui.devset.preset.PivotPresetFragment;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.thermostat.BackLightFragment;
import com.cydedex.ui.devset.thermostat.TemperatureProtectFragment;
import com.cydedex.ui.devset.thermostat.ThermostatScheduleFragment;
import com.cydedex.ui.devset.thermostat.ThermostatUsageFragment;
import com.cydedex.ui.devset.thermostat.ZSmartFragment;
import com.cydedex.ui.devset.zonedetection.MotionDetectionFragment;
import com.cydedex.ui.devset.zonedetection.PowerManagementFragment;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.light.LightNightVisionScheduleActivity;
import com.cydedex.ui.light.LightScheduleActivity;
import com.cydedex.ui.light.LightSettingsFragment;
import com.cydedex.ui.media.doorbell.VoiceMessageFragment;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

/**
 * 设备设置动作分发实现的类库
 * <p>
 * 供 [DeviceSettingFragment] 使用的无状态 action 分发辅助类，
 * 把 onItemClick/onSwitchStateChange 中的行为集中
 */
public class DeviceSettingActions {

    /**
     * 应用开关/复选设置变更
     * <p>
     * @param fragment 可接受更新的当前 fragment
     * @param context 上下文
     * @param position 点击位置
     * @param realPosition 真实动作索引
     * @param deviceItem 设备
     * @param state 开关状态
     */
    public static void applySettingChange(final SwipeBackFragment fragment, Context context, final int position, final int realPosition,
                                          final DeviceItem deviceItem, final int state) {
        // realPosition picks the setting, while position is only the adapter slot that is redrawn
        // after a success; an index with no case here does nothing and shows no dialog.
        switch(realPosition)
        {
            case 0:        //灯光
            {
                // Only the light toggle checks whether the device is online, and it returns before
                // any dialog is shown, so an offline device gets a toast and no request.
                if( !deviceItem.isOnline() )
                {
                    ResourceHelper.showShortToastRes(R.string.device_is_offline);
                    return ;
                }

                // Only device types 15 and 16 send light_switch; any other type reaching this case
                // falls through to the break with no dialog, no request and no message.
                if(deviceItem.type() == 15
                        || deviceItem.type() == 16)
                {
                    // Each branch of the callback below dismisses this dialog, so it stays up
                    // until the request reports a result code, whether success or error.
                    final Dialog progressdialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);

                    // Any non-zero state is sent as 1, so a state of 2 or -1 both turn the light
                    // on, and only 0 turns it off.
                    final int finalSwValue = ((state == 0) ? 0 : 1);
                    DeviceManager.getInstance().setDeviceSetting(deviceItem, "light_switch", finalSwValue,
                            new HttpCallbacks.ResultCallback() {
                                @Override
                                public void onResult(int resultCode) {
                                    progressdialog.dismiss();

                                    if(ErrorCodes.isSuccessCode(resultCode))
                                    {
                                        // The model is written only after the server accepts the
                                        // value, so a failed request leaves both the field and the
                                        // switch as they were.
                                        deviceItem.light_switch = finalSwValue;

                                        // Only a DeviceSettingFragment can redraw the switch; any
                                        // other fragment type still gets the model updated but
                                        // keeps its old switch picture.
                                        if(fragment instanceof DeviceSettingFragment)
                                            ((DeviceSettingFragment) fragment).updateSwitchState(position);

                                        // Of these toggles, only the light change posts event 8.
                                        // DeviceSettingFragment answers event 8 by taking this
                                        // DeviceItem, if its physical id matches, and redrawing
                                        // its header.
                                        PermissionEventBus.post( new EventMessage(8, deviceItem) );
                                    }
                                    else
                                    {
                                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                                    }
                                }
                            });
                }

            } break;
            case 1:          // 静音设置
            {
                final Dialog progressdialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);

                // Unlike the light case, only a positive state counts as on, so a state of -1
                // sends 0 here although case 0 would send 1 for it.
                final int finalSwValue = ((state > 0) ? 1 : 0);
                // Flag 16 is requested only when turning mute on and the permission is missing.
                // The mute request below is sent at once without waiting for the permission
                // answer.
                if( finalSwValue == 1 && !PermissionUtils.hasPermissions(context, 16) )
                {
                    // 开启时若还没有对应权限则申请权限
                    PermissionUtils.requestFragmentPermissionsForFlags(fragment, 16, 0);
                }
                DeviceManager.getInstance().setMute(deviceItem, finalSwValue, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        progressdialog.dismiss();

                        if(ErrorCodes.isSuccessCode(resultCode))
                        {
                            deviceItem.mute = finalSwValue;

                            if(fragment instanceof DeviceSettingFragment)
                                ((DeviceSettingFragment)fragment).updateSwitchState(position);

                        }
                        else
                        {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                        }
                    }
                });
            } break;
            case 2:          // 画面翻转
            {
                final Dialog progressdialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);

                // Turning image flip on sends 3 rather than 1, and on success the field stores
                // that same 3, so elsewhere "on" reads as 3, not 1.
                final int finalSwValue = ((state == 0) ? 0: 3);

                DeviceManager.getInstance().setDeviceSetting(deviceItem, "imageflip", finalSwValue, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        progressdialog.dismiss();

                        if(ErrorCodes.isSuccessCode(resultCode))
                        {
                            deviceItem.imageflip = finalSwValue;

                            if(fragment instanceof DeviceSettingFragment)
                                ((DeviceSettingFragment)fragment).updateSwitchState(position);
                        }
                        else
                        {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                        }
                    }
                });
            } break;
            case 3: // 门铃
            {
                final Dialog progressdialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);
                final int finalSwValue = ((state == 0) ? 0 : 1);
                DeviceManager.getInstance().setChime(deviceItem, finalSwValue, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        progressdialog.dismiss();
                        if(ErrorCodes.isSuccessCode(resultCode))
                        {
                            deviceItem.chime = finalSwValue;

                            if (fragment instanceof DeviceSettingFragment)
                                ((DeviceSettingFragment)fragment).updateSwitchState(position);
                        }
                        else
                        {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                        }
                    }
                });
            } break;
            case 4: // 夜视
            {
                final Dialog progressdialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);
                // Night vision ignores state and flips the current field instead: 1 becomes 3, and
                // any other value, such as 3 or 0, becomes 1.
                final int finalSwValue = ((deviceItem.nightvision == 1) ? 3 : 1);

                DeviceManager.getInstance().setDeviceSetting(deviceItem, "nightvision", finalSwValue, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        progressdialog.dismiss();
                        if(ErrorCodes.isSuccessCode(resultCode))
                        {
                            deviceItem.nightvision = finalSwValue;

                            if(fragment instanceof DeviceSettingFragment)
                                ((DeviceSettingFragment) fragment).updateSwitchState(position);
                        }
                        else
                        {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                        }
                    }
                });
            } break;
            case 5: // 超声波开关
            {
                // A microwave_switch of -1 makes this toggle do nothing at all: no dialog, no
                // request and no switch redraw.
                if (deviceItem.microwave_switch == -1)
                {
                    break;
                }
                final Dialog progressdialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);
                final int finalSwValue = ((state == 0) ? 0 : 1);
                DeviceManager.getInstance().setDeviceSetting(
                        deviceItem,
                        "microwave_switch",
                        finalSwValue, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int resultCode) {
                                progressdialog.dismiss();
                                if (ErrorCodes.isSuccessCode(resultCode))
                                {
                                    // On success the value is stored through setDetect, while the
                                    // other cases assign their field directly.
                                    deviceItem.setDetect(finalSwValue);
                                    if (fragment instanceof DeviceSettingFragment)
                                       ((DeviceSettingFragment)fragment).updateSwitchState(position);
                                }
                                else
                                    {
                                    ResourceHelper.showShortToast(
                                            ErrorCodes.getErrorMessage(resultCode));
                                }
                            }
                        });
            } break;
        }
    }

    /**
     * 打开由设置项触发的对应片段或activity
     * @param context 上下文
     * @param realPosition 真实动作索引
     * @param deviceItem 设备
     */
    public static void handleMenuAction(SwipeBackFragment fragment, Context context, int realPosition, DeviceItem deviceItem) {
        // These indexes are a separate numbering from applySettingChange. Index 25 and any index
        // not listed reach the default and do nothing.
        switch(realPosition)
        {
            case 0:        // 共享管理
            {
                // Most activities here are started from context, with the id under
                // "extra_device_id"; case 4 instead starts through the fragment and passes the
                // whole DeviceItem.
                Intent intent = new Intent(context, ShareMgrActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                context.startActivity(intent);
            } break;
            case 1:    // 配件设备
            {
                fragment.startFragment( AccessoryListFragment.newInstance( deviceItem ) );
            }break;
            case 2:        // 预置位
            {
                fragment.startFragment( PivotPresetFragment.newInstance(deviceItem) );
            } break;
            case 3: //  告警跟踪
            {
                // The motion tracking screen gets only the physical id, not the DeviceItem.
                fragment.startFragment(MotionTrackingFragment.newInstance(deviceItem.physical_id));
            } break;
            case 4://  中继
            {
                // This activity gets the whole DeviceItem under "device_item" and is launched
                // through the fragment rather than the context.
                Intent intent = new Intent(context, RepeaterSignalStrengthActivity.class);
                intent.putExtra("device_item", deviceItem);
                fragment.startActivity(intent);
            } break;
            case 5: //  灯光设置
            {
                fragment.startFragment( LightSettingsFragment.newInstance(deviceItem));
            } break;
            case 6:        // 哔哔器
            {
                fragment.startFragment(BuzzerSettingFragment.newInstance(deviceItem));
            } break;

            case 7: {   // 门铃配置
                fragment.startFragment(DoorChimeSettingFragment.newInstance(deviceItem));
            }
            break;
            case 8: {   // 中继器管理
                fragment.startFragment(RepeaterFragment.newInstance(deviceItem));
            }
            break;
            case 9: {   // 灯光定时设置
                // The schedule opens for this device's own id unless the branch below swaps in the
                // id of a bound device.
                String deviceId = deviceItem.physical_id;

                // 绑定了Dlamp设备时使用绑定设备的id
                if (deviceItem.type() == 8 &&
                        deviceItem.hasBindDLampDevice()) {
                   // Type 8 with a bound DLamp device schedules the bound device; type 8 without
                   // one still opens, using its own id.
                   deviceId = deviceItem.getBindDeviceId();
                }

                Intent intent = new Intent(context, LightScheduleActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                context.startActivity(intent);
            }
            break;
            case 10: {    // 定时设置
                Intent intent = new Intent(context, ScheduleActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                // schedule_type 8 is passed alongside the id for the general schedule screen.
                intent.putExtra("schedule_type", 8);
                context.startActivity(intent);
            }
            break;
            // Frame rate and volume (cases 23 and 24) both refuse offline devices with a toast,
            // before any type check.
            case 23: {     // 帧率设置
                if (!deviceItem.isOnline()) {
                    ResourceHelper.showShortToastRes(R.string.device_is_offline);
                    break;
                }

                // For type 1 the StandardActivity hosts NvrDeviceSelectFragment and
                // extra_fragment_type picks the follow-on screen: 3 here, 4 for volume, 1 for
                // cases 12 and 13, 2 for case 14 and 0 for case 15.
                if (deviceItem.type() == 1)
                {
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", NvrDeviceSelectFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_fragment_type", 3);
                    context.startActivity(intent);
                }
                else
                {
                    fragment.startFragment(FrameRateSettingFragment.newInstance(deviceItem));
                }
            }
            break;
            case 24:  //  设备音量设置
            {
                if (!deviceItem.isOnline())
                {
                    ResourceHelper.showShortToastRes(R.string.device_is_offline);
                    break;
                }
                if (deviceItem.type() == 1)
                {
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", NvrDeviceSelectFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_fragment_type", 4);
                    context.startActivity(intent);
                }
                else
                {
                    fragment.startFragment(DeviceTalkVolumeFragment.newInstance(deviceItem));
                }
            }
            break;

            // Cases 11 to 15 are not wrapped in braces, and unlike 23 and 24 they do no online
            // check.
            case 11: {  // 语音提示
                fragment.startFragment(VoiceMessageFragment.newInstance(deviceItem));
            }
            break;
            case 12:// zone分解录像
                // Zone recording and zone motion detection (cases 12 and 13) both pass type 1 to
                // the select screen, so it cannot tell them apart by that extra.
                if(deviceItem.type() == 1){
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", NvrDeviceSelectFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_fragment_type", 1);
                    context.startActivity(intent);
                }else{
                    ZoneDecPlayActivity.start(context,deviceItem);
                }
                break;
            case 13:// zone移动侦测
                if(deviceItem.type() == 1){
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", NvrDeviceSelectFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_fragment_type", 1);
                    context.startActivity(intent);
                }else {
                    fragment.startFragment(MotionDetectionFragment.newInstance(deviceItem.physical_id, deviceItem.device_type, deviceItem.channel_id));
                }
                break;
            case 14:// Zone声音侦测
                if(deviceItem.type() == 1){
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", NvrDeviceSelectFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_fragment_type", 2);
                    context.startActivity(intent);
                }else {
                    fragment.startFragment(SoundDetectionFragment.newInstance(deviceItem.physical_id, deviceItem.type()));
                }
                break;
            case 15: // 夜视
                if(deviceItem.type() == 1){
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", NvrDeviceSelectFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_fragment_type", 0);
                    context.startActivity(intent);
                }else{
                    // Type 31 opens night vision with its hub's id and hub type instead of its own
                    // physical id and type; the channel id is passed in both branches.
                    if(deviceItem.type() == 31){
                        fragment.startFragment(NightVisionFragment.newInstance(deviceItem.hub_id, deviceItem.hub_type, deviceItem.channel_id));
                    } else {
                        fragment.startFragment(NightVisionFragment.newInstance(deviceItem.physical_id, deviceItem.type(), deviceItem.channel_id));
                    }

                }
                break;
            case 16: // FAQ
                // FAQ opens a browser page built from the physical id.
                BrowserLauncher.openFormattedPage(context, deviceItem.physical_id);
                break;
            case 17: // 存储设置
            {
                fragment.startFragment( StorageFragment.newInstance( deviceItem ) );
            }break;
            case 18:// 设置亮度、颜色和效果
                // deviceId and the Intent below are declared at switch scope, not inside braces.
                // Cases 19, 20, 22 and 31 reuse the intent name by plain assignment, so wrapping
                // this case in braces would stop those cases from compiling.
                String deviceId = deviceItem.physical_id;
                // 类型为8的设备需设置其绑定的设备
                if (deviceItem.type() == 8) {
                    DeviceItem dlamp = deviceItem.getBindDevice();
                    if (dlamp == null ||
                            dlamp.type() != 6)
                        break;

                    deviceId = dlamp.physical_id;
                }
                Intent intent = new Intent(context, LightControlActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                context.startActivity(intent);
                break;
            case 19: // 温度
                // intent is in scope from case 18 but not assigned on this path, so it must be
                // assigned here before use.
                intent = new Intent(context, TemperatureActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                context.startActivity(intent);
                break;
            case 20: // 湿度
                intent = new Intent(context, HumidActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                context.startActivity(intent);
                break;
            case 21://蓝牙设置
                // Type 7 gets the two-way Bluetooth screen, and every other type gets the one-way
                // screen.
                if (deviceItem.type() == 7) {
                    //双向蓝牙设置
                    fragment.startFragment(BluetoothPivotFragment.newInstance(deviceItem));
                } else {
                    //单向蓝牙设置
                    fragment.startFragment(BluetoothSettingFragment.newInstance(deviceItem));
                }
                break;
            case 22: {    // 灯光与夜视定时
                String physical = deviceItem.physical_id;
                // Same rule as case 18: a type 8 device needs a bound device of type 6, or nothing
                // opens.
                if (deviceItem.type() == 8) {
                    DeviceItem device = deviceItem.getBindDevice();
                    if (device == null ||
                            device.type() != 6) {
                        break;
                    }
                    physical = device.physical_id;
                }
                intent = new Intent(context, LightNightVisionScheduleActivity.class);
                intent.putExtra("extra_device_id", physical);
                context.startActivity(intent);
            }
            break;
            case 31: {
                // Opens AddedDeviceFragment inside StandardActivity, handing it the whole
                // DeviceItem.
                intent = new Intent(context, StandardActivity.class);
                intent.putExtra("extra_fragment", AddedDeviceFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
            }
            break;
            case 26: // 设置温度定时
                // Cases 26 to 30 open thermostat screens, each built from the whole DeviceItem.
                fragment.startFragment(ThermostatScheduleFragment.newInstance(deviceItem));
                break;
            case 27:// zsmart设置
                fragment.startFragment(ZSmartFragment.newInstance(deviceItem));
                break;
            case 28:
                fragment.startFragment(TemperatureProtectFragment.newInstance(deviceItem));
                break;
            case 29:
                fragment.startFragment(ThermostatUsageFragment.newInstance(deviceItem));
                break;
            case 30:
                fragment.startFragment(BackLightFragment.newInstance(deviceItem));
                break;
            case 32:// Zone电量管理
                // Zone power management and clip length (cases 32 and 33) also take the whole
                // DeviceItem.
                fragment.startFragment(PowerManagementFragment.newInstance(deviceItem));
                break;
            case 33: // Zone告警录像时长
                fragment.startFragment(ClipLengthFragment.newInstance(deviceItem));
                break;
            default: break;
        }
    }
}
