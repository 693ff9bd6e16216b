package com.cydedex.result;

/**
 * A task that can be called off. cancel() cancels the work and reports whether there was work to
 * cancel.
 */
public interface Checkable {
    boolean cancel();
}
