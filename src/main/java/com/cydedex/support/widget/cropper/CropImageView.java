package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.cropper.edge.Edge;
import com.cydedex.support.widget.cropper.handle.Handle;
import com.cydedex.support.widget.cropper.util.HandleUtil;

/**
 * 自定义ImageView, 在原图上叠加一层选框,可对选框尺寸进行调节
 */
public class CropImageView extends AppCompatImageView
{
    /**
     * Outside full-screen mode the view ignores the parent's specs. It measures to screen width
     * and to the height that keeps the drawable's aspect ratio, so a drawable must be set before
     * measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isFullScreen)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
        {
            int[] datas = getPicSize();
            setMeasuredDimension(datas[0], datas[1]);
        }
    }

    // Member Variables ////////////////////////////////////////////////////////

    // The Paint used to draw the white rectangle border.
    private Paint mBorderPaint;

    // The Paint used to draw the guidelines within the crop area.
    private Paint mGuidelinePaint;

    // The Paint used to darken the surrounding areas outside the crop area.
    private Paint mSurroundingAreaOverlayPaint;

    // The Paint used to draw the corners of the Border
    private Paint mCornerPaint;

    // The Bitmap rectangle
    private RectF mBitmapRect = new RectF();

    // The radius of the touch zone (in pixels) around a given Handle.
    private float mHandleRadius;

    // An edge of the crop window will snap to the corresponding edge of a specified bounding box when the crop window edge is less than or equal to this distance (in pixels)
    // away from the bounding box edge. (pixels)
    private float mSnapRadius;

    // The Handle that is currently pressed; null if no Handle is pressed.
    private Handle mPressedHandle;
    /**
     * Filled on ACTION_DOWN and reused for every move of the same gesture.
     */
    private PointF mTouchOffset = new PointF(); // holds the offset position of the touch from the actual pressed handle
    /**
     * Border边框厚度
     */
    private float mBorderThickness;
    /**
     * corner厚度
     */
    private float mCornerThickness;
    /**
     * corner长度
     */
    private float mCornerLength;

    /**
     * Defaults to false, so measuring follows the drawable's aspect ratio until
     * setFullScreen(true) is called.
     */
    private boolean isFullScreen = false;

    /**
     * Optional listener; every use is null-checked.
     */
    private CropTouchStatus mTouchStatus;
    private static final String TAG = CropImageView.class.getName();
    // Constructors ////////////////////////////////////////////////////////////

