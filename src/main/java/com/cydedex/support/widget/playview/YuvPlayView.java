/*
 * Shows decoded video frames and lets the user zoom and pan them. When isSupportOpengl is true,
 * Y/U/V planes go to a YuvRenderer and are redrawn on demand. Otherwise RGB pixels are copied into
 * a bitmap and drawn onto the surface canvas. Layout sets mLayoutView, the unzoomed frame rect,
 * and mDrawView, the visible zoomed and panned rect. Pinch, double tap, drag, gyroscope and
 * handler-driven auto-scroll all reshape mDrawView and then request a render. Frames are dropped
 * until both the surface flag and the layout flag are set, so setVideoSize must come before
 * frames.
 */
package com.cydedex.support.widget.playview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.lang.reflect.Field;

import com.cydedex.R;
import com.cydedex.engine.YuvRenderer;
import com.cydedex.support.util.AppFlags;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

public class YuvPlayView extends AbsPlayView {
	/**
	 * Evaluated once when the class loads, so every instance takes the same path: the GL renderer
	 * or the canvas bitmap.
	 */
	public static final boolean isSupportOpengl = AppFlags.isSupported() ? true : false;

    /**
     * Message codes that mHandler branches on through Message.what.
     */
    public static final int MSG_REQUEST_LAYOUT				= 0x01;
    public static final int MSG_INVALID_BITMAP				= 0x02;
    public static final int MSG_SINGLE_CLICK_EVENT			= 0x03;
    public static final int MSG_AUTO_SCROLL 				= 0x04;

    /**
     * Minimum travel in pixels, from touch down to touch up, before onActionUp passes a swipe to
     * mPlayViewMoveListener.
     */
    public static final int GLIDE_MIN_PIX 					= 40;

    /**
     * Runs the fling that the sensor listener starts on ACTION_UP; computeScroll reads it back as
     * pan deltas.
     */
    private Scroller mScroller 								= new Scroller(getContext());	//滚动对象
	private VelocityTracker mVelocityTracker;	   			//滑动检测

    private GySensorEventListener mSensorListener;
    private SensorManager mSensorManager;

	/**
	 * Set on each applied drag step by the edge checks; onActionUp reads them to decide whether a
	 * swipe the frame could not follow should be reported.
	 */
	private boolean canMoveFramePort 			= true;
	private boolean canMoveFrameLand 			= true;

    private SurfaceHolder mHolder;
    
    private YuvRenderer			mYUVRender 	= null;

    private Bitmap				mRenderBitmap 	= null;
    
    private int               	mStreamWidth 	= 0;
    private int               	mStreamHeight 	= 0;
    
    /**
     * Frame width-to-height ratio used by measure and layout; for example 16/9 on a 1080 px wide
     * view gives a 607 px tall frame.
     */
    private float               mViewRatio    		= 16.f / 9.f;
    
    private boolean             mIsLayoutOk			= false;
    private boolean				mIsSurfaceOk		= false;
    
    /**
     * mLayoutView is the unzoomed frame rect from onLayout; mDrawView is the current zoomed and
     * panned rect in view pixels. The zoom ratio used everywhere is mDrawView.width /
     * mLayoutView.width.
     */
    private final Rect       	mLayoutView     	= new Rect(0, 0, 0, 0);
    private final Rect       	mDrawView       	= new Rect(0, 0, 0, 0);
    
    /**
     * Bounds on that zoom ratio; onLayout overwrites them on every layout pass, depending on full
     * screen, canNarrowDown and frame shape.
     */
    private float 				maxScale 			= 3f;			//缩放最大倍称
    private float 				minScale 			= 1f;			//缩放最小比例
    
    private ScaleType 			scaleType 			= ScaleType.FIT_XY;
	private boolean 			scaleEnabled 		= true;
	
	private OnClickListener  	onClickListener;
	private OnTouchListener 	onTouchListener;
	
    private PlayViewMoveListener mPlayViewMoveListener;
	private PlayerObserver 		 mPlayerObserver;
	
	
	private float startDist;          //开始距离
	private float endDist;            //结束距离
	private PointF startPoint 	= new PointF(0, 0);	//开始点
	private PointF endPoint 	= new PointF(0, 0);	//结束点
	private Point centerPoint 	= new Point();		//中间点
	
	/**
	 * Time of the last single tap; onDoubleTap only acts if it fires within
	 * DOUBLE_CLICK_MAX_TIME_STEP ms of it.
	 */
	private long singleClickTime 			= 0;
	private static final int DOUBLE_CLICK_MAX_TIME_STEP = 200;
		
	/**
	 * DRAG after the first finger goes down and ZOOM once a second joins. Any finger lifting, or
	 * any other action, returns it to NONE.
	 */
	private enum TouchMode { NONE, DRAG, ZOOM }
	private TouchMode touchMode 			= TouchMode.NONE;
	private boolean mIsFullScreen  			= false;	//是否为全屏
	private boolean canNarrowDown 			= true;		//是否可以缩小
	private boolean doseNeedScaled 			= true;		//是否需要缩放到默认值
	private boolean isInMultiScreen 		= false;	//是不是多屏
	
	/**
	 * When true, each drag step asks the parent not to intercept touches while the frame can still
	 * move horizontally.
	 */
	private boolean singleCamera 			= false;	//是否只有一个设备
	
