/*
 * ViewPager that tells taps apart from drags and reports whether auto-looping may run.
 * onTouchEvent records the down X, marks a drag once horizontal travel passes 50 px, and notifies
 * the OnItemDownListener on a tap. It also clears canAutoLoop while a finger is on the pager, and
 * callers poll getAutoLoopFlag() to decide whether to advance pages.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LoopViewPager extends ViewPager {
	
	private boolean canAutoLoop = true;
	 
    private final static int CLICK = 1;  
    private final static int DRAG = 2;  
    private int mode = CLICK;  
  
    private float mDownX;  
	
	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnItemSelListener(OnItemDownListener listener){
		this.mListener = listener;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 水平滑动距离大于50时判定为拖动，不为点击事件
        float mMoveX = event.getX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mode = CLICK;
            mDownX = mMoveX;
            canAutoLoop = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Once DRAG is set, it stays until the next ACTION_DOWN, even if the finger comes
            // back.
            if (mode == CLICK && Math.abs(mMoveX - mDownX) > 50) {
                mode = DRAG;
            }
            canAutoLoop = false;
            break;
        case MotionEvent.ACTION_UP:
            if (mode == CLICK) {
            	// Travel is checked again at release because a tap may produce no MOVE events.
            	// Example: down at 100 and up at 130 reports a tap. Up at exactly 150 is neither a
            	// drag nor a tap.
            	if(Math.abs(mMoveX - mDownX) < 50 && null != mListener){
            		mListener.onItemDownChanged();
            	}
            }
            canAutoLoop = true;
            break;
        case MotionEvent.ACTION_CANCEL:
        	canAutoLoop = true;
        	break;
        case MotionEvent.ACTION_OUTSIDE:
            break;
        }
        // Always passes the event on, so normal paging still works alongside the tap detection.
        return super.onTouchEvent(event);
    }

	private OnItemDownListener mListener;
	 /** 
     * ViewPager的item点击监听。 
     */  
    public interface OnItemDownListener {  
        /**
         * 通知item点击
         */
        void onItemDownChanged();  
    } 

	public boolean getAutoLoopFlag() {
		return canAutoLoop;
	}
	
}
