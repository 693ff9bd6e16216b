package com.cydedex.support.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * ScrollView with a zooming header. Its single child is a container whose first child is the
 * header; the header's first child (or the header itself when it has none) is the zoom view,
 * typically a centre-cropped image. Pulling down at the top makes the header taller, so the zoom
 * view grows; on release it goes back over the zoom time and the listener is told. With parallax
 * the zoom view moves at half speed while the header scrolls away.
 */
public class PullZoomView extends ScrollView {

    public interface OnScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);

        /**
         * While the header is (partly) on screen: how far it has scrolled, and its height.
         */
        void onHeaderScroll(int currentY, int maxY);

        /**
         * Once the header has scrolled out of view.
         */
        void onContentScroll(int l, int t, int oldl, int oldt);
    }

    public interface OnPullZoomListener {
        void onPullZoom(int originHeight, int currentHeight);

        void onZoomFinish();
    }

    private boolean isParallax = true;
    private boolean isZoomEnable = true;
    /** The header grows by the pulled distance divided by this. */
    private float sensitive = 1.5f;
    private int zoomTime = 500;

    private OnScrollListener scrollListener;
    private OnPullZoomListener pullZoomListener;

    private View headerView;
    private View zoomView;
    private int originHeight = -1;
    private boolean zooming;
    private float downY;
    private ValueAnimator restoreAnimator;

    public PullZoomView(Context context) {
        super(context);
    }

    public PullZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsParallax(boolean isParallax) {
        this.isParallax = isParallax;
    }

    public void setIsZoomEnable(boolean isZoomEnable) {
        this.isZoomEnable = isZoomEnable;
    }

    public void setSensitive(float sensitive) {
        this.sensitive = sensitive;
    }

    /**
     * Duration in ms of the header's return after a pull.
     */
    public void setZoomTime(int zoomTime) {
        this.zoomTime = zoomTime;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnPullZoomListener(OnPullZoomListener listener) {
        this.pullZoomListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    private void findViews() {
        if (headerView != null || getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = (ViewGroup) getChildAt(0);
        if (content.getChildCount() == 0) {
            return;
        }
        headerView = content.getChildAt(0);
        if (headerView instanceof ViewGroup && ((ViewGroup) headerView).getChildCount() > 0) {
            zoomView = ((ViewGroup) headerView).getChildAt(0);
        } else {
            zoomView = headerView;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        findViews();
        if (headerView != null && originHeight <= 0 && !zooming) {
            originHeight = headerView.getHeight();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (isParallax && zoomView != null && originHeight > 0 && t >= 0 && t <= originHeight) {
            zoomView.setTranslationY(t / 2f);
        }
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
            if (originHeight > 0 && t <= originHeight) {
                scrollListener.onHeaderScroll(t, originHeight);
            } else {
                scrollListener.onContentScroll(l, t, oldl, oldt);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A child may take the down, so onTouchEvent sees only the moves after interception.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isZoomEnable || headerView == null || originHeight <= 0) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!zooming) {
                    if (getScrollY() == 0 && ev.getY() > downY) {
                        zooming = true;
                        if (restoreAnimator != null) {
                            restoreAnimator.cancel();
                        }
                    } else {
                        downY = ev.getY();
                        break;
                    }
                }
                int height = originHeight + (int) Math.max(0, (ev.getY() - downY) / sensitive);
                setHeaderHeight(height);
                if (pullZoomListener != null) {
                    pullZoomListener.onPullZoom(originHeight, height);
                }
                if (height > originHeight) {
                    return true;
                }
                // Pushed back up to the original height: scrolling takes over again.
                zooming = false;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (zooming) {
                    zooming = false;
                    restoreHeader();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        params.height = height;
        headerView.setLayoutParams(params);
    }

    private void restoreHeader() {
        restoreAnimator = ValueAnimator.ofInt(headerView.getLayoutParams().height, originHeight);
        restoreAnimator.setDuration(zoomTime);
        restoreAnimator.setInterpolator(new DecelerateInterpolator());
        restoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        restoreAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && pullZoomListener != null) {
                    pullZoomListener.onZoomFinish();
                }
            }
        });
        restoreAnimator.start();
    }
}