    @SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message){
            if(message.what == MSG_REQUEST_LAYOUT){
                requestLayout();
            } else if(message.what == MSG_SINGLE_CLICK_EVENT) {
            	if (onClickListener != null) {
            		onClickListener.onClick(YuvPlayView.this);
            	}
            } else if(message.what == MSG_AUTO_SCROLL) {
            	// Each auto-scroll step posts the next one, so the loop runs until checkNeedMove
            	// fails or cancelAutoScroll removes the pending message.
            	setAutoScroll((Direction)message.obj);
            }
        }
    };
    /**
     * Subtracted from touch y in setCenterPoint when not full screen; getStatusHeight caches its
     * value here.
     */
    private int statusHeight 		= 0;
    
	public YuvPlayView(Context context) {
		this(context, null);
	}

	public YuvPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Logger.logMethod();
		
		initAttrs(attrs);
				
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.RGB_565);
	
		// GL path: the renderer only redraws on requestRender. surfaceChanged is called with the
		// draw rect size, which is 0x0 here because layout has not run. The canvas path instead
		// registers this view as the holder callback.
		if (isSupportOpengl) {
			setEGLContextClientVersion(2);
			
			mYUVRender = new YuvRenderer(getContext());
			mYUVRender.setViewport(mDrawView, mLayoutView.height());

			setRenderer(mYUVRender);
			setRenderMode(RENDERMODE_WHEN_DIRTY);

		  	surfaceChanged(mHolder, PixelFormat.RGB_565, mDrawView.width(), mDrawView.height());

			requestRender();
		} else {
			mHolder.addCallback(this);
		}

		mGestureDetector = new GestureDetector(context, simpleOnGestureListener);
		
		// Every event first feeds the pan and zoom state machine, then the caller's listener. Only
		// if that listener does not consume it does the gesture detector see it, for taps and
		// double taps. setOnTouchListener is overridden to store the caller's listener, so this
		// one stays installed.
		super.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.debug("-- onTouch  -- ");

				onActionEvent(event);
				
				boolean handler = false;
				
				if (onTouchListener != null) {
					handler |= onTouchListener.onTouch(v, event);
				}
				
				if (!handler) {
					handler |= mGestureDetector.onTouchEvent(event);
				}
				
				return handler;
			}
		});
		
	}
	
	/**
	 * Reads only attributes present in XML. scaleType is taken by ordinal, so the XML enum order
	 * must match ScaleType.values().
	 */
	private void initAttrs(AttributeSet attrs) {
		
		if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPlay);
            
            try {
                for (int i = 0, n = typedArray.getIndexCount(); i < n; i++) {
                    int index = typedArray.getIndex(i);
                    
                    switch (index) {
                        case R.styleable.ViewPlay_AbsPlayView_ratio:
                            mViewRatio = typedArray.getFloat(index, mViewRatio);
                            break;
                        case R.styleable.ViewPlay_AbsPlayView_scaleMax:
                            maxScale = typedArray.getFloat(index, maxScale);
                            break;
                        case R.styleable.ViewPlay_AbsPlayView_scaleMin:
                            minScale = typedArray.getFloat(index, minScale);
                            break;
                        case R.styleable.ViewPlay_AbsPlayView_scaleType:
                        	int type = typedArray.getInt(index, scaleType.ordinal());
                            scaleType = ScaleType.values()[type];
                            break;
                        case R.styleable.ViewPlay_AbsPlayView_scaleEnabled:
                        	scaleEnabled = typedArray.getBoolean(index, scaleEnabled);
                            break;
                        case R.styleable.ViewPlay_AbsPlayView_canNarrowDown:
                        	canNarrowDown = typedArray.getBoolean(index, canNarrowDown);
                            break;
                    }
                }
                
            } finally {
                typedArray.recycle();
            }
        }
	}
	
    public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}
	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// GL only: any zoom is reset to the default rect before the new size is passed on;
    	// exceptions are printed and swallowed.
    	if (isSupportOpengl) {
		    try {
		    	resetScale();
		    	
				super.surfaceChanged(holder, format, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			} 
    	}
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (isSupportOpengl) {
			try {
				super.surfaceCreated(holder);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		// Set on both paths; setVideoData and setRenderRgb drop frames until this is true.
		mIsSurfaceOk = true;
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logMethod();
		
		mIsSurfaceOk = false;

		try {
			super.surfaceDestroyed(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // Clears pending layout, click and auto-scroll messages so none of them runs after detach.
        if (mHandler != null) {
        	mHandler.removeCallbacksAndMessages(null);        	
        }
	}
	/**
	 * When bounds change, both rects are rebuilt from scaleType. FIT_X spans the full width with
	 * height width/ratio, centred vertically. For example, 1080x1920 at 16/9 gives offset 607, top
	 * 656 and bottom 1263. FIT_Y spans the full height with width height*ratio, centred
	 * horizontally; other types fill the view. On every pass, changed or not, mDrawView is reset,
	 * which drops any zoom, and the scale limits are recomputed.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {		
			int width = this.getWidth();
			int height = this.getHeight();
			
			int offset;
		
			switch (scaleType) {
				case FIT_X: {
					offset = (int) (width / mViewRatio);
		
					mLayoutView.left = this.mDrawView.left   = 0;
					mLayoutView.right = this.mDrawView.right = width;
					mLayoutView.top = this.mDrawView.top    = (height - offset) / 2;
					mLayoutView.bottom = this.mDrawView.bottom = (height + offset) / 2;
				}break;
		
				case FIT_Y: {
					offset = (int) (height * mViewRatio);
		
					mLayoutView.top = this.mDrawView.top    = 0;
					mLayoutView.bottom = this.mDrawView.bottom = height;
					mLayoutView.left = this.mDrawView.left   = (width - offset) / 2;
					mLayoutView.right = this.mDrawView.right = (width + offset) / 2;
				}break;
		
				default: {
					mLayoutView.top = this.mDrawView.top = 0;
					mLayoutView.left = this.mDrawView.left = 0;
					mLayoutView.right = this.mDrawView.right = width;
					mLayoutView.bottom = this.mDrawView.bottom = height;
				}break;
			}
		
			// The viewport follows the new rect, but a render is requested only once the surface
			// exists and the renderer has taken the stream size.
			if (isSupportOpengl && mYUVRender != null) {
				mYUVRender.setViewport(this.mDrawView, mLayoutView.height());
				
				if (this.mIsSurfaceOk && this.mIsLayoutOk) {

			    	this.requestRender();
			    }
		    }
		}
		
		
		//EXTRA===单设备可以缩小的===
		if (this.scaleType == ScaleType.FIT_Y && canNarrowDown && !doseNeedScaled) {
			
			// In FIT_Y with canNarrowDown and default scaling turned off, the draw rect becomes
			// full width by width/ratio, centred vertically, instead of copying mLayoutView.
			// resetScale applies the same rule.
			int width = this.getWidth();
			int height = this.getHeight();
			
			int offset = (int) (width / mViewRatio);
	
			this.mDrawView.left = 0;
			this.mDrawView.right = width;
			this.mDrawView.top = (height - offset) / 2;
			this.mDrawView.bottom = (height + offset) / 2;
		}else{
			this.mDrawView.left = this.mLayoutView.left;
			this.mDrawView.right = this.mLayoutView.right;
			this.mDrawView.top = this.mLayoutView.top;
			this.mDrawView.bottom = this.mLayoutView.bottom;
		}
		
		//extra 处理宽度大于高度且大于设备时===
		if(mLayoutView.width()>mLayoutView.height() && mLayoutView.width()>getWidth()){
			// A frame wider than tall and wider than the view caps zoom at 1.88; the branches
			// below can overwrite this.
			maxScale = 1.88f;
		}

		//EXTRA 计算视频
		calcViewAngle();
		
		//是否为全屏
		if (mIsFullScreen) {
			// Full screen allows zoom from 1x to 3x.
			setMaxScale(3f);
	        setMinScale(1f);	
			}else if (canNarrowDown) {//EXTRA===单设备可以缩小的===
			// Outside full screen with canNarrowDown, zoom cannot pass 1. The minimum is
			// (9/16)*width/height, for example 0.5625*1080/1920 = 0.316 on a 1080x1920 view.
			setMaxScale(1.0f);
            setMinScale((9f/16f)*getWidth()/getHeight());
		}
		
	}

	/**
	 * Full screen takes the display size, halved on both axes in multi-screen mode. When one axis
	 * is EXACTLY and the other is AT_MOST or UNSPECIFIED, the free axis is derived from
	 * mViewRatio, or from the stream aspect if the ratio is not positive. For example, width
	 * EXACTLY 1080 with height AT_MOST 1920 at 16/9 measures 1080x607.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		if (mIsFullScreen) {// 全屏的情况
			if(isInMultiScreen){
				DisplayMetrics dm = getResources().getDisplayMetrics();
				w = dm.widthPixels/2;
		    	h = dm.heightPixels/2;
			}else {		
				DisplayMetrics dm = getResources().getDisplayMetrics();
				w = dm.widthPixels;
		    	h = dm.heightPixels;
			}
		} else if (specModeWidth == MeasureSpec.EXACTLY && (specModeHeight == MeasureSpec.AT_MOST || specModeHeight == MeasureSpec.UNSPECIFIED)) {
			int cH = 0;

			if (0 < mViewRatio) {
				cH = (int) (w / mViewRatio);
			} else if (mStreamWidth != 0 && mStreamHeight != 0) {
				cH = w * mStreamHeight / mStreamWidth;
			} else {
				cH = h;
			}

			// An AT_MOST height only ever shrinks to cH. An UNSPECIFIED height of 0 takes cH. Any
			// other given height is kept.
			if (cH < h && specModeHeight == MeasureSpec.AT_MOST) {
				h = cH;
			} else if (0 < h || specModeHeight != MeasureSpec.UNSPECIFIED) {

			} else {
				h = cH;
			}

		} else if ((specModeWidth == MeasureSpec.AT_MOST || specModeWidth == MeasureSpec.UNSPECIFIED) && specModeHeight == MeasureSpec.EXACTLY) {
			int cW = 0;

			if (0 < mViewRatio) {
				cW = (int) ((float) h * mViewRatio);
			} else if (mStreamWidth != 0 && mStreamHeight != 0) {
				cW = h * mStreamWidth / mStreamHeight;
			} else {
				cW = w;
			}

			// Same rule as the height case: AT_MOST only shrinks, and an UNSPECIFIED zero width
			// takes cW.
			if (cW < w && specModeWidth == MeasureSpec.AT_MOST) {
				w = cW;
			} else if (0 < w || specModeWidth != MeasureSpec.UNSPECIFIED) {

			} else {
				w = cW;
			}

		} else if (specModeWidth == MeasureSpec.AT_MOST && specModeHeight == MeasureSpec.AT_MOST) {
			float ratio = mViewRatio;

			// The stream aspect replaces mViewRatio only when the ratio is not positive and both
			// stream sizes are non-zero.
			if (0 < ratio || (mStreamWidth == 0 || mStreamHeight == 0)) {

			} else {
				ratio = (float) mStreamWidth / mStreamHeight;
			}

			// Fits the ratio inside the AT_MOST box. With a 1000x1000 box, 16/9 gives 1000x562;
			// 9/16 gives cH 1777, which does not fit, so width becomes 562.
			if (0 < ratio) {
				int cH = (int) (w / ratio);
				if (cH < h) {
					h = cH;

				} else {
					int cW = (int) ((float) h * ratio);
					w = cW;
				}
			}
		}

		setMeasuredDimension(w, h);//最好调用该方法
	}
	
	@Override
	public void setFullscreen(boolean fullscreen){
		// Only a real change triggers layout, which then recomputes rects and scale limits.
		if (mIsFullScreen != fullscreen) {
			mIsFullScreen = fullscreen;
			this.requestLayout();
		}
	}
	/**
	 * Read only by onMeasure, and only while full screen.
	 */
	public void setIsInMultiScreen(boolean inMultiScreen){
		isInMultiScreen = inMultiScreen;
	}
	@Override
	public Bitmap getSnapBitmap() {
		return getSnapBitmap(-1, -1);
	}
	
	/**
	 * A non-positive w or h means the stream size is used. The GL path asks the renderer for the
	 * bitmap. The canvas path scales the last drawn bitmap while holding the same lock
	 * setRenderRgb takes to write pixels. The result is null when neither source exists.
	 */
	@Override
	public Bitmap getSnapBitmap(int w, int h) {
		if (0 < w && 0 < h) {
		} else {
			w = mStreamWidth;
			h = mStreamHeight;
		}

		Bitmap bitmap = null;

		if (isSupportOpengl) {

			if (mYUVRender != null) {
				bitmap = mYUVRender.toBitmap(w, h);
			}

		} else {
			if (mRenderBitmap != null && !mRenderBitmap.isRecycled()) {
				synchronized (mRenderBitmap) {
					bitmap = TextUtil.scaleBitmap(mRenderBitmap, w, h);
				}
			}
		}

		return bitmap;
	}
	
	@Override
	public Point getVideoSize() {
		return new Point(mStreamWidth, mStreamHeight);
	}

	/**
	 * Acts only on a change: it posts a layout request to the handler's thread, then resizes the
	 * render target.
	 */
	@Override
	public void setVideoSize(int w, int h) {
		if (this.mStreamWidth != w || this.mStreamHeight != h) {
			this.mStreamWidth = w;
			this.mStreamHeight = h;

			mHandler.sendEmptyMessage(MSG_REQUEST_LAYOUT);

			SetRenderWH();
		}
	}
	
	/**
	 * GL path: mIsLayoutOk stays false until setSize runs on the GL thread through queueEvent, so
	 * setVideoData drops frames in between. It needs a positive stream size. Canvas path: a new
	 * ARGB bitmap of the stream size is allocated at once.
	 */
	private void SetRenderWH(){
		if (isSupportOpengl) {
			if (mYUVRender != null && mStreamWidth > 0 && mStreamHeight > 0) {
				
				mIsLayoutOk = false;

				queueEvent(new Runnable() {
					@Override
					public void run() {
						mYUVRender.setSize(mStreamWidth, mStreamHeight);

						mIsLayoutOk = true;
					}
				});
			}

		} else {
			mRenderBitmap = Bitmap.createBitmap(mStreamWidth, mStreamHeight, Bitmap.Config.ARGB_8888);
			mIsLayoutOk = true;
		}
	}
	
	/**
	 * Canvas path only. rgb must hold at least mStreamWidth*mStreamHeight pixels in row order,
	 * with stride mStreamWidth. They are copied into the bitmap, then drawn stretched into
	 * mDrawView, so zoom and pan here also come from mDrawView.
	 */
	@Override
	public void setRenderRgb(int[] rgb) {
		if (!isSupportOpengl) {
			if (mIsSurfaceOk && mIsLayoutOk && mHolder != null && mRenderBitmap != null && !mRenderBitmap.isRecycled()) {
				synchronized (mRenderBitmap) {
					mRenderBitmap.setPixels(rgb, 0, mStreamWidth, 0, 0, mStreamWidth, mStreamHeight);

					Canvas canvas = mHolder.lockCanvas();

					if (canvas != null && mRenderBitmap != null && !mRenderBitmap.isRecycled()) {
						canvas.drawBitmap(mRenderBitmap, new Rect(0, 0, mStreamWidth, mStreamHeight), mDrawView, null);

						mHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
	/**
	 * GL path only; each frame is handed to the renderer, then one redraw is requested because the
	 * render mode is when-dirty.
	 */
	@Override
	public void setVideoData(byte[] y, byte[] u, byte[] v) {
		if (isSupportOpengl) {
			if (mIsSurfaceOk && mIsLayoutOk && mYUVRender != null) {
				mYUVRender.updateFrame(y, u, v);

				requestRender();
			}
		}
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener onTouchlistener) {
		this.onTouchListener = onTouchlistener;
	}
	/**
	 * Makes the view clickable but does not hand the listener to the base class; mHandler calls it
	 * when a single tap is not followed by a double tap.
	 */
	@Override
	public void setOnClickListener(OnClickListener clicklistener) {
		if (!this.isClickable()) {
			this.setClickable(true);
		}
		
		this.onClickListener = clicklistener;
	}
	
	final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			singleClickTime = System.currentTimeMillis();
			mHandler.sendEmptyMessageDelayed(MSG_SINGLE_CLICK_EVENT, DOUBLE_CLICK_MAX_TIME_STEP);

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean operated = false;

			Logger.log("dev", "---onDoubleTap---scaleEnabled:" + scaleEnabled);

			if (scaleEnabled) {
				if (System.currentTimeMillis() - singleClickTime <= DOUBLE_CLICK_MAX_TIME_STEP) {
					mHandler.removeMessages(MSG_SINGLE_CLICK_EVENT);
					singleClickTime = 0;

					float currentScale = (float) (mDrawView.width()) / (float) (mLayoutView.width());
					if (currentScale < (minScale + maxScale) / 2) {
						setCenterPoint(e);
						setSpecialScale(maxScale, currentScale);
					} else {
						e.setLocation(mLayoutView.centerX(), mLayoutView.centerY());
						setCenterPoint(e);
						setSpecialScale(minScale, currentScale);
					}

					operated = true;
				}
			}

			return operated;
		}

	};

	private GestureDetector mGestureDetector;
	
	/**
	 * The sensor listener sees every event for fling tracking; the touch state machine runs only
	 * on the GL path. Both up actions end the mode, so after one of two fingers lifts, the
	 * remaining finger neither drags nor zooms until another finger goes down.
	 */
	private void onActionEvent(MotionEvent event) {
		
		if (mSensorListener != null) {
			mSensorListener.onActionEvent(event);
		}
		
		if (isSupportOpengl) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					Logger.debug("-- ACTION_DOWN  -- ");
					
					onActionDown(event);
				}break;
		
				case MotionEvent.ACTION_POINTER_DOWN: {
					Logger.debug("-- ACTION_POINTER_DOWN  -- ");
					
					onActionPointerDown(event);
				}break;
		
				case MotionEvent.ACTION_MOVE: {
					Logger.debug("-- ACTION_MOVE  -- ");
					
					onActionMove(event);
					
				}break;
		
				case MotionEvent.ACTION_UP: {
					Logger.debug("-- ACTION_UP  -- ");
					
					onActionUp(event);
					
					//이동하는 도중에 press를 취소하였을때
					touchMode = TouchMode.NONE;
		
				}break;
		
				case MotionEvent.ACTION_POINTER_UP: {
					Logger.debug("-- ACTION_POINTER_UP  -- ");
					onActionPointerUp(event);
					
					//멀티terch의 zoom중 press를 취소하였을때
					touchMode = TouchMode.NONE;
		
				}break;
		
				default: {
					touchMode = TouchMode.NONE;
				}break;
			}
		}
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		
		if (mSensorListener != null) {
			mSensorListener.computerScroll();
		}
	}

    /**
     * startPoint measures the whole gesture for onActionUp; endPoint marks the last applied drag
     * step.
     */
    private void onActionDown(MotionEvent event) {
    	touchMode = TouchMode.DRAG;
    	startPoint.set(event.getX(), event.getY());
    	endPoint.set(event.getX(), event.getY());
		
	}
    
	/**
	 * ZOOM needs two pointers; startDist and the pivot come from the first two.
	 */
	private void onActionPointerDown(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			touchMode = TouchMode.ZOOM;
			startDist = getDistance(event);
			setCenterPoint(event);//缩放中心点
		}
	}

	private void onActionMove(MotionEvent event) {//设置画面移动
		
		Logger.debug("onActionMove  touchMode:" + touchMode);
		
		// Deltas are measured from the last applied step, and endPoint only moves once either axis
		// passes 10 px, so small moves accumulate instead of being lost.
		if (touchMode == TouchMode.DRAG) {
			
			float x = event.getX() - endPoint.x;
			float y = event.getY() - endPoint.y;
			
			if (Math.abs(x) > 10 || Math.abs(y) > 10) {
				// Records whether the frame could follow this step on each axis, for onActionUp's
				// swipe reporting.
				canMoveFramePort = checkUpAndDown(mDrawView.top + y, mDrawView.bottom + y);
				
				canMoveFrameLand = checkLeftAndRight(mDrawView.left + x, mDrawView.right + x);
				
				if(singleCamera){	
					getParent().requestDisallowInterceptTouchEvent(canMoveFrameLand);
				}
				setMoveFrame(mDrawView, x, y);
				
				endPoint.set(event.getX(), event.getY());
			}

		} else if (touchMode == TouchMode.ZOOM) {
			endDist = getDistance(event);
			float distance = (endDist - startDist);
			
			Logger.debug("onActionMove  dist:" + distance);
			
			// Once the pinch distance changes by more than 10 px from the last applied step,
			// setScale takes a step. The ratio only gives the direction, not the size.
			if (Math.abs(distance) > 10) {
				float scale = endDist / startDist;//得到缩放倍数
		
				startDist = endDist;		
				setScale(scale);
				setCenterPoint(event);//防止坐标跳转
			}
		}

	}

    /**
     * Uses total travel since down. A vertical swipe longer than GLIDE_MIN_PIX that dominates is
     * reported with true, if the last drag step could not move vertically. For example, down at
     * (100,100) and up at (110,300) calls canMoveFrame(10, 200, true).
     */
    private void onActionUp(MotionEvent event) {
    	endPoint.set(event.getX(), event.getY());

		float x = event.getX() - startPoint.x;
		float y = event.getY() - startPoint.y;
		
		if (!canMoveFramePort && Math.abs(y) > GLIDE_MIN_PIX && Math.abs(y) > Math.abs(x)) {//上下移动
			if (mPlayViewMoveListener != null) {
				mPlayViewMoveListener.canMoveFrame(x, y, true);
			}
		} else if (!canMoveFrameLand && Math.abs(x) > GLIDE_MIN_PIX && Math.abs(x) > Math.abs(y)) {//左右移动
			if (mPlayViewMoveListener != null) {
				mPlayViewMoveListener.canMoveFrame(x, y, false);
			}
		}
	}
    private void onActionPointerUp(MotionEvent event) {}

	/**
	 * Euclidean distance between the first two pointers; needs at least two pointers.
	 */
	private float getDistance(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);

	    return (float) Math.sqrt(x * x + y * y);
	}
	
	//缩放
	private boolean setScale(float s) {
		// s only sets the direction. Above 1, the ratio steps up by 0.05 while below maxScale;
		// below 1, it steps down while above minScale. The result is then clamped, so 2.98 with
		// max 3 becomes 3.03 and is clamped to 3. The rect is applied only if check accepts it;
		// otherwise nothing changes and false is returned.
		boolean operated = false;

		if (!scaleEnabled) {
			operated = false;
			Logger.debug("setScale  scaleEnabled:" + scaleEnabled);

		} else {

			float currentScale = (float) (mDrawView.width()) / (float) (mLayoutView.width());

			if (1 < s && currentScale < maxScale) {
				s = currentScale + 0.05f;
			} else if (s < 1 && minScale < currentScale) {
				s = currentScale - 0.05f;
			} else {
				s = currentScale;
			}

			if (s < minScale) {
				s = minScale;
			}

			if (s > maxScale)
				s = maxScale;
			Rect cRect = computeDrawView(s, currentScale);

			Logger.debug("setScale  before check:");
			
			if (check(cRect.left, cRect.top, cRect.right, cRect.bottom)) {
				Logger.debug("setScale  check:");
				
				mDrawView.set(cRect);//设置可视区域
				calcViewAngle();
				
				this.requestRender();

				operated = true;
			}

		}

		return operated;
	}
	/**
	 * Unlike setScale, the computed rect is applied without check or calcViewAngle; double tap
	 * uses it to jump straight to a limit.
	 */
	private boolean setSpecialScale(float s, float oS) {
		boolean operated = false;

		if (!scaleEnabled) {
			operated = false;

		} else {
			Rect cRect = computeDrawView(s, oS);
			mDrawView.set(cRect);

			this.requestRender();

			operated = true;
		}

		return operated;
	}
	
	/**
	 * 计算画面矩形
	 */
	private Rect computeDrawView(float s, float oS) {
		// Maps the pivot back to the unzoomed frame by dividing its offset from the draw rect
		// corner by oS. It builds a layout-sized rect there, shifts it to cover the view, then
		// scales it about the pivot by s.
		Rect cRect = new Rect();

		float oWS = (centerPoint.x - mDrawView.left) / oS;
		float oHS = (centerPoint.y - mDrawView.top) / oS;

		float left = centerPoint.x - oWS - mLayoutView.left;
		float top = centerPoint.y - oHS - mLayoutView.top;

		cRect.left = Math.round(mLayoutView.left + left);
		cRect.top = Math.round(mLayoutView.top + top);
		cRect.right = Math.round(left + mLayoutView.right);
		cRect.bottom = Math.round(mLayoutView.bottom + top);

		if (cRect.left >= 0) {
			cRect.right -= cRect.left;		
			cRect.left = 0;
		}

		if (cRect.top > 0) {
			cRect.bottom -= cRect.top;
			cRect.top = 0;
		}
		if (cRect.right < this.getWidth()) {
			cRect.left += this.getWidth() - cRect.right;
			cRect.right = this.getWidth();
		}

		if (cRect.bottom < this.getHeight()) {
			cRect.top += this.getHeight() - cRect.bottom;
			cRect.bottom = this.getHeight();
		}
		
		Rect scRect = new Rect();		
		scRect.left = Math.round((float) cRect.left * s + (float) centerPoint.x * (1 - s) + 0.5f);
		scRect.top = Math.round((float) cRect.top * s + (float) centerPoint.y * (1 - s) + 0.5f);
		scRect.right = Math.round((float) cRect.right * s + (float) centerPoint.x * (1 - s) + 0.5f);
		scRect.bottom = Math.round((float) cRect.bottom * s + (float) centerPoint.y * (1 - s) + 0.5f);
		
		// Shifts the scaled rect so its centre matches mLayoutView's centre. For example, a 1000
		// px layout at s 2 ends about 2000 px wide, spanning roughly -500 to 1500.
		int off = (mLayoutView.top + mLayoutView.bottom) / 2 - (scRect.top + scRect.bottom) / 2;
		scRect.top += off;
		scRect.bottom += off;

		off = (mLayoutView.left + mLayoutView.right) / 2 - (scRect.left + scRect.right) / 2;
		scRect.left += off;
		scRect.right += off;

		// If the rect covers only one side of the view on an axis, that axis snaps to exactly the
		// view bounds.
		if ((scRect.left < 0 && scRect.right < getWidth()) || (scRect.left > 0 && scRect.right > getWidth())) {
			scRect.left = 0;
			scRect.right = getWidth();
		}

		if ((scRect.top < 0 && scRect.bottom < getHeight()) || (scRect.top > 0 && scRect.bottom > getHeight())) {
			scRect.top = 0;
			scRect.bottom = getHeight();
		}

		return scRect;
	}


	private boolean setMoveFrame(Rect drawView, float x, float y) {//画面移动
		boolean operated = false;

		//先判断左右，后判断上下
		if (!checkLeftAndRight(drawView.left + x, drawView.right + x)) {
			if (mScroller.computeScrollOffset()) {
				mScroller.forceFinished(true);
			}
			
			x = 0;		}
		//判断上下是否可以移动
		if (!checkUpAndDown(drawView.top + y, drawView.bottom + y)) {
			y = 0;
		}

		if (0 != x + y) {	
			mDrawView.set(Math.round(drawView.left + x), Math.round(drawView.top + y), Math.round(drawView.right + x), Math.round(drawView.bottom + y));

			calcViewAngle();
			
			this.requestRender();
			operated = true;
		}
		
		return operated;
	}

	/**
	 * Drops any zoom or pan, using the same rule as the end of onLayout.
	 */
	@Override
	public void resetScale() {
		Logger.logLocation();
		
		if (this.scaleType == ScaleType.FIT_Y && canNarrowDown && !doseNeedScaled) {
			int width = this.getWidth();
			int height = this.getHeight();
			
			int offset = (int) (width / mViewRatio);
	
			this.mDrawView.left = 0;
			this.mDrawView.right = width;
			this.mDrawView.top = (height - offset) / 2;
			this.mDrawView.bottom = (height + offset) / 2;
		}else {
			this.mDrawView.left = this.mLayoutView.left;
			this.mDrawView.right = this.mLayoutView.right;
			this.mDrawView.top = this.mLayoutView.top;
			this.mDrawView.bottom = this.mLayoutView.bottom;
		}
		
		this.requestRender();
	}

	

	/**
	 * Accepts a rect only if left is at most 0 and right at least the view width. Left and top
	 * must not lie further out than the view size minus the max size allows. Width and height must
	 * also lie between the min and max scaled layout sizes.
	 */
	private boolean check(float left, float top, float right, float bottom) {
		float width = right - left;
		float height = bottom - top;
		
		float maxWidth = widthRange(true);
		float maxHeight = heightRange(true);
		
		float minWidth = widthRange(false);
		float minHeight = heightRange(false);

		boolean operated =   !(right < getWidth())
			&&!(0 < left)
			&&!(left < getWidth() - maxWidth)
			&&!(top < getHeight() - maxHeight)
			&&!(maxWidth < width)
			&&!(maxHeight < height)
			&&!(width < minWidth)
			&&!(height < minHeight);

		return operated;
	}
	
	
	/**
	 * Horizontal bounds for drags. For example, with a 1080 px view and layout and maxScale 3,
	 * maxWidth is 3240, so left must stay between -2160 and 0.
	 */
	private boolean checkLeftAndRight(float left, float right) {
		float width = right - left;
		
		float maxWidth = widthRange(true);			
		float minWidth = widthRange(false);

		boolean operated =    !(right < getWidth())
				             &&!(0 < left)
				             &&!(left < getWidth() - maxWidth)
				             &&!(width < minWidth)
				             &&!(width > maxWidth);

		return operated;
	}
	/**
	 * Vertical counterpart. A frame shorter than the view, such as an unzoomed FIT_X frame, fails
	 * on top > 0, so vertical drags stay blocked until it covers the height.
	 */
	private boolean checkUpAndDown(float top, float bottom){
		float height = bottom - top;
	
		float maxHeight = heightRange(true);
		float minHeight = heightRange(false);

		boolean operated =    !(bottom < getHeight())
				             &&!(0 < top)
				             &&!(top < getHeight() - maxHeight)
				             &&!(height < minHeight)
				             &&!(height > maxHeight);

		return operated;
	}
	
	/**
	 * Layout width times maxScale or minScale, rounded; for example 1080*1.88 = 2030.4 gives 2030.
	 */
	private float widthRange(boolean max) {
		float width = mLayoutView.right - mLayoutView.left;
		
		if (max) {
			width = Math.round(width * maxScale);
		} else {
			width = Math.round(width * minScale);
		}
		
		return width;
	}

	private float heightRange(boolean max) {
		float height = mLayoutView.bottom - mLayoutView.top;

		if (max) {
			height = Math.round(height * maxScale);
		} else {
			height = Math.round(height * minScale);
		}

		return height;
	}
	/**
	 * The pivot is the midpoint of the first two pointers, or the single pointer's position;
	 * statusHeight is subtracted when not full screen. A null event leaves it unchanged.
	 */
	private void setCenterPoint(MotionEvent event) {
		if (event != null) {
			float x, y;

			if (event.getPointerCount() > 1) {
				x = (event.getX(0) + event.getX(1)) / 2.0f;
				y = (event.getY(0) + event.getY(1)) / 2.0f;
			} else {
				x = event.getX();
				y = event.getY();
			}
			if (mIsFullScreen) {
				centerPoint.set(Math.round(x), Math.round(y));
			}else {
				centerPoint.set(Math.round(x), Math.round(y)-statusHeight);
			}
		}
	}
	
	/**
	 * Accepts only 0 < ratio < 10; it takes effect at the next measure and the next layout with
	 * changed bounds.
	 */
	@Override
	public void setViewRatio(float ratio) {
		if (0 < ratio && ratio < 10) {
			mViewRatio = ratio;
		}
	}
	public void setScaleEnabled(boolean enabled){
		this.scaleEnabled = enabled;
	}
	
	/**
	 * Takes effect only at the next layout whose bounds changed.
	 */
	@Override
	public void setScaleType(ScaleType type) {
		this.scaleType = type;
	}	
	
	@Override
	public void setPlayViewMoveListener(PlayViewMoveListener playViewMoveListener) {
		mPlayViewMoveListener = playViewMoveListener;
	}
	
	/**
	 * True when the frame extends more than 24 px past the view edge in that direction, meaning
	 * hidden content remains to reveal.
	 */
	@Override
	public boolean checkNeedMove(Direction direction){
		boolean operated = false;
		
		switch (direction) {
			case LEFT: {
				if (mDrawView.left < -24) {
					operated = true;
				}
			}break;
			case UP:{
				if (mDrawView.top < -24) {
					operated = true;
				}	
			}break;
			case RIGHT:{
				if (mDrawView.right > getWidth()+24) {
					operated = true;
				}
			}break;

			case DOWN:{
				if (mDrawView.bottom > getHeight()+24 ) {
					operated = true;
				}
			}break;
		}	
		return operated;	
	}
	/**
	 * Starts a loop only if no step is pending, so two loops never run together.
	 */
	@Override
	public void sendAutoScrollMsg(Direction direction){
		if(!mHandler.hasMessages(MSG_AUTO_SCROLL)){
			setAutoScroll(direction);
		}
	}

	/**
	 * Moves the frame 24 px to reveal the requested edge, for example LEFT shifts right, and
	 * repeats every 40 ms while checkNeedMove holds. For example, left at -100 steps to -76, -52,
	 * -28 and -4, then stops.
	 */
	private void setAutoScroll(Direction direction){
		int offsetX = 0;
		int offsetY = 0;
		final    int mOFFSET = 24;
		switch (direction) {
			case UP:{
				offsetX = 0;
				offsetY =mOFFSET; 
			}break;
			case LEFT: {
				offsetX = mOFFSET;
				offsetY = 0; 
			}break;
			case RIGHT: {
				offsetX = -mOFFSET;
				offsetY = 0;
			}break;
			
			case DOWN: {
				offsetX = 0;
				offsetY = -mOFFSET;
			}break;
		}
		if(checkNeedMove(direction)){
			setMoveFrame(mDrawView, offsetX, offsetY);
			Message msg = new Message();
			msg.what = MSG_AUTO_SCROLL;
			msg.arg1 = offsetX;
			msg.arg2 = offsetY;
			msg.obj = direction;
			mHandler.sendMessageDelayed(msg, 40);	
		}
	}
	/**
	 * Removing the pending message ends the auto-scroll loop.
	 */
	@Override
	public void cancelAutoScroll(){
		mHandler.removeMessages(MSG_AUTO_SCROLL);
	}
	
	/** 获取状态栏高度 */
	private int getStatusHeight(Context context){
		
		// Looks up the platform's internal status bar dimension through reflection and caches it
		// in the field. On failure it prints the error and returns 0; since the field stays 0, the
		// next call tries again.
		int statusHeight = 0;
		
		if (this.statusHeight != 0) {
			statusHeight  = this.statusHeight;
		}else {
			 try {
			        Class<?> c = Class.forName("com.android.internal.R$dimen");
			        Object obj = c.newInstance();
			        Field field = c.getField("status_bar_height");
			        int x = Integer.parseInt(field.get(obj).toString());
			        this.statusHeight = context.getResources().getDimensionPixelSize(x);
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			    
			 statusHeight  = this.statusHeight;
		}
	    
		return statusHeight;		
	}
	public void doseNeedDefaultScaled(boolean needScaled){
		doseNeedScaled = needScaled;
	}
	
	/**
	 * Registers a gyroscope listener at game rate; releaseSensor undoes the registration.
	 */
	public void initSensor(){

		mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
	    Sensor gyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	    mSensorListener = new GySensorEventListener();
	    mSensorManager.registerListener(mSensorListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	/**
	 * Keeps mSensorListener, so touch events still feed its fling tracking after unregistering.
	 */
	public void releaseSensor(){
		if(mSensorManager != null && mSensorListener != null){
			mSensorManager.unregisterListener(mSensorListener);
		}
	}
    /**
     * Pans the frame from gyroscope readings when not full screen and drives the touch fling. Its
     * old and new fields hold scroller positions between computeScroll calls.
     */
    private class GySensorEventListener implements SensorEventListener {
        
    	private int newX;
    	private int newY;
    	private int oldX;
        private int oldY;
        
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(!mIsFullScreen){
				float[] values = event.values;
				// Axes are swapped and scaled by 15; a rotation rate of 0.2 on values[1] moves the
				// frame 3 px horizontally.
				setMoveFrame(mDrawView, values[1] * 15, values[0] * 15);
			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
		/**
		 * Moves the frame by the change in scroller position since the last call; a fling resets
		 * the previous position to 1000.
		 */
		public void computerScroll(){
			// 先判断mScroller滚动是否完成
			if (mScroller != null && mScroller.computeScrollOffset()) {
				newX = mScroller.getCurrX();
				newY = mScroller.getCurrY();
				//对系统反馈的值减去前一次的值
				setMoveFrame(mDrawView, newX - oldX, newY - oldY);
				//每次实现鼠标抬起后的自动滚动后，获取最新的临界值，即下一次实现自动滚动的初始值
				oldX = newX;
				oldY = newY;
			}
		}
		/**
		 * Creates a tracker on each down and stops any running fling. The tracker is fed on moves.
		 * On up, it turns velocity in px/s into a fling from (1000,1000) bounded to 0..2000,
		 * leaving room in both directions.
		 */
		public  void onActionEvent(MotionEvent event){
			if (isSupportOpengl) {
	          	
	          	switch (event.getActionMasked()) {
	          		case MotionEvent.ACTION_DOWN: {
	  					mVelocityTracker = VelocityTracker.obtain();
	  					
						if(mVelocityTracker != null){
	  						mVelocityTracker.addMovement(event);
	  						
	  					}
						
	  					//判断如果mScroller滚动时没有停止，执行此代码会立刻停止
	  					if (mScroller.computeScrollOffset()) {
	  						mScroller.forceFinished(true);
	  					}
	  				}break;
	
	  				case MotionEvent.ACTION_MOVE: {					
	  					if(mVelocityTracker != null){
	  						mVelocityTracker.addMovement(event);
	  					}
	  				}break;
	
	  				case MotionEvent.ACTION_UP: {
	  					if(mVelocityTracker != null){
	  						mVelocityTracker.addMovement(event);
	  						
	  			            // 1000 提示速度的单位，1000 为每秒移动多少个像素
	  			            mVelocityTracker.computeCurrentVelocity(1000);

	  			            int initVelocityX = (int) mVelocityTracker.getXVelocity();
	  			            int initVelocityY = (int) mVelocityTracker.getYVelocity();
	  			            
	  			            mScroller.fling(1000, 1000, initVelocityX, initVelocityY, 0, 2000, 0, 2000);
	  			            oldX = 1000;
	  			            oldY = 1000;
	  					}
	  				}break;
	  			}
			}
		}
    }
	
	public void setPlayerObserver(PlayerObserver player) {
		mPlayerObserver = player;
	}
	
	/**
	 * Maps the horizontal pan onto a 180 degree span: angle is the visible share and current is
	 * the view centre's position in the frame. For example, a 1080 px view with draw width 2160
	 * and left -540 gives angle 90 and current 90.
	 */
	private void calcViewAngle(){
		float angle = (float)getWidth() / (float)mDrawView.width() * 180f;
		float current = 180f * (float)(getWidth() / 2 - mDrawView.left) / (float)mDrawView.width();

		if (mPlayerObserver != null && !mIsFullScreen) {
			mPlayerObserver.onAngleChanged(current, angle);
		}
	}
			
	
	/**
	 * Only the GL path has a renderer, so this does nothing on the canvas path.
	 */
	public void cleanRenderbuffer(){
		if (mYUVRender != null) {			
			mYUVRender.clearBuffers();
		}
	}
	
	/**
	 * Read by onActionMove to decide whether drags ask the parent not to intercept.
	 */
	public void IsSingleCamera(boolean isSingleCamera){
		singleCamera = isSingleCamera;
	}
}
