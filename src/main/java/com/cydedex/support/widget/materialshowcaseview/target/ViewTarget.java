package com.cydedex.support.widget.materialshowcaseview.target;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Defines the View that is the target for the {@link MaterialShowcaseView}
 */
public class ViewTarget implements Target {

    private final View mView;

    public ViewTarget(View view) {
        this.mView = view;
    }

    public ViewTarget(int id, Activity activity) {
        // Must run after the activity's content view is set. An id not found in its hierarchy
        // leaves mView null, and then getPoint and getBounds throw.
        this.mView = activity.findViewById(id);
    }

    /**
     * @return where the circle should be placed
     */
    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);

        // Gives the view's centre in window coordinates, using integer halves. A 50x30 view at
        // (100, 200) gives (125, 215).
        int x = location[0] + mView.getWidth() / 2;
        int y = location[1] + mView.getHeight() / 2;

        return new Point(x, y);
    }

    /**
     * @return a rect that will be avoided when showing the text
     */
    @Override
    public Rect getBounds() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);

        // Uses the measured size, so the view must have been measured. The rect is in window
        // coordinates, the same space as getPoint.
        return new Rect(location[0], location[1], location[0] + mView.getMeasuredWidth(),
                location[1] + mView.getMeasuredHeight());
    }
}
