package com.cydedex.support.widget.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * What a showcase highlights, in window coordinates.
 */
public interface Target {

    /**
     * The centre of the highlight.
     */
    Point getPoint();

    /**
     * The area of the highlight.
     */
    Rect getBounds();
}
