package com.cydedex.support.widget.cropper.handle;

import android.graphics.RectF;

import com.cydedex.support.widget.cropper.edge.Edge;

/**
 * The parts of the crop window that can be dragged: the four corners, the four sides and the
 * centre, which moves the whole window.
 */
public enum Handle {

    TOP_LEFT(Edge.LEFT, Edge.TOP),
    TOP_RIGHT(Edge.RIGHT, Edge.TOP),
    BOTTOM_LEFT(Edge.LEFT, Edge.BOTTOM),
    BOTTOM_RIGHT(Edge.RIGHT, Edge.BOTTOM),
    LEFT(Edge.LEFT, null),
    TOP(null, Edge.TOP),
    RIGHT(Edge.RIGHT, null),
    BOTTOM(null, Edge.BOTTOM),
    CENTER(null, null);

    private final Edge mHorizontalEdge;
    private final Edge mVerticalEdge;

    Handle(Edge horizontalEdge, Edge verticalEdge) {
        mHorizontalEdge = horizontalEdge;
        mVerticalEdge = verticalEdge;
    }

    /**
     * Moves the edges this handle holds to (x, y); for CENTER (x, y) is the new centre of the
     * window, which keeps its size and stays inside imageRect.
     */
    public void updateCropWindow(float x, float y, RectF imageRect, float snapRadius) {
        if (this == CENTER) {
            float left = Edge.LEFT.getCoordinate();
            float top = Edge.TOP.getCoordinate();
            float right = Edge.RIGHT.getCoordinate();
            float bottom = Edge.BOTTOM.getCoordinate();
            float dx = x - (left + right) / 2f;
            float dy = y - (top + bottom) / 2f;
            // Keep the moved window inside the image.
            dx = Math.max(imageRect.left - left, Math.min(dx, imageRect.right - right));
            dy = Math.max(imageRect.top - top, Math.min(dy, imageRect.bottom - bottom));
            Edge.LEFT.offset(dx);
            Edge.RIGHT.offset(dx);
            Edge.TOP.offset(dy);
            Edge.BOTTOM.offset(dy);
            return;
        }
        if (mHorizontalEdge != null) {
            mHorizontalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
        }
        if (mVerticalEdge != null) {
            mVerticalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
        }
    }
}
