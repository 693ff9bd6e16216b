/*
 * Repeats an action for as long as the image view is held after a long press. The long-click
 * listener starts a background thread that polls isPressed() and posts messages to MyHandler.
 * MyHandler then runs the listener's repeatAction() on the thread that created the view.
 * setLongClickRepeatListener supplies the listener and the interval.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * on Long Click,only invoke onClick,but can't call action repeat.
 * Use new LongClickImageView,and setLongClickRepeatListener() to call repeat action.
 */
public class LongClickImageView extends ImageView {
    private long intervalTime;
    private LongClickRepeatListener repeatListener;
    private MyHandler handler;

    /**
     * constructors
     */
    public LongClickImageView(Context context) {
        super(context);
        init();
    }

    public LongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LongClickImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        handler = new MyHandler(this);
        // Returning true consumes the long press, so releasing the finger afterwards does not also
        // fire a normal click.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new Thread(new LongClickThread()).start();
                return true;
            }
        });
    }

    /**
     * interval in ms between repeat actions.
     */
    public void setLongClickRepeatListener(LongClickRepeatListener listener, long interval) {
        repeatListener = listener;
        intervalTime = interval;
    }

    /**
     * set long click listener.working intervalTime: 100ms.
     */
    public interface LongClickRepeatListener {
        public void repeatAction();
    }

    public void setLongClickRepeatListener(LongClickRepeatListener listener) {
        setLongClickRepeatListener(listener, 100);
    }

    private class LongClickThread implements Runnable {
        private int num = 0;

        /**
         * Sleeps a fifth of the interval on each pass and posts on every fifth pass, so a release
         * is noticed quickly while the action still runs once per interval. With the default 100
         * ms: sleeps are 20 ms, the first action comes at about 80 ms, then one every 100 ms.
         */
        public void run() {
            while (isPressed()) {
                num++;
                if (num % 5 == 0) handler.sendEmptyMessage(1);
                SystemClock.sleep(intervalTime / 5);
            }
        }
    }

    /**
     * use WeakReference to avoid memory leak,and handle repeat implements
     */
    private static class MyHandler extends Handler {
        private WeakReference<LongClickImageView> ref;

        MyHandler(LongClickImageView view) {
            ref = new WeakReference<>(view);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LongClickImageView view = ref.get();
            if (null == view) return;
            if (null != view.repeatListener) view.repeatListener.repeatAction();
        }
    }
}
