package com.cydedex.result;

/**
 * The two halves of a task run by a {@link RequestWorker}.
 */
public interface ResponseListener {
    /**
     * Runs on the worker thread.
     *
     * @param token the value the task was sent with
     * @param param the object the task was sent with
     * @return the result handed to {@link #onResult(Object)}
     */
    Object parse(int token, Object param);

    /**
     * Runs on the main thread with the value parse returned.
     */
    void onResult(Object result);
}
