/*
 * A RelativeLayout that inflates one child, places it at (100, 100) and lets the user move, rotate
 * and resize it. A drag on the child is handled by the child's touch listener, which maps each
 * touch into layout space with toLayoutPoint and keeps the finger-to-corner offset so the child
 * does not jump. Two fingers on the layout reach onTouchEvent, which records both down points and
 * the starting span. On each move it rotates the child by the angle between the finger line at
 * down and now, plus a stored base, and resizes it by the change in span. When the second finger
 * lifts, the current rotation becomes the base for the next gesture.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydedex.R;

public class MoveScaleRotateView extends RelativeLayout{
    private Context context;
    //移动
    private View movableView;
    /**
     * Stored as a pointer id rather than an index, because indices shift as other fingers go down
     * and up; -1 means no drag is active.
     */
    private int dragPointerId = -1;
    private int extraPointerId = -1;
    /**
     * Offset from the child's x and y to the finger at down, in layout coordinates, subtracted on
     * every move.
     */
    private float dragOffsetX = 0;
    private float dragOffsetY = 0;
    //旋转
    private int firstPointerId = -1,secondPointerId = -1;
    /**
     * The down points are the fixed reference for rotation. previousSpan is the last span a resize
     * was applied at, and rotationBase is the rotation kept from earlier gestures.
     */
    private float firstDownX = 0 ,secondDownX = 0 ,firstDownY = 0 ,secondDownY = 0,
            previousSpan = 0, rotationBase ,currentRotation;
    /**
     * Last event seen by onTouchEvent. The child's listener maps its own event into this layout's
     * space, the same space setX and setY use.
     */
    private MotionEvent lastEvent;

    public MoveScaleRotateView(Context context) {
        super(context);
        initView(context);
    }

    public MoveScaleRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MoveScaleRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Position is set with setX and setY after addView, so it is kept as translation on the
        // child.
        movableView = View.inflate(context, R.layout.layout_test_rela_view, null);
        addView(movableView);
        movableView.setX(100);
        movableView.setY(100);
        movableView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        dragPointerId = ev.getPointerId(ev.getActionIndex());
                        // Raw event coordinates are relative to the child, which itself moves and
                        // rotates, so they are mapped into layout space first.
                        final float[] downPoint = toLayoutPoint(v, ev, ev.findPointerIndex(dragPointerId));
                        // 记录触点到控件边侧的距离，为了保证触点放下时控件的位置跟触点放下的位置一致
                        dragOffsetX = downPoint[0] - movableView.getX();
                        dragOffsetY = downPoint[1] - movableView.getY();
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // Only recorded; the drag keeps following the first finger's id.
                        extraPointerId = ev.getPointerId(ev.getActionIndex());
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // With offset 50, a finger moved to x 200 puts the child at x 150.
                        final int dragIndex = ev.findPointerIndex(dragPointerId);
                        // findPointerIndex returns -1 after ACTION_UP or ACTION_CANCEL has reset
                        // the id, so the move is skipped.
                        if (dragIndex != -1) {
                            // 通过手指的id获取其在事件数组中的最新位置坐标
                            final float[] movePoint = toLayoutPoint(v, ev, dragIndex);
                            final float x = movePoint[0];
                            final float y = movePoint[1];
                            // 把位置更新为原点加上滑动的距离减去第一次触发DOWN事件时记录的触点距离
                            movableView.setX(x - dragOffsetX);
                            movableView.setY(y - dragOffsetY);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        dragPointerId = -1;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        extraPointerId = -1;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        dragPointerId = -1;
                        extraPointerId = -1;
                        break;
                    }
                }
                // Consuming every event keeps the rest of the gesture coming to this listener, so
                // touches that start on the child never reach the layout's onTouchEvent.
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastEvent = ev;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = ev.getPointerId(ev.getActionIndex());
                // Taken once at down and not updated on move, so rotation is always measured from
                // here.
                firstDownX = ev.getX(ev.findPointerIndex(firstPointerId));//触点X坐标
                firstDownY = ev.getY(ev.findPointerIndex(firstPointerId));//触点Y坐标
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstPointerId != -1 && secondPointerId != -1) {
                    float x1 = ev.getX(ev.findPointerIndex(firstPointerId));
                    float y1 = ev.getY(ev.findPointerIndex(firstPointerId));
                    float x2 = ev.getX(ev.findPointerIndex(secondPointerId));
                    float y2 = ev.getY(ev.findPointerIndex(secondPointerId));
                    // Rotation is absolute for the gesture, not incremental. If the finger line
                    // pointed right at down and points straight down now, the result is 90 plus
                    // rotationBase.
                    currentRotation = getRotationAngle(firstDownX, firstDownY, secondDownX, secondDownY, x1, y1, x2, y2) + rotationBase;
                    movableView.setRotation(currentRotation);

                    float currentSpan = getPointerDistance(ev, firstPointerId, secondPointerId);//两点间距离 缩放

                    // With a span of 200 that grows to 220, the scale is 1.1 and a 300-pixel-wide
                    // child becomes 330 wide.
                    float scale = currentSpan / previousSpan;
                    // A one-pixel dead band. previousSpan advances only when a resize is applied,
                    // so smaller changes build up until they pass it.
                    if(currentSpan > previousSpan + 1){
                        scaleView(scale, movableView);
                        previousSpan = currentSpan;
                    }
                    if(currentSpan < previousSpan - 1){
                        scaleView(scale, movableView);
                        previousSpan = currentSpan;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                secondPointerId = ev.getPointerId(ev.getActionIndex());
                secondDownX = ev.getX(ev.findPointerIndex(secondPointerId));
                secondDownY = ev.getY(ev.findPointerIndex(secondPointerId));

                // The starting span that the first resize is measured against.
                previousSpan = getPointerDistance(ev, firstPointerId, secondPointerId);//两点间距离
                break;
            case MotionEvent.ACTION_POINTER_UP:
                secondPointerId = -1;
                // Keeps the rotation so the next two-finger gesture continues from it instead of
                // snapping back.
                rotationBase = currentRotation;
                break;

            case MotionEvent.ACTION_UP:
                firstPointerId = -1;
                break;

            case MotionEvent.ACTION_CANCEL:
                firstPointerId = -1;
                secondPointerId = -1;
                break;
        }
        return true;
    }

    /**
     * getWidth returns the size from the last layout pass, so two calls before a relayout both
     * scale from that same size. The int cast truncates, and the new params carry no rules or
     * margins.
     */
    private void scaleView(float scale, View view){
        int width =  view.getWidth();
        int height =  view.getHeight ();
        view.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale)));
    }

    private float getPointerDistance(MotionEvent event, int pId1, int pId2){
        //x和y坐标分别相减得到两个手指的距离
        int index1 = event.findPointerIndex(pId1);
        int index2 = event.findPointerIndex(pId2);
        float x = event.getX(index1) - event.getX(index2);
        float y = event.getY(index1) - event.getY(index2);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * getMatrix applies the child's translation, rotation and scale, and adding left and top gives
     * layout coordinates. Take a child at left 0 moved by setX(100) with no rotation: a touch at
     * local x 20 maps to layout x 120.
     */
    private float[] toLayoutPoint(View v, MotionEvent ev, int index) {
        float[] point = {ev.getX(index), ev.getY(index)};
        v.getMatrix().mapPoints(point);
        point[0] += v.getLeft();
        point[1] += v.getTop();
        return point;
    }

    /**
     * Returns the current line's angle minus the down line's angle, in degrees within [-180, 180];
     * the line runs from the second point to the first.
     */
    private float getRotationAngle(float previousX1, float previousY1, float previousX2, float previousY2,
                                   float currentX1, float currentY1, float currentX2, float currentY2) {
        // Java's % keeps the sign of the dividend, so the result lies in (-360, 360) before the
        // two wrap steps.
        float angle = (float)Math.toDegrees((float)Math.atan2((previousY1 - previousY2), (previousX1 - previousX2)) -
                (float)Math.atan2((currentY1 - currentY2), (currentX1 - currentX2))) % 360;
        if (angle < -180.0f) {
            angle += 360.0f;
        }
        if (angle > 180.0f) {
            angle -= 360.0f;
        }
        return -angle;
    }
}
