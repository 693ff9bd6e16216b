/*
 * Shows a full-screen popup in which the user picks a temperature with a NumberPicker and confirms
 * it. initView inflates the layout and wires the background and confirm views to onClick. show
 * opens the window below the parent view, and confirm passes the picked value to the registered
 * OnValueChangeListener before the window closes. The picker range depends on language: 15 to 37
 * for Chinese, 59 to 98 otherwise.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;

public class TemperatureProtectPopupWnd implements View.OnClickListener {

    private View mCurrentView;
    private Context mContext;
    private PopupWindow mPopupWnd;
    private View mParentView;

    private NumberPicker mNumberPicker;

    private View mBackground, mBtnConfirm;

    public TemperatureProtectPopupWnd(Context context, View parentView, int tempValue) {
        mContext = context;
        mParentView = parentView;
        initView(tempValue);
    }

    /**
     * The range is set before the starting value, so tempValue is applied within the
     * language-dependent bounds.
     */
    private void initView(int tempValue) {
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_temperature_protect, null);

        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);

        mNumberPicker = (NumberPicker) mCurrentView.findViewById(R.id.number_picker);
        mNumberPicker.setMinValue(getMinValue());
        mNumberPicker.setMaxValue(getMaxValue());
        mNumberPicker.setValue(tempValue);

        mBtnConfirm = mCurrentView.findViewById(R.id.iv_confirm);
        mBtnConfirm.setOnClickListener(this);
    }

    public interface OnValueChangeListener {
        public void onResult(int newVal);
    }

    private OnValueChangeListener mOnValueChangeListener;

    public void setOnValueChangeListener(OnValueChangeListener l) {
        this.mOnValueChangeListener = l;
    }

    /**
     * Does nothing while a window already exists or when there is no parent, so repeated calls
     * open at most one popup; the dismiss listener clears the field so that a later show builds a
     * fresh window.
     */
    public void show() {
        if(mPopupWnd == null && mParentView != null) {
            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWnd.setFocusable(true);
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupWnd = null;
                }
            });

            try {
                mPopupWnd.showAsDropDown(mParentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return (mPopupWnd != null && mPopupWnd.isShowing());
    }

    public void dismiss() {
        if(mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    private void confirm() {
        int newValue = mNumberPicker.getValue();
        if(mOnValueChangeListener != null) {
            mOnValueChangeListener.onResult(newValue);
        }
    }

    /**
     * A tap on the background closes the popup without reporting. The confirm button reports the
     * current picker value, even if unchanged, and then closes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.event_filter_background:
                dismiss();
                break;
            case R.id.iv_confirm:
                confirm();
                dismiss();
                break;
        }
    }

    /**
     * Evaluated only in initView, so a later language change does not alter an existing picker's
     * range.
     */
    private int getMinValue() {
        return (TextUtil.isChineseLanguage()) ? 15 : 59;
    }

    private int getMaxValue() {
        return (TextUtil.isChineseLanguage()) ? 37 : 98;
    }
}
