/*
 * Reports drag direction changes on a ListView to a registered OnScrollChange while leaving touch
 * handling to ListView. Each MOVE compares its y with the previous event's y, and CurrentStatus
 * remembers the last reported direction so that a callback fires only when the direction turns.
 * ACTION_UP resets the tracking for the next gesture.
 */
package com.cydedex.support.widget.device_swipe;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class DeviceListView extends ListView {

    /**
     * The first MOVE after a reset only records its position and reports nothing.
     */
    boolean isFrist = true;
    float fristY;         //选中的起点
    float lastY ;         //选中的结束点
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public DeviceListView(Context context) {
        super(context);
    }

    public DeviceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    enum status{
        STATUS_IDLE,
        STATUS_UP,
        STATUS_DOWN
    }

    status CurrentStatus = status.STATUS_IDLE;


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                    fristY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                lastY = ev.getY();
                if(isFrist){
                    isFrist = false;
                }else{
                    // Example: a previous y of 100 and a current y of 130 give 30, so ScrollDown
                    // fires. A later move to 140 stays silent, and a move to 120 gives -20 and
                    // fires ScrollUp. A zero difference counts as up.
                    if(lastY - fristY > 0){
                        if(CurrentStatus != status.STATUS_DOWN){
                            CurrentStatus = status.STATUS_DOWN;
                            if(listener != null){
                                listener.ScrollDown();
                            }
                        }
                    }else{
                        if(CurrentStatus != status.STATUS_UP) {
                            CurrentStatus = status.STATUS_UP;
                            if(listener != null){
                                listener.ScrollUp();
                            }
                        }
                    }
                }
                // Re-basing here makes each comparison between consecutive events rather than
                // against the gesture's start.
                fristY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                fristY = 0;         //选中的起点
                lastY = 0;         //选中的结束点
                isFrist = true;
                CurrentStatus = status.STATUS_IDLE;
                break;
        }
        // Tracking never consumes events, so list scrolling is unaffected.
        return super.onTouchEvent(ev);
    }

    public interface OnScrollChange{
        void ScrollUp();
        void ScrollDown();
    }

    OnScrollChange listener;

    public void setOnScrollListener(OnScrollChange listener) {
        this.listener = listener;
    }



}
