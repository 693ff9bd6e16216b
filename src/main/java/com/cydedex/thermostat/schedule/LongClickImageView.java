/*
 * Makes an image view fire a listener over and over while it is held down. A long click starts a
 * new thread that polls the pressed state and posts messages to a handler. The handler holds the
 * view weakly and calls the listener on the thread that created the view. The listener can be
 * replaced at any time, and while it is null the ticks are dropped.
 */
package com.cydedex.thermostat.schedule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LongClickImageView extends ImageView {
    private RepeatListener repeatListener;
    private long repeatInterval;
    private RepeatHandler repeatHandler;

    public LongClickImageView(Context context) {
        super(context);
        initView();
    }

    public LongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LongClickImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // The no-argument Handler binds to the constructing thread's looper, so onRepeat runs on
        // that thread and not on the polling thread.
        repeatHandler = new RepeatHandler(this);
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                (new Thread(new RepeatRunnable())).start();
                // Returning true consumes the long click, so no ordinary click follows it.
                return true;
            }
        });
    }

    public void setLongClickRepeatListener(RepeatListener listener, long interval) {
        repeatListener = listener;
        repeatInterval = interval;
    }

    public void setLongClickRepeatListener(RepeatListener listener) {
        setLongClickRepeatListener(listener, 100L);
    }

    public interface RepeatListener {
        void onRepeat();
    }

    private static class RepeatHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep the view alive; after the view is
         * collected, each message does nothing.
         */
        private WeakReference<LongClickImageView> viewRef;

        RepeatHandler(LongClickImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LongClickImageView view = viewRef.get();
            if (view != null && view.repeatListener != null) {
                view.repeatListener.onRepeat();
            }
        }
    }

    private class RepeatRunnable implements Runnable {
        private int pressCount;

        @Override
        public void run() {
            // polls five times per interval and notifies the listener on every fifth poll while pressed
            while (isPressed()) {
                pressCount++;
                // With the 100 ms default, each sleep is 20 ms and every fifth poll posts. The
                // first tick comes after about 80 ms and the later ones about every 100 ms, until
                // the press ends.
                if (pressCount % 5 == 0) {
                    repeatHandler.sendEmptyMessage(1);
                }
                SystemClock.sleep(repeatInterval / 5L);
            }
        }
    }
}
