package com.cydedex.support.widget.cropper;

/**
 * Told when a finger goes down on a crop view and when it lifts (or the gesture is cancelled).
 */
public interface CropTouchStatus {

    void onTouchDown();

    void onTouchUp();
}
