/*
 * Lets the user pan the image with one finger and pinch-zoom it with two by rewriting the
 * ImageView's image matrix on each touch event. At the start of each gesture the current image
 * matrix is copied into savedMatrix. Every move then rebuilds currentMatrix from that copy plus
 * the offset or scale measured since the gesture began, so changes never compound across move
 * events. touchMode decides which transform a move applies.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class BaseDragZoomImageView extends ImageView implements View.OnTouchListener {
  
  //触摸模式 None：无状态，Drag：拖动，Zoom：缩放
  private static final int None = 0;
  private static final int Drag = 1;
  private static final int Zoom = 2;
  /**
   * Set by DOWN and POINTER_DOWN and cleared by either UP action; a move in None mode changes
   * nothing.
   */
  private int touchMode = None;
  
  private PointF lastTouch = new PointF();
  private PointF pinchCenter; //初始化缩放中心
  private float startSpread; //初始化缩放两指间距离
  
  private Matrix currentMatrix = new Matrix(); //当前图像状态矩阵
  private Matrix savedMatrix = new Matrix(); //保存状态矩阵
  
  public BaseDragZoomImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setOnTouchListener(this);
  }
  
  public BaseDragZoomImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    setOnTouchListener(this);
  }
  
  public BaseDragZoomImageView(Context context) {
    this(context, null);
    setOnTouchListener(this);
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: {
        touchMode = Drag;
        savedMatrix.set(getImageMatrix());
        lastTouch.set(event.getX(), event.getY());
      }
      break;
      case MotionEvent.ACTION_POINTER_DOWN: {
        touchMode = Zoom;
        startSpread = spacing(event);
        // Spreads of 10 pixels or less are skipped so a near-zero divisor never reaches the scale
        // ratio; pinchCenter and savedMatrix then keep their earlier values.
        if (startSpread > 10f) {
          pinchCenter = midPoint(event);
          savedMatrix.set(getImageMatrix());
        }
      }
      break;
      case MotionEvent.ACTION_MOVE: {
        if (touchMode == Drag) {
          // Offset from the DOWN point, not from the previous move, which is why it is applied to
          // the saved snapshot rather than to the current matrix.
          float x = event.getX() - lastTouch.x;
          float y = event.getY() - lastTouch.y;
          currentMatrix.set(savedMatrix);
          currentMatrix.postTranslate(x, y);
        } else if (touchMode == Zoom) {
          float distance = spacing(event);
          // 缩放中心只在初始两指间距足够大时才会设置
          if (distance > 10f && startSpread > 10f) {
            // Ratio to the starting spread, taken about the initial midpoint: fingers 100 px apart
            // at the start and 150 px now give a scale of 1.5.
            float scaling = distance/startSpread;
            currentMatrix.set(savedMatrix);
            currentMatrix.postScale(scaling, scaling, pinchCenter.x, pinchCenter.y);
          }
        }
      }
      break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: {
        touchMode = None;
      }
      break;
    }
    // Applied after every event, including DOWN and UP, so the view always shows currentMatrix;
    // returning true keeps the rest of the gesture coming to this listener.
    setImageMatrix(currentMatrix);
    return true;
  }
  
  /**
   * Distance between pointers 0 and 1; it is only called on POINTER_DOWN or in Zoom mode, when a
   * second pointer exists for getX(1).
   */
  private float spacing(MotionEvent event){
     float x = event.getX(1)-event.getX(0);
     float y = event.getY(1)-event.getY(0);
     return (float) Math.sqrt(x*x+y*y);
  }
  
  private PointF midPoint(MotionEvent event){
     float x = (event.getX(1)+event.getX(0))/2;
     float y = (event.getY(1)+event.getY(0))/2;
     return new PointF(x, y);
  }

}
