/*
 * Reordering runs on the shared drag state: draggedRow is non-null only between startDrag and
 * stopDrag. A drag starts either in onInterceptTouchEvent, when a down lands on a visible
 * drag_handle, or from the gesture detector's long press on a row without one. While dragging,
 * each move updates touchY, recomputes dropTo, scrolls near the edges and redraws, and
 * dispatchDraw paints the insertion line and the snapshot. On up, the list positions are turned
 * into adapter positions and the listener is called after the drag state is cleared.
 */
package com.cydedex.support.widget.dragsortlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.cydedex.R;

/**
 * ListView whose rows can be reordered by dragging. Dragging starts when a finger goes down on a
 * row's drag_handle view, or with a long press on a row that has none. While dragging, a copy of
 * the row follows the finger and a line shows where it will land; on release the DropListener is
 * told the row's old and new adapter positions (the new one counted in the list without the
 * dragged row). Rows are only draggable while a DropListener is set.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;

    private Bitmap floatBitmap;
    private View draggedRow;
    /**
     * Both are list positions, which count header views; they are INVALID_POSITION when no drag is
     * running.
     */
    private int dragFrom = INVALID_POSITION;
    private int dropTo = INVALID_POSITION;
    private float touchY;
    /** Distance from the touch to the top of the dragged row. */
    private float touchOffset;

    private final Paint floatPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final GestureDetector gestureDetector;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatPaint.setAlpha(0xcc);
        linePaint.setColor(getResources().getColor(R.color.color_accent));
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                int position = pointToPosition((int) e.getX(), (int) e.getY());
                // getChildAt takes an index among the visible children, so the first visible
                // position is subtracted from the list position.
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                // Rows that contain a drag handle can only be dragged from that handle, never by a
                // long press.
                if (row != null && row.findViewById(R.id.drag_handle) == null) {
                    startDrag(position, row, e.getY());
                }
            }
        });
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener == null) {
            return super.onInterceptTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View handle = row == null ? null : row.findViewById(R.id.drag_handle);
            // isInside turns the handle's bounds into list coordinates, since the handle may be
            // nested anywhere inside the row.
            if (handle != null && handle.getVisibility() == VISIBLE && isInside(handle, row, ev.getX(), ev.getY())) {
                startDrag(position, row, ev.getY());
                // Intercepting the down sends the rest of the gesture to onTouchEvent, which then
                // moves the drag.
                return true;
            }
        }
        gestureDetector.onTouchEvent(ev);
        // Once a long press has started a drag, the following events are intercepted so they reach
        // onTouchEvent's drag handling.
        return draggedRow != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (draggedRow == null) {
            if (dropListener != null) {
                // The long press can also be detected from events that reach this method without a
                // drag in progress.
                gestureDetector.onTouchEvent(ev);
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchY = ev.getY();
                updateDropPosition();
                scrollNearEdges();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchY = ev.getY();
                updateDropPosition();
                // Both values are read before stopDrag, which resets them to INVALID_POSITION;
                // subtracting the header count gives adapter positions.
                int from = dragFrom - getHeaderViewsCount();
                int to = dropTo - getHeaderViewsCount();
                stopDrag();
                // A drop onto the same row still calls the listener, with from equal to to.
                if (from >= 0 && to >= 0) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (draggedRow == null || floatBitmap == null) {
            return;
        }
        // the insertion line
        View target = dropTo == INVALID_POSITION ? null : getChildAt(dropTo - getFirstVisiblePosition());
        if (target != null) {
            // The line goes under the target when moving down and over it when moving up, e.g.
            // dragging from 2 to 5 draws it at the bottom of row 5.
            float lineY = dropTo > dragFrom ? target.getBottom() : target.getTop();
            canvas.drawLine(getPaddingLeft(), lineY, getWidth() - getPaddingRight(), lineY, linePaint);
        }
        // the floating copy of the dragged row
        canvas.drawBitmap(floatBitmap, draggedRow.getLeft(), touchY - touchOffset, floatPaint);
    }

    private void startDrag(int position, View row, float y) {
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        // Headers, footers and rows that have not been laid out cannot be dragged; a zero-sized
        // bitmap could not be created.
        if (position < first || position > last || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        // The row is copied once into a bitmap that follows the finger, while the real row stays
        // in place, faded to 30% opacity.
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));
        draggedRow = row;
        dragFrom = position;
        dropTo = position;
        touchY = y;
        touchOffset = y - row.getTop();
        row.setAlpha(0.3f);
        if (getParent() != null) {
            // This keeps ancestors such as a scrolling container from taking over the gesture
            // during the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    private void stopDrag() {
        if (draggedRow != null) {
            draggedRow.setAlpha(1f);
        }
        draggedRow = null;
        if (floatBitmap != null) {
            // The snapshot is recycled and set to null, so dispatchDraw stops drawing it.
            floatBitmap.recycle();
            floatBitmap = null;
        }
        dragFrom = INVALID_POSITION;
        dropTo = INVALID_POSITION;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    /**
     * The row under the middle of the floating copy, kept within the adapter's items.
     */
    private void updateDropPosition() {
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        // The middle of the floating copy decides the target, e.g. touchY 300, touchOffset 20 and
        // row height 80 give 320.
        float middle = touchY - touchOffset + draggedRow.getHeight() / 2f;
        int position = pointToPosition(getWidth() / 2, (int) middle);
        // When the middle falls between rows or past the children, the first child whose top lies
        // below it is chosen, else the last visible position.
        if (position == INVALID_POSITION) {
            position = getLastVisiblePosition();
            for (int i = 0; i < getChildCount(); i++) {
                if (middle < getChildAt(i).getTop()) {
                    position = getFirstVisiblePosition() + i;
                    break;
                }
            }
        }
        // The result is clamped to the adapter rows, e.g. one header, one footer and a count of 10
        // give the range 1 to 8.
        dropTo = Math.max(first, Math.min(last, position));
    }

    /**
     * Scrolls the list while the finger is near its top or bottom edge.
     */
    private void scrollNearEdges() {
        // The scroll bands are the top and bottom sixths, e.g. 100 px each in a 600 px list, and
        // each move scrolls by 8 dp.
        int edge = getHeight() / 6;
        int step = Math.max(1, (int) (8 * getResources().getDisplayMetrics().density));
        if (touchY < edge && canScrollVertically(-1)) {
            smoothScrollBy(-step, 0);
        } else if (touchY > getHeight() - edge && canScrollVertically(1)) {
            smoothScrollBy(step, 0);
        }
    }

    private static boolean isInside(View child, View row, float x, float y) {
        Rect rect = new Rect();
        child.getDrawingRect(rect);
        View view = child;
        // Climbing the parents adds each view's position less its scroll, which turns the handle's
        // bounds into row coordinates; adding the row's position then makes them list coordinates.
        while (view != row && view.getParent() instanceof View) {
            rect.offset(view.getLeft() - view.getScrollX(), view.getTop() - view.getScrollY());
            view = (View) view.getParent();
        }
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains((int) x, (int) y);
    }
}
