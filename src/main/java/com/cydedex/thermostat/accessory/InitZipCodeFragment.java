/*
 * Asks for a five-character zip code for the thermostat and passes it, with the device, to
 * InitNameFragment. A global layout listener estimates from the visible display frame whether the
 * soft keyboard is open. When it is, the listener hooks immersionBar's keyboard listener, which
 * records the state in keyboardShown and scrolls the input into view. Next submits directly when
 * the keyboard is down; otherwise it hides the keyboard and polls through the handler every 100 ms
 * until keyboardShown turns false, then submits.
 */
package com.cydedex.thermostat.accessory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.immersionbar.KeyboardListener;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.GridEditText;

public class InitZipCodeFragment extends SwipeBackFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private GridEditText zipCodeInput;
    private View nextView;
    private ScrollView scrollView;

    private DeviceItem deviceItem;

    /**
     * Static, so the keyboard state is shared by every instance of this fragment rather than held
     * per screen.
     */
    private static boolean keyboardShown = false;

    public static InitZipCodeFragment newInstance(DeviceItem deviceItem) {
        InitZipCodeFragment fragment = new InitZipCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_init_zip_code, null);
    }

    @Override
    protected void initViews() {
        scrollView = (ScrollView) findView(R.id.scroll_view);
        zipCodeInput = (GridEditText) findView(R.id.get_zip_code);
        // Watch layout changes to detect the soft keyboard
        zipCodeInput.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Enables next only while the grid reports complete input; next starts disabled below.
        zipCodeInput.setOnInputFinishListener(new GridEditText.OnInputFinishListener() {
            @Override
            public void onInputFinish(boolean isComplete, String text) {
                nextView.setEnabled(isComplete);
            }
        });

        nextView = findView(R.id.tv_next);
        nextView.setEnabled(false);
        nextView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_thermostat_init_1);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                if(!keyboardShown) {
                    submitZipCode();
                } else {
                    hideKeyboard();
                    handler.sendEmptyMessageDelayed(showKeyboardMsg, 100);
                }
                break;
        }
    }

    private void submitZipCode() {
        String zipCode = zipCodeInput.getText().toString();
        // Rejects any text that is not exactly 5 characters, for example 4 digits, and leaves the
        // user on this screen with no message.
        if(TextUtils.isEmpty(zipCode) || zipCode.length() != 5) {
            return;
        }
        startFragment(InitNameFragment.newInstance(deviceItem, zipCode));
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(zipCodeInput.getWindowToken(), 0);
    }

    /**
     * Message codes for the handler: 1 scrolls the scroll view to its bottom, and 2 is the poll
     * that waits for the keyboard to close before submitting.
     */
    private int scrollToBottomMsg = 0x1;
    private int showKeyboardMsg = 0x2;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollToBottomMsg) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if(msg.what == showKeyboardMsg) {
                if (!keyboardShown) {
                    submitZipCode();
                } else {
                    // The keyboard is still reported open, so the check runs again after another
                    // 100 ms; the loop ends only when the keyboard listener sets keyboardShown to
                    // false.
                    handler.sendEmptyMessageDelayed(showKeyboardMsg, 100);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any queued scroll and poll messages so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public boolean onBackPressed() {
        showKeyboard();
        return super.onBackPressed();
    }

    /**
     * Requests the soft input with SHOW_FORCED and then immediately asks to hide it from the
     * input's window.
     */
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(zipCodeInput, InputMethodManager.SHOW_FORCED);
        inputMethodManager.hideSoftInputFromWindow(zipCodeInput.getWindowToken(), 0);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        // Treats the keyboard as open when the hidden strip is more than a third of the root
        // height: a 1920 px root with a visible bottom of 1100 gives 820 > 640, so open; a bottom
        // of 1800 gives 120, so closed.
        int screenHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();
        int heightDifference = screenHeight - r.bottom;
        boolean keyboardOpened = false;
        if (heightDifference > (screenHeight / 3)) {
            keyboardOpened = true;
        } else {
            keyboardOpened = false;
        }
        // immersionBar is inherited; without it no keyboard listener is installed and
        // keyboardShown keeps its last value.
        if(immersionBar == null) {
            return;
        }
        if (keyboardOpened) {
            // Each layout pass with the keyboard open registers the listener again and calls init
            // on the bar again.
            immersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE).setOnKeyboardListener(new KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean isPopup, int keyboardHeight) {
                    // keyboardShown is written only here, from the bar's listener, not from the
                    // height test above.
                    keyboardShown = isPopup;
                    if (isPopup) {
                        // Scroll to the bottom so the input area stays visible
                        handler.sendEmptyMessageDelayed(scrollToBottomMsg, 200L);
                    }
                }
            }).init();
        }
    }
}
