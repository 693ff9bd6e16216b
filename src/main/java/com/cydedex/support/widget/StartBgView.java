/*
 * Draws the welcome image scaled to screen height, which makes it wider than the screen, and pans
 * it sideways by scrolling. Each onDraw posts a delayed handler message that steps the scroll by
 * STEP_LENGTH, and the resulting scrollTo redraws, so the pan loops until a touch begins. Dragging
 * moves the scroll with the finger and sets the pan direction, and lifting restarts the loop.
 * changeLocation keeps the scroll within the image and flips direction at each end.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import android.graphics.Point;

import com.cydedex.support.util.DisplayUtils;

public class StartBgView extends View implements View.OnTouchListener{

	private static final int DELAY_TIME = 30;
	private static final int STEP_LENGTH = 3;
	private int layoutWidth = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private Point targetPoint = new Point();
	
	private float oldX = 0.0f;
	private boolean isInTouch= false;
	/**
	 * Only its sign is used for auto-panning: zero or more scrolls right, negative scrolls left.
	 */
	private float derection = 0.0f;
	
	private BitmapDrawable bitmapDrawable;
	private Rect pictureRect;
	private Rect viewRect;
	
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			int temp = derection>=0?1:-1;
			targetPoint.x += STEP_LENGTH*temp;
			changeLocation(targetPoint.x,getWidth());
		}
	};
	public StartBgView(Context context) {
		this(context, null);
	}
	
	public StartBgView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public StartBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getImageSize();
		bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.welcome);
		setOnTouchListener(this);
	}
	
	private void changeLocation(float x ,int width) {
		// Clamps to 0..width-layoutWidth; e.g. width 1920 and screen 1080 give a range of 0..840.
		if (x < 0) {
			targetPoint.x = 0;
		} else if(x > width-layoutWidth) {
			targetPoint.x = width-layoutWidth;
		} else {
			targetPoint.x = (int) x;
		}
		// A view no wider than the screen never scrolls.
		if (width <=layoutWidth) {
			targetPoint.x = 0;
		}
		if (targetPoint.x == 0) {
			derection = 1.0f;
		} else if (targetPoint.x == viewWidth - layoutWidth) {
			derection = -1.0f;
		}
		scrollTo(targetPoint.x, 0);
	}
	
	private void getImageSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the image size without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.welcome, options);
		pictureRect = new Rect(0, 0, options.outWidth, options.outHeight);
		layoutWidth = DisplayUtils.getScreenWidth(getContext());
		viewHeight = DisplayUtils.getScreenHeight(getContext());
		// Keeps the aspect ratio: a 1600x900 image on a 1080-high screen gives 1080*1600/900 =
		// 1920.
		viewWidth = (int) (viewHeight*((double)(options.outWidth)/(double)(options.outHeight)));
		viewRect = new Rect(0,0,viewWidth,viewHeight);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawBitmap(bitmapDrawable.getBitmap(), pictureRect, viewRect, null);
		// Not posting while touched stops the pan loop; ACTION_UP restarts it.
		if (!isInTouch) {
			mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's constraints and takes the scaled image size.
		setMeasuredDimension(viewWidth, viewHeight);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isInTouch = true;
			oldX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			isInTouch = true;
			// Finger moving left gives a positive value, so the content follows the finger and
			// auto-panning continues that way.
			derection = oldX - event.getX();
			// The compound assignment truncates the float delta to int.
			targetPoint.x += oldX - event.getX();
			changeLocation(targetPoint.x,getWidth());
			oldX = event.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isInTouch = false;
			mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
			break;

		default:
			break;
		}

		// Consuming every event makes the view receive the following MOVE and UP events.
		return true;
	}

	
	public void scrollToCenter(){
		// Adds a quarter of the overflow to the current position, e.g. 840/4 = 210, with no
		// clamping.
		targetPoint.x += (viewWidth-layoutWidth)/4;
		scrollTo(targetPoint.x, 0);
	}
}