    public CropImageView(Context context)
    {
        super(context);
        init(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Initialize this {@link CropImageView} by creating the paints and reading
     * the crop window dimensions.
     */
    private void init(Context context, AttributeSet attrs)
    {
        Resources resources = context.getResources();

        // Initialize the Paint objects
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(resources.getColor(R.color.white));

        mGuidelinePaint = new Paint();
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setStrokeWidth(resources.getDimension(R.dimen.crop_guideline_thickness));
        mGuidelinePaint.setColor(resources.getColor(R.color.alpha_65_white));

        mSurroundingAreaOverlayPaint = new Paint();
        mSurroundingAreaOverlayPaint.setStyle(Paint.Style.FILL);
        mSurroundingAreaOverlayPaint.setColor(resources.getColor(R.color.alpha_65_black));

        mCornerPaint = new Paint();
        mCornerPaint.setStyle(Paint.Style.FILL);
        mCornerPaint.setColor(resources.getColor(R.color.color_accent));

        // Sets the radius of the handle targets, the snap radius and the border and corner sizes.
        mHandleRadius = resources.getDimension(R.dimen.crop_target_radius);
        mSnapRadius = resources.getDimension(R.dimen.crop_snap_radius);
        mBorderThickness = resources.getDimension(R.dimen.crop_border_thickness);
        mCornerThickness = resources.getDimension(R.dimen.crop_corner_thickness);
        mCornerLength = resources.getDimension(R.dimen.crop_corner_length);
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Every layout pass recomputes the visible bitmap bounds and resets the crop window to cover
     * all of it. Any window set earlier through setDetectionAera is overwritten here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        mBitmapRect = getBitmapRect();
        initCropWindow(mBitmapRect);
    }

    /**
     * The order matters: shading goes first so that the guidelines, border and corners are drawn
     * on top of it.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawDarkenedSurroundingArea(canvas);
        drawGuidelines(canvas);
        drawBorder(canvas);
        drawCorners(canvas);
    }

    /**
     * Events arrive only while the view is enabled. Down, move, up and cancel all return true so
     * the whole gesture keeps coming here; other actions return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        if (isEnabled())
        {
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                if (null != mTouchStatus)
                    mTouchStatus.onTouchDown();
                onActionDown(event.getX(), event.getY());
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (null != mTouchStatus)
                    mTouchStatus.onTouchUp();
                getParent().requestDisallowInterceptTouchEvent(false);
                onActionUp();
                handled = true;
                break;

            case MotionEvent.ACTION_MOVE:
                onActionMove(event.getX(), event.getY());
                // Keeps a scrolling parent from stealing the drag once the finger moves. This is
                // released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                handled = true;
                break;

            default:
                break;
            }
        }
        return handled;
    }

    // Public Methods //////////////////////////////////////////////////////////

    /**
     * 裁剪图片
     *
     * @return 裁剪后的图片, 无BitmapDrawable时为null
     */
    public Bitmap getCroppedImage()
    {
        // The image matrix and the bitmap-to-view size ratio map bitmap pixels to view pixels, so
        // crop edges are mapped back by undoing the translation and dividing by the scale.
        // Example: scaleX 0.5, tranX 0 and a left edge at 100 give bitmap x 200; a 300 px wide
        // window gives 600 bitmap px.
        final Drawable drawable = getDrawable();
        Bitmap croppedBitmap = null;
        if (drawable == null || !(drawable instanceof BitmapDrawable))
        {
            return null;
        } else
        {
            // Get the scale and translation of the image matrix
            final Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();
            final float[] matrixValues = new float[9];
            getImageMatrix().getValues(matrixValues);
            final float scaleX = matrixValues[Matrix.MSCALE_X] * getWidth() / originalBitmap.getWidth();
            final float scaleY = matrixValues[Matrix.MSCALE_Y] * getHeight() / originalBitmap.getHeight();
            final float tranX = matrixValues[Matrix.MTRANS_X];
            final float tranY = matrixValues[Matrix.MTRANS_Y];
            // A negative translation means the image starts off-screen, so its size is added back
            // to the view coordinate.
            final float dx = tranX < 0 ? Math.abs(tranX) : 0;
            final float dy = tranY < 0 ? Math.abs(tranY) : 0;
            float left = (Edge.LEFT.getCoordinate() + dx) / scaleX;
            float top = (Edge.TOP.getCoordinate() + dy) / scaleY;
            float width = Edge.getWidth() / scaleX;
            float height = Edge.getHeight() / scaleY;
            // Clamps so that left + width never passes the bitmap's right or bottom edge, which
            // Bitmap.createBitmap rejects. Values are truncated to int when passed.
            width = Math.min(width, originalBitmap.getWidth() - left);
            height = Math.min(height, originalBitmap.getHeight() - top);
            // Cut the crop window out of the original bitmap
            croppedBitmap = Bitmap.createBitmap(originalBitmap, (int) (left), (int) (top), (int) (width), (int) (height));
        }
        return croppedBitmap;
    }

    /**
     * 获取裁剪区域坐标及高宽
     *
     * @return 0,1分别为左上点x,y的坐标，2,3分别为宽度，高度
     */
    public float[] getCroppedImageScale()
    {
        // Uses the same view-to-image mapping as getCroppedImage, but clamps against getPicSize()
        // instead of the bitmap size. The result is {left, top, width, height}.
        final float[] matrixValues = new float[9];
        getImageMatrix().getValues(matrixValues);
        final float scaleX = matrixValues[Matrix.MSCALE_X];
        final float scaleY = matrixValues[Matrix.MSCALE_Y];
        final float tranX = matrixValues[Matrix.MTRANS_X];
        final float tranY = matrixValues[Matrix.MTRANS_Y];
        final float dx = tranX < 0 ? Math.abs(tranX) : 0;
        final float dy = tranY < 0 ? Math.abs(tranY) : 0;
        int[] size = getPicSize();
        float left = (Edge.LEFT.getCoordinate() + dx) / scaleX;
        float top = (Edge.TOP.getCoordinate() + dy) / scaleY;
        float width = Edge.getWidth() / scaleX;
        float height = Edge.getHeight() / scaleY;
        width = Math.min(width, size[0] - left);
        height = Math.min(height, size[1] - top);
        return new float[] { left, top, width, height };
    }

    // Private Methods /////////////////////////////////////////////////////////

    /**
     * Gets the Bitmap rectangle
     */
    private RectF getBitmapRect()
    {
        // Returns an empty rect when no drawable is set.
        final Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return new RectF();
        }

        // Get image matrix values and place them in an array
        final float[] matrixValues = new float[9];
        getImageMatrix().getValues(matrixValues);
        // Extract the scale and translation values from the matrix
        final float scaleX = matrixValues[Matrix.MSCALE_X];
        final float scaleY = matrixValues[Matrix.MSCALE_Y];
        final float transX = matrixValues[Matrix.MTRANS_X];
        final float transY = matrixValues[Matrix.MTRANS_Y];
        // The scaled size is based on getPicSize(), not on the drawable's intrinsic size. The
        // result is then clipped to the view bounds.
        int[] iSize = getPicSize();
        // Get the scaled width and height of the picture.
        final int drawableWidth = Math.round(iSize[0] * scaleX);
        final int drawableHeight = Math.round(iSize[1] * scaleY);

        // Calculate the visible bitmap bounds
        final float left = Math.max(transX, 0);
        final float top = Math.max(transY, 0);
        final float right = Math.min(left + drawableWidth, getWidth());
        final float bottom = Math.min(top + drawableHeight, getHeight());
        Logger.log("left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
        return new RectF(left, top, right, bottom);
    }

    /**
     * Initializes the Crop Window to cover the given bitmap bounds.
     *
     * @param rect
     *        the bounding rectangle of the underlying Bitmap
     */
    private void initCropWindow(RectF rect)
    {

        // The insets are zero, so the crop window starts out covering the whole visible bitmap.
        float left = rect.left + 0;
        float top = rect.top + 0;
        float right = rect.right - 0;
        float bottom = rect.bottom - 0;

        Edge.LEFT.setCoordinate(left);
        Edge.TOP.setCoordinate(top);
        Edge.RIGHT.setCoordinate(right);
        Edge.BOTTOM.setCoordinate(bottom);
    }

    /**
     * 设置识别区域（百分比）
     *
     * @param left
     *        x=[0,1]
     * @param top
     *        y=[0,1]
     * @param right
     *        w=[0,1]
     * @param bottom
     *        h=[0,1]
     */
    public void setDetectionAera(float left, float top, float right, float bottom)
    {
        // With a bitmap rect at 0,0, LEFT = width*left and TOP = height*top. RIGHT ends at
        // width*(left+right) and BOTTOM at height*(top+bottom), so the last two arguments act as
        // window width and height fractions. Example: rect 1000x600 with (0.1, 0.2, 0.5, 0.5)
        // gives 100, 120, 600, 420. Inputs are not clamped.
        RectF rect = getBitmapRect();
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        left = width * left;
        top = height * top;
        right = rect.right - width * right - left;
        bottom = rect.bottom - height * bottom - top;

        Logger.log("bitmapRect.left = " + rect.left + ", top = " + rect.top + ", right = " + rect.right + ", bottom = " + rect.bottom);

        Edge.LEFT.setCoordinate(left + rect.left);
        Edge.TOP.setCoordinate(rect.top + top);
        Edge.RIGHT.setCoordinate(rect.right - right);
        Edge.BOTTOM.setCoordinate(rect.bottom - bottom);

        Logger.log("Edge.LEFT.getCoordinate() = " + Edge.LEFT.getCoordinate() + ", TOP = " + Edge.TOP.getCoordinate() + ", RIGHT = " + Edge.RIGHT.getCoordinate() + ", BOTTOM = "
                + Edge.BOTTOM.getCoordinate());
        invalidate();
    }

    /**
     * Draws the area outside of the crop window shaded.
     *
     * @param canvas
     *        the Canvas on which the shaded region will be drawn
     */
    private void drawDarkenedSurroundingArea(Canvas canvas)
    {
        // The top and bottom bands span the full bitmap width. The left and right bands span only
        // between the crop top and bottom, so no area gets the translucent overlay twice.
        RectF bitmapRect = mBitmapRect;
        final float left = Edge.LEFT.getCoordinate();
        final float top = Edge.TOP.getCoordinate();
        final float right = Edge.RIGHT.getCoordinate();
        final float bottom = Edge.BOTTOM.getCoordinate();
        // Draw "top", "bottom", "left", then "right" quadrants.
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, top, mSurroundingAreaOverlayPaint);
        canvas.drawRect(bitmapRect.left, bottom, bitmapRect.right, bitmapRect.bottom, mSurroundingAreaOverlayPaint);
        canvas.drawRect(bitmapRect.left, top, left, bottom, mSurroundingAreaOverlayPaint);
        canvas.drawRect(right, top, bitmapRect.right, bottom, mSurroundingAreaOverlayPaint);
    }

    /**
     * 绘制九个区域
     *
     * @param canvas
     */
    private void drawGuidelines(Canvas canvas)
    {
        // 仅在按下手柄时绘制九个区域
        if (mPressedHandle != null)
        {
            float left = Edge.LEFT.getCoordinate();
            float top = Edge.TOP.getCoordinate();
            float right = Edge.RIGHT.getCoordinate();
            float bottom = Edge.BOTTOM.getCoordinate();
            // Draw vertical guidelines.
            final float oneThirdCropWidth = Edge.getWidth() / 3F;
            float x = left + oneThirdCropWidth;
            canvas.drawLine(x, top, x, bottom, mGuidelinePaint);
            x = right - oneThirdCropWidth;
            canvas.drawLine(x, top, x, bottom, mGuidelinePaint);
            // Draw horizontal guidelines.
            final float oneThirdCropHeight = Edge.getHeight() / 3F;
            float y = top + oneThirdCropHeight;
            canvas.drawLine(left, y, right, y, mGuidelinePaint);
            y = bottom - oneThirdCropHeight;
            canvas.drawLine(left, y, right, y, mGuidelinePaint);
        }
    }

    /**
     * Draws the border of the crop window.
     *
     * @param canvas
     *        the Canvas on which the border will be drawn
     */
    private void drawBorder(Canvas canvas)
    {
        // The offset is zero, so all four strips lie inside the crop rectangle. They are filled
        // rects of mBorderThickness drawn inward from each edge.
        final float lineCoordinate = 0.0f;
        float left = Edge.LEFT.getCoordinate() - lineCoordinate;
        float top = Edge.TOP.getCoordinate() - lineCoordinate;
        float right = Edge.RIGHT.getCoordinate() + lineCoordinate;
        float bottom = Edge.BOTTOM.getCoordinate() + lineCoordinate;
        Logger.log("left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
        canvas.drawRect(left, top, right, top + mBorderThickness, mBorderPaint);
        canvas.drawRect(left, top, left + mBorderThickness, bottom, mBorderPaint);
        canvas.drawRect(right - mBorderThickness, top, right, bottom, mBorderPaint);
        canvas.drawRect(left, bottom - mBorderThickness, right, bottom, mBorderPaint);
    }

    /**
     * Each corner is an L made of two filled rects (thickness by length), drawn inward from the
     * crop edges so they stay inside the window.
     */
    private void drawCorners(Canvas canvas)
    {
        float corX = Edge.LEFT.getCoordinate();
        float corY = Edge.TOP.getCoordinate();
        float corR = Edge.RIGHT.getCoordinate();
        float corB = Edge.BOTTOM.getCoordinate();
        // Left-Top
        canvas.drawRect(corX, corY, corX + mCornerThickness, corY + mCornerLength, mCornerPaint);
        canvas.drawRect(corX, corY, corX + mCornerLength, corY + mCornerThickness, mCornerPaint);
        // Right-Top
        canvas.drawRect(corR - mCornerLength, corY, corR, corY + mCornerThickness, mCornerPaint);
        canvas.drawRect(corR - mCornerThickness, corY, corR, corY + mCornerLength, mCornerPaint);
        // Left-Bottom
        canvas.drawRect(corX, corB - mCornerLength, corX + mCornerThickness, corB, mCornerPaint);
        canvas.drawRect(corX, corB - mCornerThickness, corX + mCornerLength, corB, mCornerPaint);
        // Right-Bottom
        canvas.drawRect(corR - mCornerThickness, corB - mCornerLength, corR, corB, mCornerPaint);
        canvas.drawRect(corR - mCornerLength, corB - mCornerThickness, corR, corB, mCornerPaint);
    }

    /**
     * The ACTION_DOWN event occurred. Determine if the touch is touching a Handle.
     *
     * @param x
     *        the x-coordinate of the ACTION_DOWN touch event
     * @param y
     *        the y-coordinate of the ACTION_DOWN touch event
     */

    private void onActionDown(float x, float y)
    {
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        // mPressedHandle stays null when the touch hits no handle. The following moves are then
        // ignored.
        mPressedHandle = HandleUtil.getPressedHandle(x, y, left, top, right, bottom, mHandleRadius);
        if (mPressedHandle != null)
        {
            // Stores the finger-to-handle offset so that onActionMove can add it back.
            HandleUtil.getOffset(mPressedHandle, x, y, left, top, right, bottom, mTouchOffset);
            // Redraw the crop window.
            invalidate();
        }
    }

    /**
     * The ACTION_UP or ACTION_CANCEL event occurred. Clear the 'pressed' state.
     */
    private void onActionUp()
    {

        if (mPressedHandle != null)
        {
            mPressedHandle = null;
            invalidate();
        }
    }

    /**
     * The ACTION_MOVE event occurred.
     *
     * @param x
     *        the x-coordinate of the move event
     * @param y
     *        the y-coordinate of the move event
     */
    private void onActionMove(float x, float y)
    {
        if (mPressedHandle != null)
        {
            // Adjust the coordinates for the finger position's offset
            // (i.e. the distance from the initial finger position to the
            // handle position).
            // With this handling, the widget doesn't jump to disjointed finger
            // position, and it makes fine adjustments easier.
            x = x + mTouchOffset.x;
            y = y + mTouchOffset.y;
            // Update the crop window to reflect the user crop
            mPressedHandle.updateCropWindow(x, y, mBitmapRect, mSnapRadius);
            // Redraw the crop window.
            invalidate();
        }
    }

    /**
     * In full-screen mode this returns the current view size, which is 0x0 before layout.
     * Otherwise it returns the screen width and the height that keeps the drawable's aspect ratio,
     * which requires a drawable with a nonzero intrinsic width. Example: screen 1080 with a
     * 640x480 drawable gives 1080x810.
     */
    public int[] getPicSize()
    {
        int[] size = null;
        if (isFullScreen)
        {
            size = new int[] { getWidth(), getHeight() };
        } else
        {
            size = new int[2];
            size[0] = DisplayUtils.getScreenWidth(getContext());
            Drawable mDrawable = getDrawable();
            size[1] = (int) ((1f * mDrawable.getIntrinsicHeight() / mDrawable.getIntrinsicWidth()) * size[0]);
        }
        return size;
    }

    /**
     * Only stores the flag; it has no effect until the next measure pass.
     */
    public void setFullScreen(boolean isFullScreen)
    {
        this.isFullScreen = isFullScreen;
    }

    /**
     * Null is allowed; the callbacks are then skipped.
     */
    public void setTouchStatus(CropTouchStatus mTouchStatus)
    {
        this.mTouchStatus = mTouchStatus;
    }
}
