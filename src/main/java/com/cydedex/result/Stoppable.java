package com.cydedex.result;

/**
 * Reports whether the work behind this object has been stopped.
 */
public interface Stoppable {
    boolean isStopped();
}
