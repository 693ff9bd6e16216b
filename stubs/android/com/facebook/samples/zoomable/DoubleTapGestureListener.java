/*
 * Stand-in for the double-tap listener of Fresco's zoomable sample (com.facebook.samples.zoomable),
 * never published to a registry. A double tap zooms in around the tapped point, or back out when
 * zoomed; a single tap is a click on the view.
 */
package com.facebook.samples.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final ZoomableDraweeView draweeView;

    public DoubleTapGestureListener(ZoomableDraweeView draweeView) {
        this.draweeView = draweeView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return draweeView.performClick();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (draweeView.isZoomed()) {
            draweeView.zoomTo(1f, e.getX(), e.getY());
        } else {
            draweeView.zoomTo(ZoomableDraweeView.MAX_SCALE, e.getX(), e.getY());
        }
        return true;
    }
}
