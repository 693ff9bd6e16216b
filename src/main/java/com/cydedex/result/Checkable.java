package com.cydedex.result;

/**
 * A task that can be called off. isValid() cancels the work and reports whether there was work to
 * cancel.
 */
public interface Checkable {
    boolean isValid();
}
