/*
 * Lets the user view a device's live stream and edit its motion-detection zone, as either a
 * rectangle or an eight-point polygon, and save it back to the device. onStart posts message 1 to
 * uiHandler, which starts live playback. A successful stream result (id 16) in onComplete posts
 * message 2, which asks accSetEngine for the stored zone. The engine's op 28 reply is parsed on
 * the handler's thread and picks the editor: message 5 for the rectangle, 6 for the polygon. Save
 * submits the shape from that editor, and the op 27 reply leads through message 7 back out of the
 * screen.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.ImageCache;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.cropper.CropImageView;
import com.cydedex.support.widget.cropper.CropImageViewEx;
import com.cydedex.support.widget.cropper.CropTouchStatus;
import com.cydedex.support.widget.cropper.Node;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 侦测范围设置
 */
public class ZoneDetectionFragment extends PlayerFragment implements View.OnClickListener {

    /**
     * 加载视频的loading进度
     */
    private ProgressBar loadingBar;

    /**
     * 用来裁剪图片的画
     */
    private CropImageView cropImageView;
    /**
     * Polygon editor, shown instead of cropImageView when the stored zone has data_type 1; it
     * holds the nodes that submitDetectionNodes sends.
     */
    private CropImageViewEx cropViewEx;

    /**
     * Cover image drawn by ImageCache in initData; hidden once onComplete reports the live stream
     * as ready (id 16), so the video shows through.
     */
    private YuvImgView yuvImgView;

    /**
     * Modal progress shown while a save is in flight; op 27 in accSetListener dismisses it whether
     * the save succeeded or failed.
     */
    private Dialog loadingDialog;

    private ImageButton backButton;
    private TextView cancelView;
    private TextView saveView;

    /**
     * Device read from the "device_item" argument in onCreate; its physical_id addresses engine
     * requests and extend flag 24 picks the callback type and live mode.
     */
    private DeviceItem deviceItem3;

    /**
     * Created in initData and destroyed in onDestroy; every zone read and write goes through it.
     */
    private DeviceAccSetEngine accSetEngine;

    /**
     * 是否是裁剪模式
     */
    private boolean isCropMode = true;

    /**
     * Read by message 7: when true a successful save leaves the screen, otherwise the view
     * switches to the failure layout of message 4.
     */
    private boolean shouldExit = true;

