/*
 * Walks the user through choosing how many devices to add, from 1 to 255, before the Wi-Fi step.
 * The plus and minus views change a count held in memory and redraw the label. Submit writes the
 * count into statusInfo.totalDeviceCount and opens WifiConfigFragment with the same count. That
 * way the QR payload and the later device search both see the number the user chose.
 */
package com.cydedex.ui.devadd.setup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDevBaseFragment {

    private View plusButton;
    private View minusButton;
    private View submitButton;
    private TextView countText;

    /**
     * Starts at 1 and is kept within 1 to 255 by the checks in the click listener.
     */
    private int count = 1;

    /**
     * Passes the status info under the "status_info" argument key, the same key the other setup
     * screens use.
     */
    public static IpcCountFragment newInstance(StatusInfo statusInfo) {
        
        Logger.logCall();
        IpcCountFragment fragment = new IpcCountFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    @Override
    protected void initViews() {

        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);
        // Shows the starting count so the label matches the field before any tap.
        countText.setText("" + count);

        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            switch (v.getId())
            {
            case R.id.btn_submit:
                // Stored on statusInfo so the connect screen can stop searching once this many
                // devices have answered.
                statusInfo.totalDeviceCount = count;
                showOrHideFragment(WifiConfigFragment.newInstance(statusInfo, count), true);
                break;
            case R.id.iv_plus:
                // Upper bound: at 255 a tap on plus leaves the count and the label unchanged.
                if (count < 255) {
                    ++count;
                    countText.setText("" + count);
                }
                break;
            case R.id.iv_minus:
                // Lower bound: at 1 a tap on minus does nothing, so the count never reaches 0.
                if (1 < count) {
                    --count;
                    countText.setText("" + count);
                }
                break;
            }
        }
    };
}
