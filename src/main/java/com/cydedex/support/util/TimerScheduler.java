/*
 * Runs listener callbacks on the handler's thread, either once after a delay or repeatedly. tasks
 * holds at most one task per listener; one-shot tasks post a delayed message, and repeating tasks
 * run a daemon java.util.Timer that only posts messages, so every onTimer call happens in
 * handleMessage. handleMessage removes a one-shot task from tasks before calling fire, and fire
 * runs only if the task was still active. A listener can be scheduled again only after its entry
 * is removed by cancel, cancelAll or a one-shot firing.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class TimerScheduler {

    /**
     * A scheduled entry that can be stopped, queried and fired by handleMessage.
     */
    public interface ScheduledTask {
        public void stop();

        public void fire();

        public boolean isActive();
    }

    public interface TimerListener {
        /**
         * count is 1 for a one-shot task and counts up from 1 for a repeating one.
         */
        public void onTimer(int count);
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so the scheduler
     * must be created on a thread that has one.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            ScheduledTask task;
            boolean active = false;
            switch (msg.what) {
            case MSG_TIMER_EVENT:
                task = (ScheduledTask) msg.obj;
                // Read before cancel, because cancel stops the task and clears its flag.
                active = task.isActive();
                if (task instanceof HandlerTask) {
                    // one-shot tasks are removed before they fire; a stale message of a cancelled
                    // task leaves a newer task of the same listener in place
                    HandlerTask hTask = (HandlerTask) task;
                    if (tasks.get(hTask.listener) == hTask) {
                        cancel(hTask.listener);
                    }
                }

                // A message that was already queued when stop ran is dropped here.
                if (active) {
                    task.fire();
                }
                break;
            default:
                break;
            }
        }
    };
    /**
     * Keyed by listener; scheduling a listener already present is ignored.
     */
    final Map<TimerListener, ScheduledTask> tasks = new HashMap<TimerListener, ScheduledTask>();
    static final int MSG_TIMER_EVENT = 0x10;

    public boolean hasTask(TimerListener target) {
        return target == null ? false : tasks.containsKey(target);
    }

    public Set<TimerListener> getTargets() {
        // A live view of the keys, so calling cancel while iterating it throws
        // ConcurrentModificationException.
        return tasks.keySet();
    }

    public void scheduleOnce(TimerListener target, long delay) {
        if (target == null || tasks.containsKey(target)) {
            return;
        }

        HandlerTask task = new HandlerTask(handler, target);
        tasks.put(target, task);
        task.start(delay, 0x00ffffff);
    }

    public void scheduleRepeating(TimerListener target, long period) {
        // The period also serves as the first delay.
        scheduleRepeating(target, period, period);
    }

    public void scheduleRepeating(TimerListener target, long delay, long period) {
        if (target == null || tasks.containsKey(target)) {
            return;
        }
        TimerThread task = new TimerThread(handler, target);
        tasks.put(target, task);
        // Timer.schedule throws IllegalArgumentException for a negative delay or a period of 0 or
        // less.
        task.start(delay, period);
    }

    public void cancel(TimerListener target) {
        if (tasks.containsKey(target)) {
            // Stopping keeps a message already queued for this task from firing.
            tasks.remove(target).stop();
        }
    }

    public void cancelAll() {
        Collection<ScheduledTask> c = tasks.values();
        // Every task is stopped before the map is cleared.
        for (ScheduledTask task : c) {
            task.stop();
        }
        tasks.clear();
    }

    static class HandlerTask implements ScheduledTask {
        private boolean scheduled = false;
        private final Handler handler;
        private final TimerListener listener;

        public HandlerTask(Handler handler, TimerListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public void start(long delay, long period) {
            // Guards against posting a second message for the same task.
            if (!scheduled) {
                scheduled = true;
                Message message = Message.obtain(handler, MSG_TIMER_EVENT, this);
                handler.sendMessageDelayed(message, delay);
            }
        }

        @Override
        public void stop() {
            // The posted message stays queued; handleMessage then sees isActive as false and skips
            // fire.
            scheduled = false;
        }

        @Override
        public boolean isActive() {
            return scheduled;
        }

        @Override
        public void fire() {
            listener.onTimer(1);
        }
    }

    static class TimerThread extends Timer implements ScheduledTask {
        private boolean scheduled = false;
        private int count = 0;

        /**
         * Runs on the Timer's own thread and only posts a message, so the listener runs on the
         * handler's thread.
         */
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_TIMER_EVENT, TimerThread.this);
                handler.sendMessage(message);
            }
        };
        private final Handler handler;
        private final TimerListener listener;

        public TimerThread(Handler handler, TimerListener listener) {
            // A daemon Timer thread does not keep the process alive.
            super(true);
            this.handler = handler;
            this.listener = listener;
        }

        public void start(long delay, long period) {
            if (!scheduled) {
                scheduled = true;
                super.schedule(timerTask, delay, period);
            }
        }

        @Override
        public void stop() {
            scheduled = false;
            // Cancelling the Timer ends its thread, and a cancelled Timer cannot be scheduled
            // again, so a stopped instance is discarded.
            timerTask.cancel();
            super.cancel();
        }

        @Override
        public boolean isActive() {
            return scheduled;
        }

        @Override
        public void fire() {
            // The count rises by one on each fire, starting at 1.
            listener.onTimer(++count);
        }
    }
}
