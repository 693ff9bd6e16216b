/*
 * Lets the user choose how many devices to add, from 1 to 255, and then hands that number on to
 * Wi-Fi configuration. The factory stores the StatusInfo in the arguments under "status_info". The
 * fragment then works on the statusInfo field it inherits. initViews picks a title from the device
 * type and attaches one shared listener to the submit, plus and minus views. That listener changes
 * count and mirrors it into countText, and submit copies it into statusInfo.totalDeviceCount
 * before opening WifiConfigFragment.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

@SuppressLint("ValidFragment")
public class AddIpcCountFragment extends AddDevBaseFragment {
    /**
     * Chosen device count. It starts at 1, and the plus and minus handlers keep it within 1..255,
     * so submit never sends zero.
     */
    private int count = 1;
    
    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countText;
    
    public static AddIpcCountFragment newInstance(StatusInfo statusInfo) {
        Logger.trace();
        AddIpcCountFragment add = new AddIpcCountFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        add.setArguments(args);
        return add;
    }
    
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
        
    }
    
    @Override
    protected void initViews() {
        // The title comes from the first type that matches, in this order; if none matches, no
        // title is set here.
        if (statusInfo.isWireless()){
            setTitleRes(R.string.title_adddev_add_wireless);
        }else if (statusInfo.isSmartKit()){
            setTitleRes(R.string.title_adddev_add_smart_kit);
        }else if (statusInfo.isAccessory()){
            setTitleRes(R.string.title_adddev_add_accessory);
        }

        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);
        // Shows the starting value, for example "1" on first display.
        countText.setText("" + count);
        countText.setTextColor(getColorValue(R.color.color_accent));
        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }
    
    /**
     * One listener serves all three buttons and branches on the clicked view's id.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    // The count is written into the shared StatusInfo before it is passed on, so
                    // WifiConfigFragment receives the chosen total.
                    statusInfo.totalDeviceCount = count;
                    showOrHideFragment(WifiConfigFragment.newInstance(statusInfo), true);
                    break;
                case R.id.iv_plus:
                    // device count is limited to 1..255
                    if (count < 255) {
                        count ++;
                        countText.setText("" + count);
                    }
                    break;
                case R.id.iv_minus:
                    // At count 1, minus does nothing, so the value never goes below 1.
                    if (1 < count) {
                        count --;
                        countText.setText("" + count);
                    }
                    break;
            }
        }
    };

}
