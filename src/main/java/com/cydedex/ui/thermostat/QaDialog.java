/*
 * Shows the layout dlg_thermostat_qa as a dialog pinned to the bottom of the screen, as wide as
 * the default display, and closes it when mTv_ok is tapped.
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

import com.cydedex.R;

/**
 * 问答：如何添加房间传感器
 */
public class QaDialog extends Dialog implements View.OnClickListener {

    public QaDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_thermostat_qa);

        findViewById(R.id.mTv_ok).setOnClickListener(this);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width comes from the display so the dialog spans the screen; the edited attributes only
        // take effect once passed back through setAttributes.
        params.width = defaultDisplay.getWidth();
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
