/*
 * Intercepts RecyclerView touches to tell taps from horizontal swipes. It tracks one gesture in
 * the down and touched fields, and at most one open row in openForeground and openPosition.
 * onInterceptTouchEvent records the down, finds the row's foreground and background by the ids
 * from setSwipeable, and claims the gesture once horizontal movement beats both the touch slop and
 * the vertical movement. onTouchEvent then drags the foreground left and, on release, settles it
 * open or shut. Taps that stay within slop become row clicks or, on the open row, option clicks,
 * and starting to drag the list closes the open row.
 */
package com.cydedex.support.widget.recycle;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row clicks and swipe-to-reveal options for a RecyclerView. A row's foreground view slides left
 * over its background view, which holds the option views; a swipe past half the background's
 * width leaves the row open, a shorter one closes it again. Tapping an option of the open row
 * reports it and closes the row; touching anywhere else first closes the open row. With isFoot(true)
 * the last item is a footer that is neither swiped nor reported as a row click.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnRowClickListener {
        void onRowClicked(int position);

        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }

    private static final long ANIMATION_DURATION = 200;

    private final RecyclerView recyclerView;
    /**
     * Distance in pixels a finger may move before a touch counts as a drag. Both the swipe check
     * and the tap check use it.
     */
    private final int touchSlop;

    private boolean hasFoot;
    private OnRowClickListener rowClickListener;
    /**
     * Checked in order by findOptionUnder. Ids not found in the row, or whose views are not
     * visible, are skipped.
     */
    private List<Integer> optionViewIds = new ArrayList<>();
    private int foregroundId;
    private int backgroundId;
    private OnSwipeOptionsClickListener swipeOptionsListener;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Adapter position under the last down, or NO_POSITION when the down hit no row or hit the
     * footer.
     */
    private int touchedPosition = RecyclerView.NO_POSITION;
    /**
     * Set only when swipe options are configured and the down hit a row other than the footer. A
     * null here disables swiping for the gesture.
     */
    private View touchedForeground;
    private View touchedBackground;
    /** Ignores the rest of a gesture whose down only closed the open row. */
    private boolean ignoreGesture;

    /**
     * Foreground view of the row left open, or null. closeOpenRow slides it back to 0.
     */
    private View openForeground;
    private int openPosition = RecyclerView.NO_POSITION;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Any row left open is closed as soon as the list starts being dragged.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    closeOpenRow();
                }
            }
        });
    }

    /**
     * true when the adapter's last item is a footer.
     */
    public void isFoot(boolean hasFoot) {
        this.hasFoot = hasFoot;
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        this.rowClickListener = listener;
        return this;
    }

    /**
     * Ids of the option views inside the background view.
     */
    public RecyclerTouchListener setSwipeOptionViews(Integer... viewIds) {
        // Copied into a new list, so later changes to a passed array do not affect it.
        optionViewIds = new ArrayList<>(Arrays.asList(viewIds));
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId, OnSwipeOptionsClickListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        this.swipeOptionsListener = listener;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = e.getX();
                downY = e.getY();
                swiping = false;
                ignoreGesture = false;
                View row = rv.findChildViewUnder(e.getX(), e.getY());
                // getChildAdapterPosition may itself return NO_POSITION, which is handled the same
                // as a down on empty space.
                touchedPosition = row == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(row);
                // The footer is treated like empty space: it gives no click and no swipe, and a
                // touch on it closes the open row.
                if (isFooter(touchedPosition)) {
                    touchedPosition = RecyclerView.NO_POSITION;
                }
                touchedForeground = null;
                touchedBackground = null;
                if (row != null && touchedPosition != RecyclerView.NO_POSITION && swipeOptionsListener != null) {
                    touchedForeground = row.findViewById(foregroundId);
                    touchedBackground = row.findViewById(backgroundId);
                }
                // openPosition is a real position whenever a row is open, so a down on empty space
                // or on the footer also lands here.
                if (openForeground != null && touchedPosition != openPosition) {
                    // A touch outside the open row only closes it.
                    closeOpenRow();
                    ignoreGesture = true;
                    // Returning true sends the rest of this gesture to onTouchEvent, which returns
                    // at once because ignoreGesture is set.
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (ignoreGesture || touchedForeground == null || touchedBackground == null) {
                    return false;
                }
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                // With a slop of 16, dx 20 and dy 5 starts a swipe, while dx 20 and dy 25 is left
                // to the list's scrolling.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    // The background is shown before the foreground moves, so the options appear
                    // as it slides.
                    touchedBackground.setVisibility(View.VISIBLE);
                    // Keeps the parents from taking the rest of this swipe; onTouchEvent releases
                    // this on up or cancel.
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // true hands this event and the later ones of the gesture to onTouchEvent.
                return swiping;
            }
            case MotionEvent.ACTION_UP: {
                // Ignored gestures, swipes and touches off any row produce no click.
                if (ignoreGesture || swiping || touchedPosition == RecyclerView.NO_POSITION) {
                    return false;
                }
                // A tap must end within slop of the down on both axes. A longer move that never
                // became a swipe, such as a vertical scroll, gives nothing.
                if (Math.abs(e.getX() - downX) > touchSlop || Math.abs(e.getY() - downY) > touchSlop) {
                    return false;
                }
                if (openForeground != null && touchedPosition == openPosition) {
                    // A tap on the open row: an option is reported, anything else closes it.
                    int optionId = findOptionUnder(rv, e.getRawX(), e.getRawY());
                    // Saved first, because closeOpenRow resets openPosition to NO_POSITION.
                    int position = openPosition;
                    closeOpenRow();
                    if (optionId != 0) {
                        // Reported only for a hit on a listed option; a tap elsewhere on the open
                        // row only closes it.
                        swipeOptionsListener.onSwipeOptionClicked(optionId, position);
                    }
                    return true;
                }
                if (rowClickListener != null) {
                    rowClickListener.onRowClicked(touchedPosition);
                }
                // Returns false, so RecyclerView and the row's own views still receive the up.
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (ignoreGesture || !swiping || touchedForeground == null) {
            return;
        }
        float backgroundWidth = touchedBackground.getWidth();
        // A swipe on the row that is already open starts from its open offset, so dragging right
        // from there closes it.
        float start = touchedPosition == openPosition && openForeground != null ? -backgroundWidth : 0;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float translation = start + e.getX() - downX;
                // Clamped to [-backgroundWidth, 0]: with a 240 px background a drag of -300 stops
                // at -240, and any rightward drag from closed stays at 0.
                translation = Math.max(-backgroundWidth, Math.min(0, translation));
                touchedForeground.setTranslationX(translation);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                rv.getParent().requestDisallowInterceptTouchEvent(false);
                // The row opens past half the background width: with 240 px, -130 opens it and
                // -100 closes it.
                if (touchedForeground.getTranslationX() < -backgroundWidth / 2f) {
                    touchedForeground.animate().translationX(-backgroundWidth).setDuration(ANIMATION_DURATION).start();
                    openForeground = touchedForeground;
                    openPosition = touchedPosition;
                } else {
                    touchedForeground.animate().translationX(0).setDuration(ANIMATION_DURATION).start();
                    // Dragging the open row back shut clears the open state, so later downs are
                    // not treated as outside an open row.
                    if (touchedForeground == openForeground) {
                        openForeground = null;
                        openPosition = RecyclerView.NO_POSITION;
                    }
                }
                swiping = false;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private boolean isFooter(int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Only the adapter's last position counts, and only after isFoot(true).
        return hasFoot && adapter != null && position != RecyclerView.NO_POSITION && position == adapter.getItemCount() - 1;
    }

    /**
     * Id of the visible option view under the screen point, or 0.
     */
    private int findOptionUnder(RecyclerView rv, float rawX, float rawY) {
        // The row comes from the down point, which a tap keeps within slop. Options are hit-tested
        // in screen coordinates because the raw point is compared with getLocationOnScreen.
        View row = rv.findChildViewUnder(downX, downY);
        if (row == null) {
            return 0;
        }
        Rect rect = new Rect();
        int[] location = new int[2];
        for (Integer id : optionViewIds) {
            View option = row.findViewById(id);
            if (option != null && option.getVisibility() == View.VISIBLE) {
                option.getLocationOnScreen(location);
                // The rect covers the option's on-screen bounds. contains includes the left and
                // top edges but not the right and bottom ones.
                rect.set(location[0], location[1], location[0] + option.getWidth(), location[1] + option.getHeight());
                if (rect.contains((int) rawX, (int) rawY)) {
                    return id;
                }
            }
        }
        return 0;
    }

    private void closeOpenRow() {
        // Does nothing when no row is open. Otherwise it animates the foreground back and clears
        // the open state, so the next down is not treated as outside an open row.
        if (openForeground != null) {
            openForeground.animate().translationX(0).setDuration(ANIMATION_DURATION).start();
            openForeground = null;
            openPosition = RecyclerView.NO_POSITION;
        }
    }
}
