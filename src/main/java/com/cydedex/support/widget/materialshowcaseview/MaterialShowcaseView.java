package com.cydedex.support.widget.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydedex.support.widget.materialshowcaseview.target.Target;
import com.cydedex.support.widget.materialshowcaseview.target.ViewTarget;

/**
 * Full-window mask over an activity with a see-through circle or rectangle on the target view,
 * to point a user at it. It blocks touches to the views below; with dismiss-on-touch a touch
 * removes it. The listener hears when it appears and when it goes, with the item and page
 * indexes it was built with. Build it with Builder.
 */
public class MaterialShowcaseView extends FrameLayout {

    /** setForceLocation value: a rectangle highlight spans the full width of the window. */
    public static final int LOCATION_FULL_WIDTH = 2;

    private static final int DEFAULT_MASK_COLOUR = 0xB3000000;

    private final int itemIndex;
    private final int pageIndex;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];

    private Target target;
    private IShowcaseListener listener;
    private boolean dismissOnTouch;
    private boolean rectangleShape;
    private int circleRadius;
    private int forceLocation;
    private boolean dismissed;

    private MaterialShowcaseView(Context context, int itemIndex, int pageIndex) {
        super(context);
        this.itemIndex = itemIndex;
        this.pageIndex = pageIndex;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        maskPaint.setColor(DEFAULT_MASK_COLOUR);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The radius of a circle without a given one follows the target's size.
        circleRadius = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        if (target == null) {
            return;
        }
        // The target's coordinates are in the window; this view may not start at its origin.
        getLocationInWindow(location);
        if (rectangleShape) {
            Rect bounds = target.getBounds();
            bounds.offset(-location[0], -location[1]);
            if (forceLocation == LOCATION_FULL_WIDTH) {
                bounds.left = 0;
                bounds.right = getWidth();
            }
            canvas.drawRect(bounds, erasePaint);
        } else {
            Point point = target.getPoint();
            int radius = circleRadius;
            if (radius < 0) {
                Rect bounds = target.getBounds();
                radius = Math.max(bounds.width(), bounds.height()) / 2;
            }
            canvas.drawCircle(point.x - location[0], point.y - location[1], radius, erasePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    /**
     * Removes the showcase and tells the listener; does nothing the second time.
     */
    public void hide() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onShowcaseDismissed(itemIndex, pageIndex, this);
        }
    }

    private void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShowcaseDisplayed(itemIndex, pageIndex, this);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        /**
         * itemIndex and pageIndex are handed back to the listener.
         */
        public Builder(Activity activity, int itemIndex, int pageIndex) {
            this.activity = activity;
            this.showcaseView = new MaterialShowcaseView(activity, itemIndex, pageIndex);
        }

        public Builder setTarget(View view) {
            showcaseView.target = new ViewTarget(view);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.listener = listener;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder withRectangleShape() {
            showcaseView.rectangleShape = true;
            return this;
        }

        public Builder withCircleShape(int radius) {
            showcaseView.rectangleShape = false;
            showcaseView.circleRadius = radius;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskPaint.setColor(maskColour);
            return this;
        }

        /**
         * See LOCATION_FULL_WIDTH.
         */
        public Builder setForceLocation(int location) {
            showcaseView.forceLocation = location;
            return this;
        }

        public MaterialShowcaseView show() {
            showcaseView.show(activity);
            return showcaseView;
        }
    }
}
