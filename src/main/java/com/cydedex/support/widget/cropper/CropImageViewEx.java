/*
 * Shows an image with an eight-node polygon selection that the user reshapes by dragging nodes.
 * Node positions are stored as fractions of the view size in [0,1], so drawing multiplies them by
 * the current width and height. drawNodeLines rebuilds the shared mPath each frame and
 * drawSelectedArea then adds the view rectangle to shade everything outside the polygon.
 * onTouchEvent picks a node on down, moves it by the finger's delta on each move, clamps it and
 * redraws. Measured size either follows the parent or uses the screen width with the drawable's
 * aspect ratio.
 */
package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 带可拖动多边形选区的ImageView
 */
public class CropImageViewEx extends AppCompatImageView
{
    /**
     * Set on ACTION_DOWN only when a node lies within reach; moves are ignored while it is false.
     */
    private boolean mIsTouchable = false;
    private boolean mIsDragging;
    /**
     * Index into mNodes of the node picked by chekcTouchable; only meaningful while mIsTouchable
     * is true.
     */
    private int mTouchNode;
    /**
     * Touch radius in pixels, compared squared against the squared distance so no square root is
     * needed.
     */
    private int EFFECTIVE_TOUCH_AREA;
    private Paint mPaintEdgeLine, mPaint, mPathPaint;
    /**
     * Reused across frames: reset at node 0 in drawNodeLines, then extended with the view
     * rectangle in drawSelectedArea.
     */
    private Path mPath;
    /**
     * Coordinates are fractions of view width and height, kept in [0,1] by checkNode after each
     * drag step.
     */
    private List<Node> mNodes;
    private CropTouchStatus mTouchStatus;
    private int mTouchSlop; // 用于判断是否拖动

