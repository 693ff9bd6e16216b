/*
 * Draws fisheye video on a GLSurfaceView that is its own renderer and redraws only when a frame,
 * layout or gesture asks for it. Frames arrive on the caller's thread through setVideoSize and
 * setVideoData. Their planes go to YuvRenderer and, when the native core is available, are also
 * packed into mFrame under mFrameLock. On the GL thread, onSurfaceChanged initialises VfmCore and
 * sets mVfmReady, after which onDrawFrame feeds mFrame to the core; before that YuvRenderer draws.
 * Touch gestures and the auto-scroll Handler become pan and zoom calls queued onto the GL thread,
 * while onMeasure and onLayout size the picture from mViewRatio and the scale type.
 */
package com.cydedex.support.widget.playview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.cydedex.engine.YuvRenderer;
import com.cydedex.support.util.Logger;
import com.rennotra.VfmCore;

/**
 * Fisheye play view. Frames are dewarped by the native VfmCore, which is loaded when the first
 * stream or surface needs it. When its libraries cannot load, frames are drawn flat through
 * YuvRenderer as on YuvPlayView. Snapshots always come from the flat frame.
 */
public class VfmPlayView extends AbsPlayView implements GLSurfaceView.Renderer {

	/**
	 * Message codes for mHandler, which runs on the thread that created the view: layout requests
	 * from setVideoSize and repeating auto-scroll ticks.
	 */
	private static final int MSG_REQUEST_LAYOUT		= 0x01;
	private static final int MSG_AUTO_SCROLL 		= 0x04;

	/**
	 * Shortest swipe in px reported to the move listener, and pan distance in px of each
	 * auto-scroll tick.
	 */
	private static final int GLIDE_MIN_PIX 			= 40;
	private static final int SCROLL_STEP 			= 24;

	/** Gesture modes of VfmCore.setPanTiltZoom: 0 pans by the offsets, 1 zooms by the scale. */
	private static final int GESTURE_PAN 			= 0;
	private static final int GESTURE_ZOOM 			= 1;

	/** Null until something first needs the native core. */
	private static Boolean sVfmLoaded 				= null;

	/**
	 * Gets every frame whether or not the core is loaded, so snapshots and the flat fallback both
	 * work.
	 */
	private final YuvRenderer 	mYUVRender;
	/**
	 * Part of the view the flat picture is drawn into, recomputed by onLayout from the scale type.
	 */
	private final Rect 			mDrawView 			= new Rect(0, 0, 0, 0);

	/**
	 * Written on the caller's thread and read on the GL thread.
	 */
	private volatile int 		mStreamWidth 		= 0;
	private volatile int 		mStreamHeight 		= 0;
	/**
	 * Packed I420 copy of the latest frame for the core, allocated by setVideoSize only when the
	 * core is loaded; mHasFrame stays false until a frame has been copied in, and both are guarded
	 * by mFrameLock.
	 */
	private byte[] 				mFrame 				= null;
	private boolean 			mHasFrame 			= false;
	private final Object 		mFrameLock 			= new Object();

	/** Set on the GL thread once VfmCore has been given the surface size. */
	private volatile boolean 	mVfmReady 			= false;
	/**
	 * Surface size from onSurfaceChanged, kept so resetScale can reinitialise the core with it.
	 */
	private int 				mDisplayWidth 		= 0;
	private int 				mDisplayHeight 		= 0;

	/**
	 * Width divided by height, used by both onMeasure and onLayout.
	 */
	private float 				mViewRatio 			= 16.f / 9.f;
	private boolean 			mIsFullScreen 		= false;
	private ScaleType 			scaleType 			= ScaleType.FIT_XY;
	private PlayViewMoveListener mPlayViewMoveListener;

