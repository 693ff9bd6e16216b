package com.cydedex.library.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydedex.library.base.SwipeBackFragment;

import java.util.List;

/**
 * Lets the user drag a page away from the left edge. Hosting an activity, it wraps the decor
 * view's content and finishes the activity once the drag passes the threshold. Hosting a fragment,
 * it wraps the fragment's view, shows the page underneath while dragging and pops the fragment.
 */
public class SwipeBackLayout extends FrameLayout {
    /**
     * Share of the width the page must be dragged past before it is closed on release.
     */
    private static final float SCROLL_THRESHOLD = 0.3f;
    /**
     * A fling faster than this (px/s) closes the page wherever it is released.
     */
    private static final int MIN_FLING_VELOCITY = 400;
    private static final int SCRIM_COLOR = 0x99000000;

    private ViewDragHelper dragHelper;
    private View contentView;
    private Activity activity;
    private SwipeBackFragment fragment;
    /**
     * Page underneath a swiped fragment, shown only while its view is uncovered.
     */
    private Fragment preFragment;
    private boolean enableGesture = true;
    private float scrollPercent;
    private float scrimOpacity;
    private int contentLeft;
    private Rect tmpRect = new Rect();

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        float density = getResources().getDisplayMetrics().density;
        dragHelper.setMinVelocity(MIN_FLING_VELOCITY * density);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    public boolean getEnableValue() {
        return enableGesture;
    }

    /**
     * Moves the decor view's child into this layout and puts this layout in its place.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // The window itself is see-through, so the page takes the theme's window background.
        TypedArray array = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        decorChild.setBackgroundResource(array.getResourceId(0, 0));
        array.recycle();
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    public void attachToFragment(SwipeBackFragment fragment, View view) {
        this.fragment = fragment;
        // A reused view may still sit in this layout from the last time it was created.
        if (view.getParent() != this) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view);
        }
        contentView = view;
    }

    /**
     * Called when the hosting fragment is hidden: a page underneath that was uncovered by a drag
     * is hidden again and the content goes back to its place.
     */
    public void hiddenFragment() {
        hidePreFragment();
        if (contentView != null) {
            contentView.offsetLeftAndRight(-contentView.getLeft());
        }
        contentLeft = 0;
        scrollPercent = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture) {
            return super.onInterceptTouchEvent(ev);
        }
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            // ViewDragHelper loses track of pointers that went down before it saw them.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps a page that is being dragged where the finger left it.
        if (contentView != null && contentLeft != 0) {
            contentView.layout(contentLeft, contentView.getTop(), contentLeft + contentView.getMeasuredWidth(), contentView.getBottom());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean drawContent = child == contentView;
        boolean ret = super.drawChild(canvas, child, drawingTime);
        if (drawContent && scrimOpacity > 0 && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            // Darkens the uncovered strip left of the page, fading out as the page leaves.
            child.getHitRect(tmpRect);
            int alpha = (int) (((SCRIM_COLOR & 0xff000000) >>> 24) * scrimOpacity);
            canvas.save();
            canvas.clipRect(0, 0, tmpRect.left, getHeight());
            canvas.drawColor(alpha << 24 | (SCRIM_COLOR & 0xffffff));
            canvas.restore();
        }
        return ret;
    }

    @Override
    public void computeScroll() {
        scrimOpacity = 1 - scrollPercent;
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private void showPreFragment() {
        if (fragment == null || preFragment != null) {
            return;
        }
        FragmentManager manager = fragment.getFragmentManager();
        if (manager == null) {
            return;
        }
        // The page below is the last fragment added before this one whose view was hidden.
        List<Fragment> fragments = manager.getFragments();
        int index = fragments.indexOf(fragment);
        for (int i = index - 1; i >= 0; i--) {
            Fragment candidate = fragments.get(i);
            if (candidate != null && candidate.getView() != null) {
                preFragment = candidate;
                candidate.getView().setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    private void hidePreFragment() {
        if (preFragment != null && preFragment.getView() != null && preFragment.isHidden()) {
            preFragment.getView().setVisibility(View.GONE);
        }
        preFragment = null;
    }

    /**
     * The page was dragged off: the activity finishes, or the fragment leaves its back stack (the
     * activity finishes when the fragment is its first page).
     */
    private void onSwipedAway() {
        if (activity != null) {
            if (!activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
            return;
        }
        if (fragment != null) {
            FragmentManager manager = fragment.getFragmentManager();
            preFragment = null;
            if (manager == null || manager.getBackStackEntryCount() <= 1) {
                fragment.finishActivity();
            } else {
                manager.popBackStackImmediate();
            }
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return enableGesture && child == contentView && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return child == contentView ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.min(child.getWidth(), Math.max(left, 0));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            showPreFragment();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            scrollPercent = Math.abs((float) left / contentView.getWidth());
            invalidate();
            if (scrollPercent >= 1) {
                onSwipedAway();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = releasedChild.getWidth();
            boolean close = xvel > 0 || (xvel == 0 && scrollPercent > SCROLL_THRESHOLD);
            int left = close ? width : 0;
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Back at rest in place: the page below is covered again.
            if (state == ViewDragHelper.STATE_IDLE && contentLeft == 0) {
                hidePreFragment();
            }
        }
    }
}