    /**
     * 界面状态切换
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // message.what selects a screen state; 1 and 2 are loading steps, 3 carries the zone
            // JSON in obj, 4 is failure, 5 and 6 pick the editor, 7 follows a successful save, 8
            // and 9 hide and show the cancel/save buttons during touches.
            switch (message.what) {
                //步骤1：加载视频
                case 1:
                    // Starts the live stream; both editors stay hidden until a zone has been read.
                    refreshPlayerMode();
                    cropImageView.setVisibility(View.INVISIBLE);
                    cropViewEx.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                //关联步骤2
                case 2:
                    // Requests the stored zone for channel 0; the reply arrives as op 28 in
                    // accSetListener.
                    accSetEngine.getDetectionArea(0, deviceItem3.physical_id);
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                //关联步骤3
                case 3:
                    handleServerMessage((String) message.obj);
                    break;
                //失败
                case 4:
                    cropImageView.setVisibility(View.INVISIBLE);
                    cropViewEx.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                //cropmode
                case 5:
                    // Rectangle mode; isCropMode makes the save button call submitCropRegion.
                    cropImageView.setVisibility(View.VISIBLE);
                    cropViewEx.setVisibility(View.GONE);
                    isCropMode = true;
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    cancelView.setVisibility(View.VISIBLE);
                    saveView.setVisibility(View.VISIBLE);
                    break;
                //非cropmode
                case 6:
                    // Polygon mode; isCropMode false makes the save button call
                    // submitDetectionNodes.
                    cropImageView.setVisibility(View.GONE);
                    cropViewEx.setVisibility(View.VISIBLE);
                    isCropMode = false;
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    cancelView.setVisibility(View.VISIBLE);
                    saveView.setVisibility(View.VISIBLE);
                    break;
                //保存成功
                case 7:
                    if (shouldExit) {
                        goBack();///正常退出的情况
                    } else {
                        uiHandler.sendEmptyMessage(4);
                    }
                    break;
                case 8:
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                case 9:
                    cancelView.setVisibility(View.VISIBLE);
                    saveView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Retry used by onComplete: 800 ms after a failed stream result it restarts live playback,
     * repeating until a success arrives or onStop releases the timer.
     */
    final TimerScheduler.TimerListener timeoutTimer = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int type) {
            refreshPlayerMode();
        }
    };

    @Override
    protected AbsPlayView createPlayView(View layoutView) {
        return bindPlayView(layoutView);
    }

    /**
     * Passes the device as a serializable argument so onCreate can restore it under the same
     * "device_item" key.
     */
    public static ZoneDetectionFragment newInstance(DeviceItem deviceItem) {
        ZoneDetectionFragment fragment = new ZoneDetectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem3 = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setAutoPlay(false);//取消自动连接播放，在Fragment初始化完成后再手动开始
        return inflater.inflate(R.layout.fragment_zong_detection_live, null);
    }

    /**
     * Besides returning the video view, stores the cover image view that initData hands to
     * ImageCache.
     */
    protected YuvPlayView bindPlayView(View rootView) {
        YuvPlayView playView = (YuvPlayView) rootView.findViewById(R.id.yuv_player_view);
        yuvImgView = (YuvImgView) rootView.findViewById(R.id.yuv_play_image);
        return playView;
    }

    /**
     * 创建播放器
     *
     * @param savedInstanceState 保存数据
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // Plays channel 0 of the device, the same channel the zone is read and written for.
        return new DevicePlayer(deviceItem3, 0);
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findView(R.id.button_back);
        cancelView = (TextView) findView(R.id.tv_cancel);
        saveView = (TextView) findView(R.id.tv_save);
        loadingBar = (ProgressBar) findView(R.id.player_loading);
        cropImageView = (CropImageView) findView(R.id.crop_image_view);
        cropViewEx = (CropImageViewEx) findView(R.id.crop_image_view_ex);
        // 设置想要的大小
        cropImageView.setFullScreen(true);
        cropViewEx.setFullScreen(true);
        // Both editors share one listener, so the cancel/save auto-hide works the same in either
        // mode.
        cropImageView.setTouchStatus(touchStatusListener);
        cropViewEx.setTouchStatus(touchStatusListener);

        backButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        ImageCache.showImage(yuvImgView, deviceItem3, 0);
        accSetEngine = new DeviceAccSetEngine(deviceItem3.physical_id);
        // Extend flag 24 switches the engine to callback type 1; refreshPlayerMode checks the same
        // flag to choose live mode 2 over 1.
        if (deviceItem3.isExtendValid(24, false)) {
            accSetEngine.setCallbackWithType(accSetListener, 1);
        } else {
            accSetEngine.setCallback(accSetListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("Step 1：加载视频");
        // Playback starts here rather than automatically, since createContentView turned auto-play
        // off.
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * Left empty; playback is started instead by message 1 through refreshPlayerMode.
     */
    @Override
    public void setupPlayer() {

    }


    @Override
    public void onStop() {
        // Stops the stream and cancels a pending retry timer so refreshPlayerMode cannot fire
        // while the fragment is stopped.
        if (getPlayer() != null) {
            getPlayer().stop();
        }
        releaseTimer();
        super.onStop();
    }

    /**
     * Does nothing when no player exists; otherwise requests live mode 2 for devices with extend
     * flag 24 and mode 1 for the rest.
     */
    private void refreshPlayerMode() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            if (deviceItem3.isExtendValid(24, false)) {
                player.playLive(2);
            } else {
                player.playLive(1);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
            case R.id.button_back:
                goBack();
                break;
            case R.id.tv_save:
                shouldExit = true;
                // isCropMode was set by message 5 or 6, so the submit path matches the editor
                // currently on screen.
                if (isCropMode) {
                    submitCropRegion();
                } else {
                    submitDetectionNodes();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(int resultId, boolean result, String data) {
        // Results arriving after the fragment is no longer active are dropped so no view is
        // touched.
        if (!isStateActive()) return;
        switch (resultId) {
            // Result 1 only acts on failure, showing the spinner and scheduling a retry in 800 ms.
            case 1:
                if (!result) {
                    loadingBar.setVisibility(View.VISIBLE);
                    scheduleTimerTask(timeoutTimer, 800L);
                }
                break;
            // Result 16 success moves on to reading the zone; failure retries playback like result
            // 1.
            case 16:
                if (result) {
                    //清除设备端自带封面图
                    yuvImgView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.INVISIBLE);
                    //2.获取点的坐标信息
                    Logger.debug("Step 2: 获取点的坐标信息");
                    uiHandler.sendEmptyMessage(2);
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    scheduleTimerTask(timeoutTimer, 800L);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        // Pending handler messages are removed before the handler is nulled, so a delayed message
        // 9 from onTouchUp cannot run after destruction.
        super.onDestroy();
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    /**
     * Receives engine replies and forwards view work to uiHandler: op 27 is the save result, op 28
     * the zone read, whose JSON goes to message 3.
     */
    private DeviceAccSetEngine.OperateCallback accSetListener = new DeviceAccSetEngine.OperateCallback() {
        @Override
        public void onOperateResult(int nOpID, boolean result, String data) {
            switch (nOpID) {
                case 27:
                    if (loadingDialog != null) loadingDialog.dismiss();
                    if (result) {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        uiHandler.sendEmptyMessage(7);
                    } else {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                    }
                    break;
                case 28:
                    if (result) {
                        Logger.debug("Step 3：绘制侦测区域");
                        Message message = new Message();
                        message.what = 3;
                        message.obj = data;
                        uiHandler.sendMessage(message);
                    } else {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Chooses the format by data_type: {"data_type":1,"point0":{...},...} goes to the polygon
     * parser, and any object without data_type 1 is read as a rectangle. A parse error is only
     * printed, so the screen keeps the loading state of message 2.
     */
    private void handleServerMessage(String content) {
        Logger.debug("content = " + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            boolean dataType = jsonObject.has("data_type");
            // 兼容新老版本
            if (dataType && jsonObject.getInt("data_type") == 1) {
                parseNodePoints(jsonObject);
            } else {
                parseRegionRect(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析矩形侦测区域
     */
    private void parseRegionRect(JSONObject jsonObject) {
        try {
            // Fields arrive as strings, e.g. "0.25", and are parsed to floats; a missing or
            // non-numeric field ends in the catch without any state message.
            float left, top, width, height;
            left = Float.parseFloat(jsonObject.getString("x"));
            top = Float.parseFloat(jsonObject.getString("y"));
            width = Float.parseFloat(jsonObject.getString("width"));
            height = Float.parseFloat(jsonObject.getString("height"));
            // A negative x is clamped to 0, e.g. x "-0.1" becomes 0.
            if (left < 0) {
                left = 0;
            }
            if (left < 0) {
                uiHandler.sendEmptyMessage(4);
            } else {
                // The stored area is applied only when all four values are in range, e.g. x 0, y
                // 0.1, width 0.5, height 0.5; with width 0 the editor still opens but keeps its
                // own rectangle.
                if (isNormalized(left) && isNormalized(top) &&
                        isPositiveNormalized(width) &&
                        isPositiveNormalized(height)) {
                    cropImageView.setDetectionAera(left, top, width, height);
                }
                uiHandler.sendEmptyMessage(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取值范围是[0, 1]
     */
    private boolean isNormalized(float value) {
        return value >= 0 && value <= 1;
    }

    /**
     * 取值范围是(0, 1]
     */
    private boolean isPositiveNormalized(float value) {
        return value > 0 && value <= 1;
    }


    private void parseNodePoints(JSONObject jsonObject) {
        try {
            List<Node> nodeList = new ArrayList<>(8);
            // Exactly point0 to point7 are read; a missing key or an out-of-range coordinate
            // throws and stops the whole parse.
            for (int i = 0; i < 8; i++) {
                JSONObject object = jsonObject.getJSONObject("point" + i);
                nodeList.add(parseNode(object));
            }
            if (nodeList.get(0).x < 0) {
                uiHandler.sendEmptyMessage(4);
            } else {
                cropViewEx.updateDatas(nodeList);
                uiHandler.sendEmptyMessage(6);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coordinates come as strings and must both lie in [0, 1]; for example x "1.2" throws, which
     * makes parseNodePoints give up.
     */
    private Node parseNode(JSONObject jsonObject) throws Exception {
        float x = Float.parseFloat(jsonObject.getString("x"));
        float y = Float.parseFloat(jsonObject.getString("y"));
        if (isNormalized(x) && isNormalized(y)) {
            return new Node(x, y);
        }
        throw new Exception("数据异常");
    }

    /**
     * 提交矩形侦测区域
     */
    private void submitCropRegion() {
        // The dialog opens first; it is dismissed here only when no crop data is available, and
        // otherwise by the op 27 reply.
        loadingDialog = DialogUtils.showLoadingDialog(getContext());
        // 得到裁剪区矩形的大小坐标和缩放
        float[] scaled = cropImageView.getCroppedImageScale();
        if (scaled != null) {// 如果正常获取到的裁剪的数据
            Logger.debug("sacel x = " + scaled[0] + ", y = " + scaled[1] + ", w = " + scaled[2] + ", h = " + scaled[3]);
            // 得到原图的显示大小
            int[] picDisplaySize = cropImageView.getPicSize();
            // 算出要发去服务器的数据
            float x = scaled[0] / (float) picDisplaySize[0];
            float y = scaled[1] / (float) picDisplaySize[1];
            float width = scaled[2] / (float) picDisplaySize[0];
            float height = scaled[3] / (float) picDisplaySize[1];
            Logger.debug("x = " + x + ", y = " + y + ", width = " + width + ", height = " + height);
            // Sent for channel 0, the channel read in message 2; the reply arrives as op 27.
            accSetEngine.sendDetectionArea(x, y, width, height, 0, "");
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            ResourceHelper.showShortToastRes(R.string.operate_failed);
        }
    }


    /**
     * Hides cancel/save while the user drags a shape.
     */
    private CropTouchStatus touchStatusListener = new CropTouchStatus() {
        @Override
        public void onTouchDown() {
            uiHandler.sendEmptyMessage(8);
        }

        @Override
        public void onTouchUp() {
            // Dropping the pending message before reposting it makes the buttons reappear 2 s
            // after the last release, not after the first.
            uiHandler.removeMessages(9);
            //2秒后显示取消/保存
            uiHandler.sendEmptyMessageDelayed(9, 2000);
        }
    };

    /**
     * 提交多点侦测区域
     */
    private void submitDetectionNodes() {
        // Builds the same layout parseNodePoints reads: data_type 1 plus "point0", "point1" and so
        // on, each holding x and y, numbered in list order.
        loadingDialog = DialogUtils.showLoadingDialog(getContext());
        List<Node> nodeList = cropViewEx.getNodes();
        if (nodeList != null) {
            JSONObject allArea = new JSONObject();
            try {
                allArea.put("data_type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < nodeList.size(); i++) {
                Node node = nodeList.get(i);
                JSONObject objPoint = new JSONObject();
                try {
                    objPoint.put("x", node.x);
                    objPoint.put("y", node.y);
                    allArea.put("point" + i, objPoint);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The JSON is sent as a raw command string rather than through sendDetectionArea,
            // which takes only a rectangle.
            accSetEngine.sendRawCommand(allArea.toString());
        }

    }
}
