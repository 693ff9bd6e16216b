/*
 * Shows a pair of thermostat set points side by side, a heat-to value in the left SingleView and a
 * cool-to value in the right one, and turns the step requests of each block into accepted values.
 * Each request is checked against the min and max for the current unit. In thermostat mode 0 it
 * also keeps the cool value at least d_temp above the heat value by nudging the other block. Every
 * accepted step restarts a debounce timer that reports both shown temperatures after delayTime,
 * and a four-second lock that, when canLocked is set, makes setFristTemp ignore values pushed in
 * from outside.
 */
package com.cydedex.support.widget.thermostat;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * 显示 加热和 冷却温度
 *
 */
public class DoubleCtrlView extends LinearLayout {

    public SingleView mLeftView;
    public SingleView mRightView;

    private Timer mTimer;

    private CountDownTimer timer_count;

    private boolean canLocked = false; //  是否允许锁定

    private boolean isLocked = false; // 上一个操作后 4 秒内  不更新温度

    private int dTemp_Fahrenheit_max = 90;
    private int dTemp_Fahrenheit_min = 50;

    private int dTemp_Celsius_max = 32;
    private int dTemp_Celsius_min = 10;

    /**
     * These start at the Fahrenheit limits and only change when setUnitMode is called.
     */
    private int t_max = 90; // 设置最高 和最低 阀值
    private int t_min = 50;

    private int d_temp = 3;// 两个温度之间的 差值

    public enum Unit {
        Fahrenheit, Celsius
    }

    Unit unitMode = Unit.Fahrenheit;


    /**
     * Last value accepted from a button or passed to setFristTemp; the delayed report reads the
     * views instead of these fields.
     */
    private int int_left_temp = 24;

    private int int_right_temp = 27;


    private int dTemp_Fahrenheit = 3; // 华氏度  固定的 两个温度之间的差值

    private int dTemp_Celsius = 2;

    /**
     * Debounce delay in milliseconds used by putTask.
     */
    private int delayTime = 2000;


    /**
     * Only the limits and the gap change here; the shown temperatures keep their values and are
     * checked against the new limits on the next button press.
     */
    public void setUnitMode(Unit mode) {
        this.unitMode = mode;
        if (unitMode == Unit.Fahrenheit) {
            t_max = dTemp_Fahrenheit_max;
            t_min = dTemp_Fahrenheit_min;
            d_temp = dTemp_Fahrenheit;
        } else if (unitMode == Unit.Celsius) {
            t_max = dTemp_Celsius_max;
            t_min = dTemp_Celsius_min;
            d_temp = dTemp_Celsius;
        }
    }

    /**
     * Sentinel for setFristTemp: a side given this value shows "--" instead of a number.
     */
    public int Unable = -65535;


    public DoubleCtrlView(Context context) {
        this(context, null);
    }

