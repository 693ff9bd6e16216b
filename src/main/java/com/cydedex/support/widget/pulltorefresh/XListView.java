/*
 * Adds a pull-to-refresh header and a pull-to-load footer to a ListView by resizing their inner
 * content layouts, whose heights start at 0. onTouchEvent tracks raw Y between events and, while
 * the list sits at its top or bottom, turns each move into a height change damped by FRICTION,
 * reporting progress against the 64dp threshold. On release the header either settles open at the
 * threshold and sets refreshing, which blocks further pulls until stopRefresh animates it shut, or
 * animates closed. The footer always animates closed, and first calls onLoadMore if it reached the
 * threshold.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

/**
 * ListView with its own pull-to-refresh header and pull-to-load footer. Pulling down at the top
 * opens the header (an indicator and the time of the last refresh); released past its full
 * height it stays open and onRefresh is called until stopRefresh(). Pulling up at the bottom,
 * when enabled, opens the footer; released past its full height it calls onLoadMore.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * The pulled distance is divided by this, so a 90 px finger move changes the header or footer
     * height by 50 px.
     */
    private static final float FRICTION = 1.8f;
    /**
     * Duration in ms of every height animation of the header or footer content.
     */
    private static final long ANIMATION_DURATION = 250;

    private final PullToRefreshBase.LoadingIndicator headerIndicator;
    private final PullToRefreshBase.LoadingIndicator footerIndicator;
    private final LinearLayout headerContent;
    private final LinearLayout footerContent;
    private final LinearLayout lastTimeLayout;
    private final TextView lastTimeView;
    /**
     * Height in pixels a pull must reach to trigger a refresh or load, and the height the header
     * holds while refreshing: 64dp, so 192 px at density 3.
     */
    private final int threshold;

    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean refreshing;
    /**
     * Raw Y of the previous event. -1 means no gesture is tracked, so the next event sets a fresh
     * baseline.
     */
    private float lastY = -1;
    private IXListViewListener listener;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        threshold = (int) (64 * density);

        headerIndicator = new PullToRefreshBase.LoadingIndicator(context);
        lastTimeView = new TextView(context);
        lastTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lastTimeView.setTextColor(0xff999999);
        lastTimeLayout = new LinearLayout(context);
        lastTimeLayout.setGravity(Gravity.CENTER);
        lastTimeLayout.addView(lastTimeView);
        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        // The indicator and time row are laid out against the bottom edge of the header content as
        // its height changes.
        headerContent.setGravity(Gravity.BOTTOM);
        headerContent.addView(headerIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (40 * density)));
        headerContent.addView(lastTimeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout header = new LinearLayout(context);
        // Starts at zero height, so the header takes no space until a pull resizes headerContent.
        header.addView(headerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Added as an unselectable header, so it takes list position 0, which the top-of-list
        // check in onTouchEvent relies on.
        addHeaderView(header, null, false);

        footerIndicator = new PullToRefreshBase.LoadingIndicator(context);
        footerContent = new LinearLayout(context);
        footerContent.addView(footerIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Added as the last, unselectable row, so it sits at getCount() - 1, the position the
        // bottom-of-list check compares against.
        addFooterView(footer, null, false);

        // The current time is shown as the initial last-refresh text.
        lastTimeView.setText(DateFormat.getTimeFormat(context).format(new Date()));
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // With INVISIBLE the header content is hidden but keeps its layout space; the footer uses
        // GONE instead.
        headerContent.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerContent.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * The row showing the time of the last refresh.
     */
    public LinearLayout getLlLasttimeView() {
        return lastTimeLayout;
    }

    /**
     * Closes the header after a refresh and notes the time.
     */
    public void stopRefresh() {
        // Acts only while refreshing, so extra calls do nothing. Clearing the flag lets the header
        // be pulled again.
        if (refreshing) {
            refreshing = false;
            headerIndicator.setRefreshing(false);
            lastTimeView.setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
            animateHeight(headerContent, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no down was seen since the last release, the first event of any kind sets the
        // baseline, so its dy is zero.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // dy is the movement since the previous event, not since the down, so each move
                // adds only its own step.
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int headerHeight = getVisibleHeight(headerContent);
                int footerHeight = getVisibleHeight(footerContent);
                // The header takes the move at the top when it is already open or the finger moves
                // down. An upward move shrinks an open header, and once it reaches 0 the list
                // scrolls normally.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || dy > 0)) {
                    setVisibleHeight(headerContent, (int) (headerHeight + dy / FRICTION));
                    // 96 px visible at a 192 px threshold gives 0.5. The value is not clamped, so
                    // pulling past the threshold passes more than 1.
                    headerIndicator.setPullProgress(getVisibleHeight(headerContent) / (float) threshold);
                    // Keeps the list at its first row while the header changes. Returning without
                    // calling super stops the list from also scrolling by this move.
                    setSelection(0);
                    return true;
                }
                if (pullLoadEnable && getLastVisiblePosition() == getCount() - 1 && (footerHeight > 0 || dy < 0)) {
                    // The footer grows on upward moves, hence the minus: a dy of -36 adds 20 px.
                    setVisibleHeight(footerContent, (int) (footerHeight - dy / FRICTION));
                    footerIndicator.setPullProgress(getVisibleHeight(footerContent) / (float) threshold);
                    setSelection(getCount() - 1);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends tracking, so the next gesture starts a fresh baseline.
                lastY = -1;
                if (!refreshing && getVisibleHeight(headerContent) > 0) {
                    // Only a real release at or past the threshold starts a refresh. A cancel, or
                    // a release short of the threshold, animates the header shut.
                    if (getVisibleHeight(headerContent) >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        refreshing = true;
                        headerIndicator.setRefreshing(true);
                        // The header settles at exactly the threshold height, shrinking or growing
                        // from where the finger left it.
                        animateHeight(headerContent, threshold);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        animateHeight(headerContent, 0);
                    }
                }
                if (getVisibleHeight(footerContent) > 0) {
                    // onLoadMore fires at most once per release, and only on a real up. Either way
                    // the footer's progress is reset and it animates closed.
                    if (getVisibleHeight(footerContent) >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && listener != null) {
                        listener.onLoadMore();
                    }
                    footerIndicator.setPullProgress(0);
                    animateHeight(footerContent, 0);
                }
                break;
            default:
                break;
        }
        // Moves not taken by the header or footer, and all downs and releases, still reach
        // ListView for normal scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    private static int getVisibleHeight(View view) {
        // Negative params read as 0, so the WRAP_CONTENT and MATCH_PARENT constants, which are
        // negative, count as closed.
        return Math.max(0, view.getLayoutParams().height);
    }

    private static void setVisibleHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Heights are clamped at 0, so pulling back past closed leaves the view collapsed.
        params.height = Math.max(0, height);
        view.setLayoutParams(params);
    }

    private static void animateHeight(final View view, int target) {
        // Starts from the current height, so an animation begun after a pull continues from where
        // the finger left the view.
        ValueAnimator animator = ValueAnimator.ofInt(getVisibleHeight(view), target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight(view, (Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
