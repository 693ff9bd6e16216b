/*
 * Bottom-anchored, full-width confirmation dialog for stopping the thermostat, with a time label
 * the caller can fill. Confirm notifies the OnConfirmListener set through setListener and then
 * closes the dialog; cancel only closes it.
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
import android.widget.TextView;

import com.cydedex.R;

/**
 * 停止工作
 */
public class StopDialog extends Dialog implements View.OnClickListener {

    private TextView cancelText;
    private TextView confirmText;
    private TextView timeText;

    public StopDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_thermostat_stop);

        // This layout names the confirm view mTv_confrim, and onClick switches on that same id.
        confirmText = (TextView) this.findViewById(R.id.mTv_confrim);
        cancelText = (TextView) this.findViewById(R.id.mTv_cancle);
        timeText = (TextView) this.findViewById(R.id.mTv_time);

        confirmText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = defaultDisplay.getWidth();
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTv_confrim:
                // The listener is optional; without one, confirm just closes the dialog.
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
                break;

            case R.id.mTv_cancle:
                dismiss();
                break;
        }
    }

    public void setTimeText(String time) {
        // timeText is assigned only in onCreate, so this must be called after the dialog has been
        // created, e.g. after show().
        timeText.setText(time);
    }

    private OnConfirmListener listener;

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