    public CropImageViewEx(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CropImageViewEx(Context context)
    {
        this(context, null);
    }

    public CropImageViewEx(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    private void init(Context ctx, AttributeSet attr)
    {
        initPainters();
        initDefaultNodes();
        mPath = new Path();
        // Minimum per-event movement, in pixels, for a move step to count as dragging.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(ctx));

        EFFECTIVE_TOUCH_AREA = getResources().getDimensionPixelOffset(R.dimen.x24);
    }

    /**
     * Default outline is the square from 0.25 to 0.75 with its corners and edge midpoints, listed
     * down the left, along the bottom, up the right and back along the top, so neighbours in the
     * list are neighbours on the outline; in a 1000x800 view the first node draws at (250, 200).
     */
    private void initDefaultNodes()
    {
        mNodes = new ArrayList<>(8);
        mNodes.add(new Node(0.25f, 0.25f));// 左上
        mNodes.add(new Node(0.25f, (0.75f + 0.25f) / 2)); // 左中
        mNodes.add(new Node(0.25f, 0.75f));// 左下
        mNodes.add(new Node((0.25f + 0.75f) / 2, 0.75f));// 中下
        mNodes.add(new Node(0.75f, 0.75f));// 右下
        mNodes.add(new Node(0.75f, (0.75f + 0.25f) / 2));// 右中
        mNodes.add(new Node(0.75f, 0.25f));// 右上
        mNodes.add(new Node((0.25f + 0.75f) / 2, 0.25f));// 中上
    }

    private void initPainters()
    {
        int mColor = getResources().getColor(R.color.color_accent);
        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
        mPaintEdgeLine = new Paint();
        mPaintEdgeLine.setColor(mColor);
        mPaintEdgeLine.setAntiAlias(true);
        mPaintEdgeLine.setStrokeWidth(getResources().getDimension(R.dimen.x2));

        mPathPaint = new Paint();
        mPathPaint.setColor(getResources().getColor(R.color.alpha_65_black));
        // Overrides the alpha of the colour resource, so the shade always uses 100 of 255.
        mPathPaint.setAlpha(100);
        mPathPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // 画线
        drawNodeLines(canvas);
        drawSelectedArea(canvas);
        drawCircles(canvas);
    }

    private void drawNodeLines(Canvas canvas)
    {
        int height = getHeight();
        int width = getWidth();
        for (int i = 0; i < mNodes.size(); i++)
        {
            Node node = mNodes.get(i);
            if (i == 0)
            {
                mPath.reset();
                mPath.moveTo(node.x * width, node.y * height);
            }
            // The last node links back to node 0 and closes the path; with eight nodes, i = 7
            // draws the edge from node 7 to node 0.
            if (i == mNodes.size() - 1)
            {
                Node node1 = mNodes.get(0);
                canvas.drawLine(node.x * width, height * node.y, width * node1.x, height * node1.y, mPaintEdgeLine);
                mPath.lineTo(node1.x * width, node1.y * height);
                mPath.close();
            } else
            {
                Node node1 = mNodes.get(i + 1);
                canvas.drawLine(node.x * width, height * node.y, width * node1.x, height * node1.y, mPaintEdgeLine);
                mPath.lineTo(node1.x * width, node1.y * height);
            }
        }
    }

    private void drawCircles(Canvas canvas)
    {
        int height = getHeight();
        int width = getWidth();
        for (int i = 0; i < mNodes.size(); i++)
        {
            Node node = mNodes.get(i);
            // Radius is a fixed 20 pixels, not scaled by screen density as the touch radius is.
            canvas.drawCircle(node.x * width, node.y * height, 10 * 2, mPaint);
        }
    }

    /**
     * Adds the full-view rectangle to the polygon path built this frame. Even-odd fill shades the
     * area outside the polygon whatever the winding of the node order.
     */
    private void drawSelectedArea(Canvas canvas)
    {
        // 画选区外的灰色
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CCW);
        // 画选区
        canvas.drawPath(mPath, mPathPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Asks the parent not to intercept from the first event, so a scrolling container does not
        // take over a node drag; released on up or cancel.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if (null != mTouchStatus)
                mTouchStatus.onTouchDown();
            mIsTouchable = chekcTouchable(x, y);
            if (mIsTouchable)// 判断是否可以触屏
            {
                mLastX = x;
                mLastY = y;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Delta is measured from the previous event, not from the down point, so each move
            // adds only its own increment.
            float dx = x - mLastX;
            float dy = y - mLastY;
            if (mIsTouchable)
            {
                if ((Math.abs(dx) > mTouchSlop) || (Math.abs(dy) > mTouchSlop))// 判断是否拖动
                {
                    mIsDragging = true;
                } else
                {
                    mIsDragging = false;
                }

                // 在这里实现拖动事件（更新顶点坐标）
                Node node = mNodes.get(mTouchNode);
                // Pixel delta becomes a fraction: a 50 px move in a 1000 px wide view adds 0.05 to
                // x. After clamping, the node stays at the edge while mLastX still follows the
                // finger.
                node.x += dx / getWidth();
                node.y += dy / getHeight();
                checkNode(node);

                // 更新x，y
                mLastX = x;
                mLastY = y;
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (null != mTouchStatus)
                mTouchStatus.onTouchUp();
            getParent().requestDisallowInterceptTouchEvent(false);
            mIsDragging = false;
            mIsTouchable = false;
            break;
        default:
            break;
        }
        // Returns true for every action, so the view keeps receiving the gesture even when the
        // down touched no node.
        return true;
    }

    // 记录上次触屏位置的坐标
    float mLastX = 0, mLastY = 0;

    private void checkNode(Node node)
    {
        node.x = node.x < 0 ? 0 : node.x;
        node.x = node.x > 1 ? 1 : node.x;
        node.y = node.y < 0 ? 0 : node.y;
        node.y = node.y > 1 ? 1 : node.y;
    }

    /**
     * The first node in list order within the radius wins where nodes overlap. With a 24 px radius
     * the limit is 576; a touch 20 px right and 10 px below a node gives 400 + 100 = 500 and hits.
     */
    private boolean chekcTouchable(float x, float y)
    {
        boolean tag = false;
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < mNodes.size(); i++)
        {
            Node node = mNodes.get(i);
            if ((node.x * width - x) * (node.x * width - x) + (node.y * height - y) * (node.y * height - y) < EFFECTIVE_TOUCH_AREA * EFFECTIVE_TOUCH_AREA)// 判断是否在有效触屏范围内
            {
                mTouchNode = i;
                tag = true;
                break;
            }
        }
        return tag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isFullScreen)
        {
            // Otherwise the measure specs are ignored and the size comes from getPicSize.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
        {
            int[] datas = getPicSize();
            setMeasuredDimension(datas[0], datas[1]);
        }
    }

    private boolean isFullScreen = false;

    public void setFullScreen(boolean isFullScreen)
    {
        this.isFullScreen = isFullScreen;
    }

    public void setTouchStatus(CropTouchStatus mTouchStatus)
    {
        this.mTouchStatus = mTouchStatus;
    }

    public int[] getPicSize()
    {
        int[] size = null;
        if (isFullScreen)
        {
            // 全屏
            size = new int[] { getWidth(), getHeight() };
        } else
        {
            // 不是全屏的情况
            size = new int[2];
            size[0] = DisplayUtils.getScreenWidth(getContext());
            Drawable mDrawable = getDrawable();
            // Screen width scaled by the drawable's aspect ratio: a 1080 px wide screen and a
            // 400x300 drawable give 810. A drawable must be set before measuring in this mode.
            size[1] = (int) ((1f * mDrawable.getIntrinsicHeight() / mDrawable.getIntrinsicWidth()) * size[0]);
        }
        return size;
    }

    public void updateDatas(List<Node> mNodes)
    {
        if (null == this.mNodes)
            this.mNodes = new ArrayList<>();
        else
            this.mNodes.clear();
        // Adds the caller's Node objects themselves, so later drags change those same objects.
        this.mNodes.addAll(mNodes);
        invalidate();
    }

    public List<Node> getNodes()
    {
        // Returns the live list, so the caller sees drag updates and its changes show on the next
        // draw.
        return this.mNodes;
    }
}
