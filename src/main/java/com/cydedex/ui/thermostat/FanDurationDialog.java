/*
 * Bottom-anchored dialog that lets the user pick a thermostat fan run duration from a fixed wheel
 * of eight choices, from fifteen minutes up to the always-on entry. onCreate builds the wheel
 * inside the layout's time container, sizes the window, and only then applies defaultValue, so
 * setDefaultValue must be called before the dialog is first shown. Confirm closes the dialog and
 * passes timeView.getCurrentMin() to the listener given through setListener; cancel only closes
 * it.
 */
package com.cydedex.ui.thermostat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.timepick.TimeView;

import java.util.ArrayList;

/**
 * 风扇模式设置
 */
public class FanDurationDialog extends Dialog implements
        View.OnClickListener {
    private RelativeLayout timeContainer;
    /**
     * Initial selection handed to TimeView at the end of onCreate; setDefaultValue keeps it at 1
     * or above.
     */
    private int defaultValue = 1;
    private OnTimeSelectListener selectListener;
    private TimeView timeView;
    private TextView titleText;
    private TextView cancelText;
    private TextView confirmText;

    public FanDurationDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_mim_select);

        titleText = (TextView) findViewById(R.id.mTv_title);
        timeContainer = (RelativeLayout) this.findViewById(R.id.time);
        cancelText = (TextView) findViewById(R.id.mTv_cancle);
        confirmText = (TextView) findViewById(R.id.mTv_confirm);

        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);

        timeView = new TimeView(getContext(), timeContainer,false);

        // The order of adds is the order on the wheel: 15 min, 30 min, 1, 2, 4, 8 and 12 hours,
        // then always.
        ArrayList<String> lists = new ArrayList<>();
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_15min));
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_30min));
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_1hour));
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_2hour));
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_4hour));
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_8hour));
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_12hour));
        lists.add(ResourceHelper.getString(R.string.txt_thermostat_fan_aways));
        timeView.pv_time.setData(lists);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        // The window takes 40% of the display height and its full width, e.g. a display 1920
        // pixels tall gives a 768-pixel dialog.
        params.height = (int) (defaultDisplay.getHeight() * 0.4);
        params.width = defaultDisplay.getWidth();
        window.setAttributes(params);

        titleText.setText(R.string.txt_thermostat_fan_title);
        confirmText.setText(R.string.txt_confirm);
        cancelText.setText(R.string.txt_schedule_dontset);
        // Applied after setData, so the wheel already holds its eight entries when the default is
        // set.
        timeView.setDefaultValue(defaultValue);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTv_cancle:
                dismiss();
                break;

            case R.id.mTv_confirm:
                // The dialog is dismissed before anyone is notified; confirmListener runs first,
                // then selectListener receives the wheel's current value.
                dismiss();
                if (confirmListener != null){
                    confirmListener.onConfirm();
                }
                selectListener.onTimeSelected(timeView.getCurrentMin());
                break;
        }
    }

    public void setListener(OnTimeSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setDefaultValue(int defaultValue) {
        // Values below 1 are raised to 1, e.g. 0 or -5 both become 1; the value takes effect only
        // if set before onCreate runs.
        this.defaultValue = defaultValue < 1 ? 1 : defaultValue;
    }

    private OnConfirmListener confirmListener;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnTimeSelectListener {
        void onTimeSelected(int duration);
    }
}
