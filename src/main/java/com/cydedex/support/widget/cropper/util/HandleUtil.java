package com.cydedex.support.widget.cropper.util;

import android.graphics.PointF;

import com.cydedex.support.widget.cropper.handle.Handle;

/**
 * Finds the crop window handle under a touch and the offset between the touch and that handle.
 */
public class HandleUtil {

    /**
     * Corners win over sides and sides over the centre. A corner or side is hit within
     * targetRadius of it; the centre is hit anywhere inside the window. Returns null when the
     * touch hits nothing.
     */
    public static Handle getPressedHandle(float x, float y, float left, float top, float right, float bottom,
                                          float targetRadius) {
        if (isInCornerTargetZone(x, y, left, top, targetRadius)) {
            return Handle.TOP_LEFT;
        } else if (isInCornerTargetZone(x, y, right, top, targetRadius)) {
            return Handle.TOP_RIGHT;
        } else if (isInCornerTargetZone(x, y, left, bottom, targetRadius)) {
            return Handle.BOTTOM_LEFT;
        } else if (isInCornerTargetZone(x, y, right, bottom, targetRadius)) {
            return Handle.BOTTOM_RIGHT;
        } else if (isInHorizontalTargetZone(x, y, left, right, top, targetRadius)) {
            return Handle.TOP;
        } else if (isInHorizontalTargetZone(x, y, left, right, bottom, targetRadius)) {
            return Handle.BOTTOM;
        } else if (isInVerticalTargetZone(x, y, left, top, bottom, targetRadius)) {
            return Handle.LEFT;
        } else if (isInVerticalTargetZone(x, y, right, top, bottom, targetRadius)) {
            return Handle.RIGHT;
        } else if (x > left && x < right && y > top && y < bottom) {
            return Handle.CENTER;
        }
        return null;
    }

    /**
     * Stores in touchOffset the vector from the touch to the handle's own point (a corner, a side
     * or the window centre), so that later moves can add it back.
     */
    public static void getOffset(Handle handle, float x, float y, float left, float top, float right, float bottom,
                                 PointF touchOffset) {
        float touchOffsetX = 0;
        float touchOffsetY = 0;
        switch (handle) {
            case TOP_LEFT:
                touchOffsetX = left - x;
                touchOffsetY = top - y;
                break;
            case TOP_RIGHT:
                touchOffsetX = right - x;
                touchOffsetY = top - y;
                break;
            case BOTTOM_LEFT:
                touchOffsetX = left - x;
                touchOffsetY = bottom - y;
                break;
            case BOTTOM_RIGHT:
                touchOffsetX = right - x;
                touchOffsetY = bottom - y;
                break;
            case LEFT:
                touchOffsetX = left - x;
                break;
            case TOP:
                touchOffsetY = top - y;
                break;
            case RIGHT:
                touchOffsetX = right - x;
                break;
            case BOTTOM:
                touchOffsetY = bottom - y;
                break;
            case CENTER:
                touchOffsetX = (right + left) / 2f - x;
                touchOffsetY = (top + bottom) / 2f - y;
                break;
        }
        touchOffset.x = touchOffsetX;
        touchOffset.y = touchOffsetY;
    }

    private static boolean isInCornerTargetZone(float x, float y, float handleX, float handleY, float targetRadius) {
        return Math.abs(x - handleX) <= targetRadius && Math.abs(y - handleY) <= targetRadius;
    }

    private static boolean isInHorizontalTargetZone(float x, float y, float handleXStart, float handleXEnd,
                                                    float handleY, float targetRadius) {
        return x > handleXStart && x < handleXEnd && Math.abs(y - handleY) <= targetRadius;
    }

    private static boolean isInVerticalTargetZone(float x, float y, float handleX, float handleYStart,
                                                  float handleYEnd, float targetRadius) {
        return Math.abs(x - handleX) <= targetRadius && y > handleYStart && y < handleYEnd;
    }
}
