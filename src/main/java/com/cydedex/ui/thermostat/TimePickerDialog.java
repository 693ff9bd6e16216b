/*
 * Bottom-anchored time picker dialog with a configurable title and button texts, built around a
 * TimeView in the layout's time container. Callers set the title, texts and listeners before
 * showing, since onCreate reads them once and replaces the layout's defaults only for non-empty
 * strings. The constructor's defaultValue decides which TimeView constructor is used, and confirm
 * passes timeView.getCurrentMin() to the listener from setTimeListener.
 */
package com.cydedex.ui.thermostat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.widget.timepick.TimeView;

/**
 * 时间选择
 */
public class TimePickerDialog extends Dialog implements
        View.OnClickListener {
    private RelativeLayout timeLayout;
    private int interval = 30;
    private OnTimeSelectListener timeListener;
    private TimeView timeView;
    private String title;
    private String confirmText;
    private String cancelText;
    private TextView titleView, cancelView, confirmView;

    public TimePickerDialog(Context context) {
        super(context, R.style.Timedialog);
    }
    /**
     * -1 marks "no default", which selects the plain TimeView constructor; any other value is
     * passed into TimeView.
     */
    int defaultValue = -1;
    public TimePickerDialog(Context context, int defaultValue) {
        super(context, R.style.Timedialog);
        this.defaultValue = defaultValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_mim_select);

        titleView = (TextView) findViewById(R.id.mTv_title);
        timeLayout = (RelativeLayout) this.findViewById(R.id.time);
        cancelView = (TextView) findViewById(R.id.mTv_cancle);
        confirmView = (TextView) findViewById(R.id.mTv_confirm);

        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        // e.g. new TimePickerDialog(ctx, 90) takes this branch with 90, while the one-argument
        // constructor keeps -1 and takes the other branch.
        if(defaultValue != -1){
            timeView = new TimeView(getContext(),timeLayout,defaultValue);
        }else {
            timeView = new TimeView(getContext(), timeLayout);
        }


        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        // The window takes 40% of the display height and its full width.
        params.height = (int) (defaultDisplay.getHeight() * 0.4);
        params.width = defaultDisplay.getWidth();
        window.setAttributes(params);

        // Null or empty strings leave the layout's own text in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTv_cancle:
                // Cancel notifies before dismissing, while confirm below dismisses first.
                if (cancelListener != null){
                    cancelListener.onCancel();
                }
                dismiss();
                break;

            case R.id.mTv_confirm:
                dismiss();
                if (confirmListener != null){
                    confirmListener.onConfirm();
                }
                // Sent after confirmListener, so a caller using both sees onConfirm first.
                timeListener.onTimeSelected(timeView.getCurrentMin());
                break;

            default:
                break;
        }
    }

    public void setTimeListener(OnTimeSelectListener timeListener) {
        this.timeListener = timeListener;
    }

    /**
     * Overloads Dialog.setTitle with a String that is applied only in onCreate, so calling it
     * after the dialog is created does not change the shown title.
     */
    public void setTitle(String title){
        this.title = title;
    }

    public void setConfirmText(String confirmText){
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText){
        this.cancelText = cancelText;
    }

    public void setInterval(int interval) {
        // Values below 1 become 1, e.g. 0 becomes 1 while 45 stays 45.
        this.interval = interval < 1 ? 1 : interval;
    }

    OnConfirmListener confirmListener;
    public void setCancelListener(OnCancelListener listener){
        this.cancelListener = listener;
    }
    OnCancelListener cancelListener;
    public void setConfirmListener(OnConfirmListener listener){
        this.confirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
    public interface OnCancelListener {
        void onCancel();
    }


    public interface OnTimeSelectListener {

        void onTimeSelected(int duration);
    }
}
