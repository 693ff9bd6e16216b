package com.cydedex.result;

/**
 * Stops the work behind this object.
 */
public interface Stoppable {
    boolean stop();
}
