/*
 * Turns an overscroll of the wrapped view into a pull on this LinearLayout. onInterceptTouchEvent
 * waits for a mainly vertical move past the touch slop, at an end the mode allows and the child
 * cannot scroll further toward. From then on, onTouchEvent scrolls this layout by half the
 * finger's travel and feeds the progress to that end's LoadingIndicator. On release it either
 * calls startRefresh or animates back through the Scroller and computeScroll. While refreshing,
 * touches go straight to the child until onRefreshComplete clears the state and scrolls back to 0;
 * a negative scrollY uncovers the header and a positive one the footer.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.cydedex.R;

/**
 * Holds a scrollable view (see createRefreshableView) between a header and a footer indicator.
 * When the view is at its start (or end) and the user pulls further, the whole content follows the
 * finger at half speed and uncovers the indicator; released past the indicator's height it starts
 * a refresh, reported to the listener, and stays open until onRefreshComplete(). Which ends can be
 * pulled is set with setMode (default PULL_FROM_START).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * DISABLED ignores all pulls and BOTH allows either end.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * Told about a refresh from either end.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Told which end started a refresh.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Content moves 1 px for every 2 px of finger travel.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Length in ms of each settling animation.
     */
    private static final int SCROLL_DURATION = 250;

    private final T refreshableView;
    private final LoadingIndicator headerIndicator;
    private final LoadingIndicator footerIndicator;
    /**
     * Height of both indicators, and also the scroll distance needed for a release to refresh.
     */
    private final int indicatorHeight;
    /**
     * Vertical travel needed before a pull may start, so taps and small jitters still reach the
     * child.
     */
    private final int touchSlop;
    private final Scroller scroller;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    /**
     * beingDragged runs from the move that starts a pull until the finger lifts; refreshing runs
     * from startRefresh until onRefreshComplete.
     */
    private boolean beingDragged;
    private boolean refreshing;
    /** true while the current pull or refresh is at the start, false at the end. */
    private boolean fromStart;
    /**
     * Touch-down point; initialY is moved to where the pull started, so the content starts at 0
     * instead of jumping by the slop.
     */
    private float initialX;
    private float initialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
        // 56 dp, which is 168 px at density 3.
        indicatorHeight = (int) (56 * getResources().getDisplayMetrics().density);

        headerIndicator = new LoadingIndicator(context);
        footerIndicator = new LoadingIndicator(context);
        // Called from this constructor, so a subclass's own fields are not yet initialised when it
        // runs.
        refreshableView = createRefreshableView(context, attrs);

        // Children go header, content, footer; the content takes the remaining height by its
        // weight, with one indicator above and one below it.
        addView(headerIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight));
        addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight));
        // The negative padding puts both indicators just outside the visible area.
        setPadding(getPaddingLeft(), -indicatorHeight, getPaddingRight(), -indicatorHeight);
    }

    /**
     * Creates the scrollable view; attrs are the attributes this view was inflated with.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        // Checked at the start of each pull; a refresh that is already running carries on.
        this.mode = mode;
    }

    /**
     * Both kinds of listener can be set at once, and startRefresh calls each one that is not null.
     */
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
    }

    /**
     * Ends a refresh: the indicator slides out of view again.
     */
    public void onRefreshComplete() {
        refreshing = false;
        headerIndicator.setRefreshing(false);
        footerIndicator.setRefreshing(false);
        smoothScrollTo(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepts while refreshing, so the child can still be scrolled.
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - initialX;
                float dy = event.getY() - initialY;
                // A pull starts only on a mainly vertical move past the slop: downward when the
                // child cannot scroll up, or upward when it cannot scroll down.
                if (!beingDragged && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    if (dy > 0 && mode.permitsPullFromStart() && !refreshableView.canScrollVertically(-1)) {
                        beingDragged = true;
                        fromStart = true;
                    } else if (dy < 0 && mode.permitsPullFromEnd() && !refreshableView.canScrollVertically(1)) {
                        beingDragged = true;
                        fromStart = false;
                    }
                    if (beingDragged) {
                        initialY = event.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        // true takes the rest of the gesture from the child and sends it to onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!beingDragged) {
            // Reached when no child took the touch, e.g. over an empty list: the same checks
            // decide whether a pull starts.
            boolean start = onInterceptTouchEvent(event);
            if (!start) {
                // Claims the down and later moves while a pull is possible, so they keep arriving
                // here and can start one; an up ends the gesture unclaimed.
                return event.getActionMasked() != MotionEvent.ACTION_UP && mode != Mode.DISABLED && !refreshing;
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // Finger travel since the anchor, halved and with its sign flipped, then clamped
                // to the started end: from the start, a 300 px downward drag gives -150, and
                // dragging back above the anchor stops at 0.
                float pull = (initialY - event.getY()) / FRICTION;
                int scroll = fromStart ? (int) Math.min(0, pull) : (int) Math.max(0, pull);
                scrollTo(0, scroll);
                // -150 with a 168 px indicator gives about 0.89, so the arc is not yet in the
                // accent colour.
                float progress = Math.abs(scroll) / (float) indicatorHeight;
                (fromStart ? headerIndicator : footerIndicator).setPullProgress(progress);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // Refreshes only on a real release at least indicatorHeight away; a cancel settles
                // back instead.
                if (Math.abs(getScrollY()) >= indicatorHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefresh();
                } else {
                    smoothScrollTo(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        // Set first, so touches are no longer intercepted while the listeners run.
        refreshing = true;
        LoadingIndicator indicator = fromStart ? headerIndicator : footerIndicator;
        indicator.setRefreshing(true);
        // Parks the content with the whole indicator in view: scrollY -indicatorHeight for the
        // header, +indicatorHeight for the footer.
        smoothScrollTo(fromStart ? -indicatorHeight : indicatorHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
        if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void smoothScrollTo(int y) {
        // Cancels any running animation so the two do not fight, then animates from the current
        // scroll to y.
        scroller.abortAnimation();
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Runs each frame while the Scroller has steps left, and each step asks for the next
        // frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Circular indicator: while pulling, an arc grows with the pull and turns the accent colour
     * once a release would refresh; while refreshing, the arc spins.
     */
    static class LoadingIndicator extends View {

        /**
         * One full turn per second while refreshing.
         */
        private static final long SPIN_PERIOD = 1000;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arcBounds = new RectF();
        private final int accentColor;
        private final float radius;
        private float pullProgress;
        private boolean refreshing;
        private long spinStart;

        LoadingIndicator(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            radius = 10 * density;
            accentColor = getResources().getColor(R.color.color_accent);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2.5f * density);
        }

        /**
         * 1 means pulled as far as needed to refresh on release.
         */
        void setPullProgress(float progress) {
            pullProgress = progress;
            invalidate();
        }

        void setRefreshing(boolean refreshing) {
            this.refreshing = refreshing;
            // The spin angle counts from this moment; stopping also clears the pull progress, so a
            // closed indicator draws nothing.
            spinStart = SystemClock.uptimeMillis();
            if (!refreshing) {
                pullProgress = 0;
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            if (refreshing) {
                // The angle grows from 0 to 360 over each period, so 250 ms in gives 90; starting
                // 90 degrees back puts a 0 angle at the top of the circle.
                float angle = 360f * ((SystemClock.uptimeMillis() - spinStart) % SPIN_PERIOD) / SPIN_PERIOD;
                paint.setColor(accentColor);
                canvas.drawArc(arcBounds, angle - 90f, 270f, false, paint);
                // Keeps redrawing every frame for as long as the indicator is refreshing.
                postInvalidateOnAnimation();
            } else if (pullProgress > 0) {
                // Accent colour from progress 1, where a release would refresh; the arc grows up
                // to 300 degrees and stops there.
                paint.setColor(pullProgress >= 1f ? accentColor : 0xff999999);
                canvas.drawArc(arcBounds, -90f, 300f * Math.min(1f, pullProgress), false, paint);
            }
        }
    }
}
