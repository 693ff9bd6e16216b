/*
 * Lets the user type a device id and submit it to the inherited requestDeviceInfo as a platform
 * serial, with no sku. The keyboard listener keeps a static flag that is true while the soft
 * keyboard is up, and scrolls the form to the bottom when the keyboard opens. If next is pressed
 * while the keyboard is up, the keyboard is hidden first and a handler message polls every 100 ms
 * until the flag reports it closed, then submits.
 */
package com.cydedex.ui.devadd.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.cydedex.R;
import com.cydedex.immersionbar.KeyboardListener;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.InputEditTextView;

public class ManualInputFragment extends ScanResultFragment {

    /**
     * Static, so every instance of this screen shares it; only the keyboard listener in initData
     * writes it, and it is true while the soft keyboard is showing.
     */
    private static boolean userInputEnabled = false;

    private ScrollView scrollView;
    private InputEditTextView deviceIdInput;
    private View nextButton;

    /**
     * Message codes that messageHandler tells apart by msg.what; the two values must stay
     * distinct.
     */
    private int scrollMessage = 1;
    private int hideKeyboardMessage = 2;

    public static ManualInputFragment newInstance(StatusInfo statusInfo) {
        ManualInputFragment fragment = new ManualInputFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan_input_device_id, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.add_product);
        scrollView = (ScrollView) findView(R.id.scroll_view);
        deviceIdInput = (InputEditTextView) findView(R.id.edit_device_id);
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userInputEnabled) {
                    submitDeviceId();
                } else {
                    hideKeyboard();
                    // Hiding the keyboard does not take effect at once, so submission waits for
                    // the listener to clear userInputEnabled; the handler checks again after 100
                    // ms.
                    messageHandler.sendEmptyMessageDelayed(hideKeyboardMessage, 100);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, 16).setOnKeyboardListener(new KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean isPopup, int keyboardHeight) {
                    // Recorded here so both the next button and the polling message can tell
                    // whether to wait for the keyboard to close.
                    userInputEnabled = isPopup;
                    if (isPopup) {
                        // The 200 ms delay gives the layout time to resize for the keyboard before
                        // scrolling, so the input and button end up visible.
                        messageHandler.sendEmptyMessageDelayed(scrollMessage, 200);
                    }
                }
            }).init();
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollMessage) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            } else if (msg.what == hideKeyboardMessage) {
                // Re-posts itself every 100 ms until the keyboard is reported closed, then submits
                // exactly once; if the keyboard never closes, polling continues until onDestroy
                // clears the queue.
                if (!userInputEnabled) {
                    submitDeviceId();
                } else {
                    messageHandler.sendEmptyMessageDelayed(hideKeyboardMessage, 100);
                }
            }
        }
    };

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(deviceIdInput.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued scroll and hide messages stops them from touching views or submitting
        // after the fragment is gone.
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
    }

    private void submitDeviceId() {
        String platformSn = deviceIdInput.getText().toString();
        // An empty field only shows a toast; no request is sent.
        if (TextUtils.isEmpty(platformSn)) {
            ResourceHelper.showShortToastRes(R.string.txt_adddev_type_qr_code_v2_scan_bar_code_manual_input_device_id_empty_tip);
        } else {
            requestDeviceInfo(null, platformSn);
        }
    }
}