    public DoubleCtrlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the two blocks, sets their titles and default values, and installs one listener per
     * block that validates each step before it is shown.
     */
    public void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.thermostat_double_ctrl_view, this);
        mLeftView = (SingleView) view.findViewById(R.id.mLeftView);
        mRightView = (SingleView) view.findViewById(R.id.mRightView);
        mLeftView.setTitle(ResourceHelper.getString(R.string.txt_thermostat_heat_to));
        mRightView.setTitle(ResourceHelper.getString(R.string.txt_thermostat_cool_to));
        mLeftView.setTemp(int_left_temp);
        mRightView.setTemp(int_right_temp);
        mLeftView.setChangeListener(new SingleView.OnClickListener() {

            @Override
            public void onDecrese(int temp) {
                SetLockCount();
                // Out-of-range steps are not applied, only the button is disabled; e.g. in
                // Fahrenheit with left at 50, pressing minus asks for 49, which is below 50, so
                // the value stays 50 and minus is greyed until EnableAll runs again.
                if (temp < t_min) {
                    mLeftView.setLeftEnable(false);
                } else {
                    int_left_temp = temp;
                    EnableAll();
                    putTask(new MyTask());
                    mLeftView.setTemp(int_left_temp);
                    Logger.info("AAA", " 设置温度00A  -------------------------------------------------------------------------------  " + int_left_temp + "    " + int_right_temp);
                }
            }

            @Override
            public void onIncrese(int temp) {
                SetLockCount();
                if (temp > t_max) {
                    mLeftView.setRightEnable(false);
                } else {

                    // Mode 0 keeps a minimum gap: with d_temp 3, left 70 and right 73, pressing
                    // left plus asks for 71; 73 - 71 = 2 < 3, so right is pushed to 74 and the gap
                    // stays 3.
                    if (UserPrefs.getPrefs().getInt("key_thermostat_mode", 0) == 0 && (mRightView.getTemp() - temp < d_temp)) {
                        // If right is already at the ceiling it cannot be pushed, so the whole
                        // left step is refused.
                        if (mRightView.getTemp() >= t_max) {
                            mLeftView.setRightEnable(false);
                            return;
                        }
                        mRightView.setTemp(mRightView.getTemp() + 1);
                    }
                    int_left_temp = temp;
                    // Re-enables any button disabled at a limit earlier, but only as far as the
                    // current mode allows.
                    EnableAll();
                    putTask(new MyTask());
                    mLeftView.setTemp(int_left_temp);
                    Logger.info("thermostat", " 设置温度002  -------------------------------------------------------------------------------  " + int_left_temp + "    " + int_right_temp);
                }
            }
        });

        mRightView.setChangeListener(new SingleView.OnClickListener() {

            @Override
            public void onDecrese(int temp) {
                SetLockCount();
                if (temp < t_min) {
                    mRightView.setLeftEnable(false);
                } else {
                    // Mirror of the left-increase rule: with left 70 and right 73, right minus
                    // asks for 72; 72 - 70 = 2 < 3, so left is pushed down to 69 unless it already
                    // sits at t_min.
                    if (UserPrefs.getPrefs().getInt("key_thermostat_mode", 0) == 0 && (temp - mLeftView.getTemp() < d_temp)) {
                        if (mLeftView.getTemp() <= t_min) {
                            mRightView.setLeftEnable(false);
                            return;
                        }

                        mLeftView.setTemp(mLeftView.getTemp() - 1);
                    }

                    int_right_temp = temp;
                    EnableAll();
                    putTask(new MyTask());
                    Logger.info("thermostat", " 设置温度003  -------------------------------------------------------------------------------  " + int_left_temp + "    " + int_right_temp);
                    mRightView.setTemp(int_right_temp);
                }
            }

            @Override
            public void onIncrese(int temp) {
                SetLockCount();
                if (temp > t_max) {
                    mRightView.setRightEnable(false);
                } else {
                    int_right_temp = temp;
                    EnableAll();
                    putTask(new MyTask());
                    Logger.info("thermostat", " 设置温度004  -------------------------------------------------------------------------------  " + int_left_temp + "    " + int_right_temp);
                    mRightView.setTemp(int_right_temp);
                }
            }
        });
    }

    /**
     * Arguments come right first, then left. Calls are dropped while a local step is within its
     * four-second lock and locking is allowed, so a remote update cannot overwrite a value the
     * user just chose.
     */
    public void setFristTemp(int FristRight, int FristLeft) {// 设置默认温度
        Logger.info("AAA", "状态是   -------------     " + isLocked + "   ===   " + canLocked);
        if (isLocked && canLocked == true) {// 此时不更新数据
            return;
        }
        int_left_temp = FristLeft;
        int_right_temp = FristRight;

        // Each side falls back to "--" independently when it receives the Unable sentinel.
        if (int_left_temp != Unable) {
            mLeftView.setTemp(int_left_temp);
        } else {
            mLeftView.setLine();
        }

        if (int_right_temp != Unable) {
            mRightView.setTemp(int_right_temp);
        } else {
            mRightView.setLine();
        }
    }

    /**
     * Sets the step buttons per thermostat mode: 0 enables both blocks, 1 only the right block, 2
     * only the left block, 3 neither; any other value leaves the buttons as they are.
     */
    public void EnableAll() {
        switch (UserPrefs.getInt("key_thermostat_mode", 0)) {
            case 0:
                mLeftView.setLeftEnable(true);
                mLeftView.setRightEnable(true);
                mRightView.setLeftEnable(true);
                mRightView.setRightEnable(true);
                break;
            case 1:
                mLeftView.setLeftEnable(false);
                mLeftView.setRightEnable(false);
                mRightView.setLeftEnable(true);
                mRightView.setRightEnable(true);
                break;
            case 2:
                mLeftView.setLeftEnable(true);
                mLeftView.setRightEnable(true);
                mRightView.setLeftEnable(false);
                mRightView.setRightEnable(false);
                break;
            case 3:
                mLeftView.setLeftEnable(false);
                mLeftView.setRightEnable(false);
                mRightView.setLeftEnable(false);
                mRightView.setRightEnable(false);
                break;
        }
    }

    public void setDelayTime(int time) {
        delayTime = time;
    }

    public void setOnTemperSelectListener(onTempSelectListener listener) {
        onTempSelecter = listener;
    }

    /**
     * Only one listener is held; a later call replaces it.
     */
    private onTempSelectListener onTempSelecter;

    public interface onTempSelectListener {
        public void onTimeReturn(int left, int right);
    }

    // 创建延时的 任务
    public void putTask(TimerTask task) {
        // Cancelling the previous timer means only the last step in a burst is reported; with
        // delayTime 2000 and presses 500 ms apart, one report fires 2000 ms after the final press.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        mTimer.schedule(task, delayTime);
    }

    /**
     * Runs on the java.util.Timer background thread, so the listener is not called on the UI
     * thread.
     */
    class MyTask extends TimerTask {
        public void run() {
            if (onTempSelecter != null) {
                // Reads the views, so a value pushed by the gap rule is reported as well.
                onTempSelecter.onTimeReturn(mLeftView.getTemp(), mRightView.getTemp());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the pending report keeps the listener from being called after the view leaves
        // the window.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public SingleView getLeftView() {
        return mLeftView;
    }

    public SingleView getRightView() {
        return mRightView;
    }

    /**
     * Turns on whether the lock set by SetLockCount blocks setFristTemp; with false, outside
     * values are always shown.
     */
    public void setCanLocked(boolean islocked) {
        canLocked = islocked;
    }

    /**
     * Each step restarts the countdown, so the lock lasts four seconds after the most recent
     * press, not the first.
     */
    public void SetLockCount() { // 锁定 四秒
        isLocked = true;
        if (timer_count != null) {
            timer_count.cancel();
            timer_count = null;
        }
        // Only onFinish matters; the one-second ticks do nothing.
        timer_count = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                isLocked = false;
            }
        };
        timer_count.start();
    }

    public boolean getLockStatus() {
        return isLocked;
    }

}
