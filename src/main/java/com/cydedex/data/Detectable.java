package com.cydedex.data;

/**
 * Devices whose motion detection (microwave_switch) can be read and switched.
 */
public interface Detectable {

    boolean isDetecton();

    void setDetect(int value);
}
