package com.cydedex.support.widget.cropper.edge;

import android.graphics.RectF;

/**
 * The four edges of the crop window, each holding its coordinate in view pixels (x for LEFT and
 * RIGHT, y for TOP and BOTTOM). There is one crop window at a time.
 */
public enum Edge {

    LEFT, TOP, RIGHT, BOTTOM;

    /** The crop window never gets narrower or lower than this. */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float mCoordinate;

    public void setCoordinate(float coordinate) {
        mCoordinate = coordinate;
    }

    public float getCoordinate() {
        return mCoordinate;
    }

    public static float getWidth() {
        return RIGHT.getCoordinate() - LEFT.getCoordinate();
    }

    public static float getHeight() {
        return BOTTOM.getCoordinate() - TOP.getCoordinate();
    }

    /**
     * Moves this edge to the touch position (x for LEFT/RIGHT, y for TOP/BOTTOM). The edge stays
     * inside imageRect, keeps MIN_CROP_LENGTH_PX from the opposite edge, and snaps onto the image
     * border when it comes within snapRadius of it.
     */
    public void adjustCoordinate(float x, float y, RectF imageRect, float snapRadius) {
        switch (this) {
            case LEFT:
                mCoordinate = clamp(x, imageRect.left, RIGHT.getCoordinate() - MIN_CROP_LENGTH_PX, snapRadius);
                break;
            case TOP:
                mCoordinate = clamp(y, imageRect.top, BOTTOM.getCoordinate() - MIN_CROP_LENGTH_PX, snapRadius);
                break;
            case RIGHT:
                mCoordinate = clampFromEnd(x, LEFT.getCoordinate() + MIN_CROP_LENGTH_PX, imageRect.right, snapRadius);
                break;
            case BOTTOM:
                mCoordinate = clampFromEnd(y, TOP.getCoordinate() + MIN_CROP_LENGTH_PX, imageRect.bottom, snapRadius);
                break;
        }
    }

    /**
     * Moves the edge by the given distance without any check.
     */
    public void offset(float distance) {
        mCoordinate += distance;
    }

    /** For LEFT and TOP: the image border is the lower bound. */
    private static float clamp(float value, float border, float limit, float snapRadius) {
        if (value - border < snapRadius) {
            value = border;
        }
        if (value > limit) {
            value = limit;
        }
        return Math.max(value, border);
    }

    /** For RIGHT and BOTTOM: the image border is the upper bound. */
    private static float clampFromEnd(float value, float limit, float border, float snapRadius) {
        if (border - value < snapRadius) {
            value = border;
        }
        if (value < limit) {
            value = limit;
        }
        return Math.min(value, border);
    }
}
