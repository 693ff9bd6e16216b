package com.cydedex.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on its own threads: parse() on a worker thread, then onResult() on the main thread.
 * After stop() no further task starts and no pending result is delivered.
 */
public class RequestWorker {

    private static final AtomicInteger threadCount = new AtomicInteger();

    private final ExecutorService executor;
    private volatile boolean stopped = false;

    public RequestWorker(int threads) {
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RequestWorker-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Queues one task.
     *
     * @return the handle of the queued task (the listener itself when it is a TaskHandle), or null
     *         when the worker is stopped
     */
    public TaskHandle send(int token, Object param, ResponseListener listener) {
        Task task = new Task(token, param, listener);
        try {
            task.future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            return null;
        }
        return listener instanceof TaskHandle ? (TaskHandle) listener : task;
    }

    /**
     * Queues one task; the same as {@link #send(int, Object, ResponseListener)}.
     */
    public TaskHandle submit(int token, Object param, ResponseListener listener) {
        return send(token, param, listener);
    }

    public void stop() {
        stopped = true;
        executor.shutdownNow();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * A queued task. Cancelling and stopping go to the listener when it supports them; otherwise a
     * task that has not run yet is dropped and its result is not delivered.
     */
    class Task implements Runnable, TaskHandle {
        final int token;
        final Object param;
        final ResponseListener listener;
        volatile Future<?> future;
        volatile boolean cancelled = false;

        Task(int token, Object param, ResponseListener listener) {
            this.token = token;
            this.param = param;
            this.listener = listener;
        }

        @Override
        public void run() {
            Object result = null;
            try {
                result = listener.parse(token, param);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (stopped || cancelled) {
                return;
            }
            final Object value = result;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped && !cancelled) {
                        listener.onResult(value);
                    }
                }
            });
        }

        @Override
        public boolean cancel() {
            if (listener instanceof Checkable) {
                return ((Checkable) listener).cancel();
            }
            cancelled = true;
            return future != null && future.cancel(false);
        }

        @Override
        public boolean stop() {
            if (listener instanceof Stoppable) {
                return ((Stoppable) listener).stop();
            }
            return stopped || cancelled;
        }
    }
}
