package com.cydedex.support.widget.playview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Base of the video views. Players hand decoded frames to it, and the media views drive zoom,
 * pan and the PTZ arrows through it.
 */
public abstract class AbsPlayView extends GLSurfaceView {

	/**
	 * FIT_XY fills the view, FIT_X takes the height from the width and FIT_Y the width from the
	 * height. The ordinal is what layouts and styled attributes store.
	 */
	public enum ScaleType { FIT_XY, FIT_X, FIT_Y }

	public enum Direction { LEFT, UP, RIGHT, DOWN, NULL }

	public interface PlayViewMoveListener {
		/**
		 * A swipe the picture itself could not follow. isVertical is true for an up or down swipe.
		 */
		void canMoveFrame(float x, float y, boolean isVertical);
	}

	public interface PlayerObserver {
		/**
		 * current is the angle at the centre of the view and angle the span shown, in degrees.
		 */
		void onAngleChanged(float current, float angle);
	}

	public AbsPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setFullscreen(boolean fullscreen);

	public abstract void setViewRatio(float ratio);

	public abstract Bitmap getSnapBitmap();

	/**
	 * A width or height that is not positive means the stream size.
	 */
	public abstract Bitmap getSnapBitmap(int width, int height);

	public abstract Point getVideoSize();

	public abstract void setVideoSize(int width, int height);

	/**
	 * One I420 frame of the size last given to setVideoSize.
	 */
	public abstract void setVideoData(byte[] y, byte[] u, byte[] v);

	/**
	 * One ARGB frame of the size last given to setVideoSize.
	 */
	public abstract void setRenderRgb(int[] rgb);

	public abstract void setScaleType(ScaleType type);

	public abstract void setPlayViewMoveListener(PlayViewMoveListener listener);

	/**
	 * Whether part of the picture is hidden past that side, so that pressing the arrow should
	 * scroll the picture rather than turn the camera.
	 */
	public abstract boolean checkNeedMove(Direction direction);

	public abstract void sendAutoScrollMsg(Direction direction);

	public abstract void cancelAutoScroll();

	public abstract void resetScale();
}
