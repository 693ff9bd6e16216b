/*
 * Shows a popup from the top-left of the window, as wide as the parent view and as tall as the
 * screen, animated with the bottom popup style. show() creates the window only when none exists.
 * The cancel button, or any other dismissal, clears mPopupWnd so that show() can create it again.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cydedex.R;

public class NoVoiceMsgPopupWnd {

    private Context mContext;
    private View mCurrentView;
    private View mParentView;
    private PopupWindow mPopupWnd;

    public NoVoiceMsgPopupWnd(Context context, View parentView) {
        mContext = context;
        mParentView = parentView;
        initView();
    }

    private void initView() {
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_no_voice_msg, null);
        final View btn = mCurrentView.findViewById(R.id.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mPopupWnd && mPopupWnd.isShowing()){
                    mPopupWnd.dismiss();
                }
            }
        });
    }

    public void show() {
        if (null == mPopupWnd && null != mParentView) {
            // The width comes from the parent's current width, so the parent must already be laid
            // out to get a non-zero width.
            mPopupWnd = new PopupWindow(mCurrentView, mParentView.getWidth(), getScreenHeight(mContext));
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupWnd = null;
                }
            });
            mPopupWnd.setAnimationStyle(R.style.anim_popup_bottom_500);
            try {
                mPopupWnd.showAtLocation(mParentView, Gravity.TOP|Gravity.LEFT, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the default display's metrics on each call; the result is in pixels.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
}