	/**
	 * startPoint is where the gesture began (for swipe length), lastPoint the previous move (for
	 * pan deltas) and lastDist the previous two-finger distance (for the zoom factor).
	 */
	private final PointF 		startPoint 			= new PointF(0, 0);
	private final PointF 		lastPoint 			= new PointF(0, 0);
	private float 				lastDist 			= 0;
	private boolean 			zooming 			= false;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == MSG_REQUEST_LAYOUT) {
				requestLayout();
			} else if (message.what == MSG_AUTO_SCROLL) {
				// Each tick posts the next one itself, so scrolling continues until cancelled or
				// until that side no longer needs moving.
				setAutoScroll((Direction) message.obj);
			}
		}
	};

	public VfmPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The GLES 2 context has to be requested before setRenderer.
		setEGLContextClientVersion(2);

		mYUVRender = new YuvRenderer(context);
		// Empty viewport until the first onLayout sets the real one.
		mYUVRender.setViewport(mDrawView, 0);

		setRenderer(this);
		// Draws only on requestRender, which frames, layout and gestures call.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Checked once per process and synchronized because both GL and caller threads ask;
	 * Class.forName with initialize true runs VfmCore's static setup, so a failure there surfaces
	 * as a LinkageError and is remembered as false.
	 */
	private static synchronized boolean isVfmLoaded() {
		if (sVfmLoaded == null) {
			try {
				Class.forName(VfmCore.class.getName(), true, VfmCore.class.getClassLoader());
				sVfmLoaded = true;
			} catch (ClassNotFoundException | LinkageError e) {
				Logger.error("VfmCore not available, frames are drawn flat: " + e);
				sVfmLoaded = false;
			}
		}
		return sVfmLoaded;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mYUVRender.onSurfaceCreated(gl, config);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The flat renderer is kept in step even when the core draws, because snapshots come from
		// it.
		mYUVRender.onSurfaceChanged(gl, width, height);

		mDisplayWidth = width;
		mDisplayHeight = height;
		if (isVfmLoaded()) {
			// The core is reinitialised on each surface size change, and a stream size that is
			// already known is applied again afterwards.
			VfmCore.initial(width, height);
			if (mStreamWidth > 0 && mStreamHeight > 0) {
				VfmCore.setWH(mStreamWidth, mStreamHeight);
			}
			// Set last, so onDrawFrame switches to the core only once it is fully set up.
			mVfmReady = true;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mVfmReady) {
			// Read under the lock so setVideoData cannot overwrite or reallocate mFrame mid-call;
			// with no frame yet, oneframe still runs.
			synchronized (mFrameLock) {
				if (mHasFrame) {
					VfmCore.setYUVBuffer(mStreamWidth, mStreamHeight, mFrame.length, mFrame);
				}
			}
			VfmCore.oneframe();
		} else {
			mYUVRender.onDrawFrame(gl);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mVfmReady) {
			// Queued so the release runs on the GL thread, where the core was set up.
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mVfmReady = false;
					VfmCore.release();
				}
			});
		}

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
		// Drops pending layout and auto-scroll messages so the Handler stops calling into a
		// detached view.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int width = getWidth();
		int height = getHeight();
		int offset;

		// FIT_X keeps the full width and centres a band of ratio height: 1080x1920 at 16/9 gives
		// height 607, top 656 and bottom 1263; FIT_Y keeps the full height and centres the width
		// instead.
		switch (scaleType) {
			case FIT_X: {
				offset = (int) (width / mViewRatio);
				mDrawView.set(0, (height - offset) / 2, width, (height + offset) / 2);
			}break;

			case FIT_Y: {
				offset = (int) (height * mViewRatio);
				mDrawView.set((width - offset) / 2, 0, (width + offset) / 2, height);
			}break;

			default: {
				mDrawView.set(0, 0, width, height);
			}break;
		}

		mYUVRender.setViewport(mDrawView, height);
		// Redraws so the new viewport shows without waiting for a frame.
		requestRender();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// Fullscreen takes the whole display size, whatever the parent asks.
		if (mIsFullScreen) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		} else if (specModeWidth == MeasureSpec.EXACTLY && specModeHeight != MeasureSpec.EXACTLY) {
			int cH = (int) (w / mViewRatio);
			if (specModeHeight == MeasureSpec.UNSPECIFIED || cH < h) {
				h = cH;
			}
		} else if (specModeHeight == MeasureSpec.EXACTLY && specModeWidth != MeasureSpec.EXACTLY) {
			int cW = (int) (h * mViewRatio);
			if (specModeWidth == MeasureSpec.UNSPECIFIED || cW < w) {
				w = cW;
			}
		}

		setMeasuredDimension(w, h);
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		if (mIsFullScreen != fullscreen) {
			mIsFullScreen = fullscreen;
			requestLayout();
		}
	}

	@Override
	public void setViewRatio(float ratio) {
		// Ratios outside (0, 10) are ignored; no relayout is requested, so the new ratio applies
		// at the next layout.
		if (0 < ratio && ratio < 10) {
			mViewRatio = ratio;
		}
	}

	@Override
	public Bitmap getSnapBitmap() {
		return getSnapBitmap(-1, -1);
	}

	@Override
	public Bitmap getSnapBitmap(int w, int h) {
		// A non-positive size in either direction falls back to the stream size; the bitmap comes
		// from the flat renderer even when the core is drawing.
		if (w <= 0 || h <= 0) {
			w = mStreamWidth;
			h = mStreamHeight;
		}
		return mYUVRender.toBitmap(w, h);
	}

	@Override
	public Point getVideoSize() {
		return new Point(mStreamWidth, mStreamHeight);
	}

	@Override
	public void setVideoSize(final int w, final int h) {
		// Buffers and layout change only when the size does.
		if (mStreamWidth != w || mStreamHeight != h) {
			synchronized (mFrameLock) {
				mStreamWidth = w;
				mStreamHeight = h;
				if (isVfmLoaded()) {
					// Y plane plus two chroma planes of half width and half height rounded up:
					// 1920x1080 gives 2073600 + 2 * 518400 = 3110400 bytes, and 5x3 gives 15 + 2 *
					// 6 = 27.
					mFrame = new byte[w * h + 2 * (((w + 1) / 2) * ((h + 1) / 2))];
					// The core gets no frame until one is copied into the new buffer.
					mHasFrame = false;
				}
			}

			mYUVRender.setSize(w, h);
			if (isVfmLoaded()) {
				// Queued to the GL thread; if the surface is not ready yet, onSurfaceChanged
				// applies the size later.
				queueEvent(new Runnable() {
					@Override
					public void run() {
						if (mVfmReady) {
							VfmCore.setWH(w, h);
						}
					}
				});
			}

			// requestLayout is posted to mHandler so it runs on the view's own thread, whatever
			// thread set the size.
			mHandler.sendEmptyMessage(MSG_REQUEST_LAYOUT);
		}
	}

	@Override
	public void setVideoData(byte[] y, byte[] u, byte[] v) {
		mYUVRender.updateFrame(y, u, v);

		if (isVfmLoaded()) {
			synchronized (mFrameLock) {
				// A frame longer than the buffer is not copied, so the core keeps the previous
				// one, but the flat renderer still gets it.
				if (mFrame != null && y.length + u.length + v.length <= mFrame.length) {
					// The native core takes the three planes as one I420 buffer.
					System.arraycopy(y, 0, mFrame, 0, y.length);
					System.arraycopy(u, 0, mFrame, y.length, u.length);
					System.arraycopy(v, 0, mFrame, y.length + u.length, v.length);
					mHasFrame = true;
				}
			}
		}

		requestRender();
	}

	/**
	 * Only YUV frames can be dewarped, so RGB frames are not drawn, as on YuvPlayView's GL path.
	 */
	@Override
	public void setRenderRgb(int[] rgb) {
	}

	@Override
	public void setScaleType(ScaleType type) {
		// No relayout is requested; the new type applies at the next onLayout.
		this.scaleType = type;
	}

	@Override
	public void setPlayViewMoveListener(PlayViewMoveListener listener) {
		mPlayViewMoveListener = listener;
	}

	/**
	 * Only the dewarped view can be panned. Its pan grows to the right and its tilt upwards, each
	 * within the boundary the core reports.
	 */
	@Override
	public boolean checkNeedMove(Direction direction) {
		// The flat picture cannot move, so every direction answers false here.
		if (!mVfmReady) {
			return false;
		}

		// ptz[0] is pan and ptz[1] is tilt, and each boundary array holds its minimum and then its
		// maximum, as the comparisons below use them.
		float[] ptz = VfmCore.getPanTiltZoom();
		float[] pan = VfmCore.getCurrentPanBoundary();
		float[] tilt = VfmCore.getCurrentTiltBoundary();
		if (ptz == null || pan == null || tilt == null || ptz.length < 2 || pan.length < 2 || tilt.length < 2) {
			return false;
		}

		switch (direction) {
			case LEFT:
				return ptz[0] > pan[0];
			case RIGHT:
				return ptz[0] < pan[1];
			case UP:
				return ptz[1] < tilt[1];
			case DOWN:
				return ptz[1] > tilt[0];
			default:
				return false;
		}
	}

	@Override
	public void sendAutoScrollMsg(Direction direction) {
		// Starts a tick only when none is pending, so repeated presses do not run parallel tick
		// chains.
		if (!mHandler.hasMessages(MSG_AUTO_SCROLL)) {
			setAutoScroll(direction);
		}
	}

	@Override
	public void cancelAutoScroll() {
		mHandler.removeMessages(MSG_AUTO_SCROLL);
	}

	/**
	 * Each tick pans SCROLL_STEP px toward the hidden side, like a drag that way, and repeats every
	 * 40 ms while that side still needs it.
	 */
	private void setAutoScroll(Direction direction) {
		// When that side no longer needs moving, nothing more is posted and the chain ends.
		if (checkNeedMove(direction)) {
			switch (direction) {
				case LEFT:
					pan(SCROLL_STEP, 0);
					break;
				case UP:
					pan(0, SCROLL_STEP);
					break;
				case RIGHT:
					pan(-SCROLL_STEP, 0);
					break;
				case DOWN:
					pan(0, -SCROLL_STEP);
					break;
				default:
					return;
			}
			// Ticks 40 ms apart give 25 steps, or 600 px of pan, a second.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_AUTO_SCROLL, direction), 40);
		}
	}

	/**
	 * Starts the dewarped view over at the full surface. The flat picture is never scaled.
	 */
	@Override
	public void resetScale() {
		// Reinitialising with the saved surface and stream sizes puts the dewarped view back to
		// its starting state, on the GL thread.
		if (mVfmReady) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					VfmCore.initial(mDisplayWidth, mDisplayHeight);
					if (mStreamWidth > 0 && mStreamHeight > 0) {
						VfmCore.setWH(mStreamWidth, mStreamHeight);
					}
				}
			});
		}
		requestRender();
	}

	/**
	 * mVfmReady is checked again inside the queued event because the surface may have been
	 * destroyed before it runs.
	 */
	private void pan(final float dx, final float dy) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mVfmReady) {
					VfmCore.setPanTiltZoom(GESTURE_PAN, dx, dy, 1f);
				}
			}
		});
		requestRender();
	}

	private void zoom(final float scale) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mVfmReady) {
					VfmCore.setPanTiltZoom(GESTURE_ZOOM, 0, 0, scale);
				}
			}
		});
		requestRender();
	}

	/**
	 * One finger pans the dewarped view and two fingers zoom it. On the flat picture, which cannot
	 * move, a swipe longer than GLIDE_MIN_PIX goes to the move listener instead.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Each new gesture starts as a pan.
				startPoint.set(event.getX(), event.getY());
				lastPoint.set(event.getX(), event.getY());
				zooming = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger turns the rest of the gesture into a zoom, even after one finger
				// lifts, until the next down.
				if (event.getPointerCount() > 1) {
					zooming = true;
					lastDist = getDistance(event);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (zooming && event.getPointerCount() > 1) {
					float dist = getDistance(event);
					// The zoom factor is the change in finger distance since the last move: 200 px
					// then 220 px gives 1.1.
					if (mVfmReady && lastDist > 0) {
						zoom(dist / lastDist);
					}
					lastDist = dist;
				} else if (!zooming) {
					if (mVfmReady) {
						// The pan delta is measured from the previous move, not from the gesture's
						// start.
						pan(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
					}
					lastPoint.set(event.getX(), event.getY());
				}
				break;

			case MotionEvent.ACTION_UP:
				// Swipes are reported only for one-finger gestures on the flat picture, and the
				// longer axis decides: dx 30 with dy -80 counts as vertical.
				if (!zooming && !mVfmReady && mPlayViewMoveListener != null) {
					float x = event.getX() - startPoint.x;
					float y = event.getY() - startPoint.y;
					if (Math.abs(y) > GLIDE_MIN_PIX && Math.abs(y) > Math.abs(x)) {
						mPlayViewMoveListener.canMoveFrame(x, y, true);
					} else if (Math.abs(x) > GLIDE_MIN_PIX && Math.abs(x) > Math.abs(y)) {
						mPlayViewMoveListener.canMoveFrame(x, y, false);
					}
				}
				break;
		}

		// Keeps the view's own click handling.
		super.onTouchEvent(event);
		// Every event is consumed so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * Distance between the first two pointers; callers check that there are at least two.
	 */
	private float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}
}
