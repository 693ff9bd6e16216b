/*
 * Draws a pill-shaped on/off switch whose track color blends between two colors as a round knob
 * slides along it, and reports changes to an optional listener. initData reads sizes, colors and
 * the start state, works out the knob's end positions in mRangeX, and builds the paints and a
 * gesture detector whose onDown calls toggle. turnOn and turnOff start a 200 ms slide that
 * rewrites mPositionX on each frame and invalidates, so onDraw repaints from that field. The
 * logical state in mCurrentState is set apart from the knob and can differ from it while a slide
 * runs; only that state is saved and restored.
 */
package com.cydedex.support.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

public class ToggleButton extends View {
	public static final int	TOGGLE_MOVE_DURATION	= 200;
	public static final int	TOGGLE_STATE_OFF		= 0;
	public static final int	TOGGLE_STATE_ON			= 1;
	private Context			mContext				= null;

	/**
	 * toggle state change listener define
	 **/
	public interface OnCheckedChangedListener {
		/**
		 * This method will invoked when the toggle state changes.
		 * 
		 * @param status TOGGLE_STATE_ON or TOGGLE_STATE_OFF.
		 */
		public abstract void onCheckedChanged(ToggleButton toggleButton, int status);
	}

	private OnCheckedChangedListener	onCheckedChangedListener	= null;
	private Paint						mPaint1;
	private Paint						mPaint2;
	private Paint						mPaint3;
	/**
	 * Track color while the knob is at the left end (fraction 0); mSubColor is the color at the
	 * right end.
	 */
	private int	mMainColor			= 0xFFFF5A00;
	private int	mSubColor			= 0xFF00A8E2;
	/**
	 * Only seeds mPaint1; drawBackground replaces the paint color on every draw.
	 */
	private int	mCurrentColor		= mMainColor;
	private int	mToggleColor		= Color.WHITE;
	private int	mDisableColor		= 0XFFD6DDDF;

	/**
	 * Pixel defaults, replaced by attribute dimensions when the view is inflated with attributes.
	 */
	private float					mShapeCircleRadius	= 22;
	private float					mToggleCircleRadius	= 16;
	private float					mLength				= 42; // middle rect
																// length
	private GestureDetector			gestureDetector;

	// variables
	private float[]					mRangeX				= new float[3]; // range
																	// X
																	// in
																	// toggle
																	// moving
	private boolean					isCheck				= false;
	/**
	 * Kept in step with setEnabled; it gates touch handling and picks the grey track color.
	 */
	private boolean					isEnable			= true;

	private int						mCurrentState		= TOGGLE_STATE_OFF;
	/**
	 * Knob center x; the animators write it and drawToggle and calcPositon read it.
	 */
	private float					mPositionX;
	private float					mMidX;												// middle
																						// of
																						// the
																						// rect
	private ValueAnimator			mValueAnimator		= null;

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		isEnable = enabled;
	}

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleButton(final Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initData(context, attrs);
		mContext = context;
	}

	private float calcPositon() {
		// Maps the knob center to 0..1 along the track; with defaults 22 and 42, x = 43 gives (43
		// - 22) / 42 = 0.5, and overshoot past either end is clamped.
		float percent = (mPositionX - mShapeCircleRadius) / mLength;
		if (percent >= 1F)
			percent = 1F;
		else if (percent <= 0F)
			percent = 0F;
		return percent;
	}

	/**
	 * Blends each channel linearly and truncates; at 0.5 the default colors give red 255 → 127,
	 * green 90 → 129, blue 0 → 113.
	 */
	private int colorGradient(float fraction) {
		int redStart = Color.red(mMainColor);
		int blueStart = Color.blue(mMainColor);
		int greenStart = Color.green(mMainColor);
		int redEnd = Color.red(mSubColor);
		int blueEnd = Color.blue(mSubColor);
		int greenEnd = Color.green(mSubColor);
		int red = (int) (redStart + ((redEnd - redStart) * fraction));
		int blue = (int) (blueStart + ((blueEnd - blueStart) * fraction));
		int green = (int) (greenStart + ((greenEnd - greenStart) * fraction));
		// Alpha is always forced to opaque, whatever the alpha of the two input colors.
		return Color.argb(255, red, green, blue);
	}

	// ///////////////////////////
	// Getter / Setter section
	// ///////////////////////////
	public int getMainColor() {
		return mMainColor;
	}

	public int getsubColor() {
		return mSubColor;
	}

	public float getLength() {
		return mLength;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled the gesture detector sees nothing, yet returning true still consumes every
		// touch so nothing behind the view receives it.
		if (isEnable)
			gestureDetector.onTouchEvent(event);
		return true;
	}

	private void initData(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleButtonView);
			// Attributes are read by index in the styleable's order; each falls back to the
			// field's current value.
			mSubColor = a.getColor(3, mMainColor);
			mMainColor = a.getColor(4, mSubColor);
			mShapeCircleRadius = a.getDimension(0, mShapeCircleRadius);
			mToggleCircleRadius = a.getDimension(1, mToggleCircleRadius);
			mLength = a.getDimension(2, mLength);
			mCurrentState = a.getInt(5, TOGGLE_STATE_OFF);
			a.recycle();
		}
		// The decorative bars are fixed at 5 px wide and 5 px from the left circle center, with a
		// length equal to the end radius.
		mBarLength = mShapeCircleRadius;
		mBarOffset = 5;
		mBarWidth = 5;
		mPositionX = mShapeCircleRadius;
		// With defaults this is 22 + 42 / 2 = 43, and the right end is 42 + 22 = 64.
		mMidX = mShapeCircleRadius + mLength / 2;
		mRangeX[0] = mShapeCircleRadius;
		mRangeX[1] = mLength + mShapeCircleRadius;
		mRangeX[2] = mMidX;

		// Places the knob at its resting end without animation or listener call, so an inflated ON
		// state draws correctly at once.
		if (mCurrentState == TOGGLE_STATE_ON)
			mPositionX = mRangeX[1];
		else
			mPositionX = mRangeX[0];

		mPaint1 = new Paint();
		mPaint1.setAntiAlias(true);
		mPaint1.setStyle(Paint.Style.FILL);
		mPaint1.setColor(mCurrentColor);

		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setStyle(Paint.Style.FILL);
		mPaint2.setColor(mSubColor);

		mPaint3 = new Paint();
		mPaint3.setAntiAlias(true);
		mPaint3.setStyle(Paint.Style.FILL);
		mPaint3.setColor(mToggleColor);

		this.setClickable(true);
		// Only onDown acts, so the switch flips as soon as a finger touches down, not on release;
		// the other callbacks do nothing.
		gestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onDown(MotionEvent e) {
				toggle();
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measure specs are ignored and the size comes only from the shape; defaults give 22 *
		// 2 + 42 = 86 by 44 px.
		setMeasuredDimension((int) (mShapeCircleRadius * 2 + mLength), (int) (mShapeCircleRadius * 2));
	}

	private void drawBackground(Canvas canvas) {
		/** draw left and right circle */
		mPaint1.setColor(colorGradient(calcPositon()));
		if (!isEnable) {
			mPaint1.setColor(mDisableColor);
		}
		// Two end circles plus the rectangle between their centers make the pill outline.
		canvas.drawCircle(mShapeCircleRadius, mShapeCircleRadius, mShapeCircleRadius, mPaint1);
		canvas.drawCircle(mShapeCircleRadius + mLength, mShapeCircleRadius, mShapeCircleRadius, mPaint1);
		/** draw center bar */
		canvas.drawRect(mShapeCircleRadius, 0, mShapeCircleRadius + mLength, mShapeCircleRadius * 2, mPaint1);
		// The float-coordinate drawRoundRect overload needs API 21, so older devices show the
		// track without the two bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Vertical bar just right of the left circle center, drawn in the knob color.
			canvas.drawRoundRect(
					mShapeCircleRadius + mBarOffset,
					mShapeCircleRadius - mBarLength / 2,
					mShapeCircleRadius + mBarOffset + mBarWidth,
					mShapeCircleRadius + mBarLength / 2,
					5, 5, mPaint3);
			// Horizontal bar centered on the right circle center; the knob covers whichever bar
			// sits under its resting end.
			canvas.drawRoundRect(
					mShapeCircleRadius + mLength - mBarLength / 2,
					mShapeCircleRadius - mBarWidth / 2,
					mShapeCircleRadius + mLength + mBarLength / 2,
					mShapeCircleRadius + mBarWidth / 2,
					5, 5, mPaint3);
		}

	}

	private void drawToggle(Canvas canvas) {
		/** draw white toggle */
		canvas.drawCircle(mPositionX, mShapeCircleRadius, mToggleCircleRadius, mPaint3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Background first so the knob circle is painted on top.
		super.onDraw(canvas);
		drawBackground(canvas);
		drawToggle(canvas);
	}

	// ///////////////////////////
	// public methods
	// ///////////////////////////
	public void toggle() {
		// Decides from the logical state, not the knob position, so a tap during a slide reverses
		// based on the state already set.
		switch (this.getState()) {
		case TOGGLE_STATE_OFF:
			this.turnOn();
			break;
		case TOGGLE_STATE_ON:
			this.turnOff();
			break;
		}
	}

	/**
	 * Stops any running slide, then animates from the knob's current x toward the opposite end and
	 * flips the state without calling the listener.
	 */
	public void cancel() {
		if (mValueAnimator != null) {
			mValueAnimator.cancel();
		}
		switch (this.getState()) {
		case TOGGLE_STATE_OFF:
			slideAnimator(mPositionX, mRangeX[1]);
			setSelected(true);
			mCurrentState = TOGGLE_STATE_ON;
			isCheck = true;
			break;
		case TOGGLE_STATE_ON:
			slideAnimator(mPositionX, mRangeX[0]);
			setSelected(false);
			mCurrentState = TOGGLE_STATE_OFF;
			isCheck = false;
			break;
		}
	}

	/**
	 * The knob jumps to the end and the listener is not called; used for programmatic sync. A
	 * running slide is stopped first so it cannot move the knob back.
	 */
	public void turnOnWithoutCallback() {
		if (mValueAnimator != null) {
			mValueAnimator.cancel();
		}
		setSelected(true);
		mPositionX = mRangeX[1];
		mCurrentState = TOGGLE_STATE_ON;
		invalidate();
	}

	/**
	 * Mirror of turnOnWithoutCallback for the left end.
	 */
	public void turnOffWithoutCallback() {
		if (mValueAnimator != null) {
			mValueAnimator.cancel();
		}
		setSelected(false);
		mPositionX = mRangeX[0];
		mCurrentState = TOGGLE_STATE_OFF;
		invalidate();
	}

	/**
	 * The slide always starts from the left end, and setState fires the listener at once, before
	 * the animation finishes.
	 */
	public void turnOn() {
		setSelected(true);
		slide2RightAnimator();
		setState(TOGGLE_STATE_ON);
	}

	public void turnOff() {
		setSelected(false);
		slide2LeftAnimator();
		setState(TOGGLE_STATE_OFF);
	}

	/**
	 * Derived from the knob, not mCurrentState: it needs an exact float match with an end, so
	 * mid-slide it reports OFF.
	 */
	public int getCurrentState() {
		if (mPositionX == mRangeX[0]) {
			return TOGGLE_STATE_OFF;
		} else if (mPositionX == mRangeX[1]) {
			return TOGGLE_STATE_ON;
		}
		return TOGGLE_STATE_OFF;
	}

	// ///////////////////////////
	// private methods
	// //////////////
	private void slide2RightAnimator() {
		// A new animator replaces the field without cancelling the previous one.
		mValueAnimator = ValueAnimator.ofFloat(mRangeX[0], mRangeX[1]);
		mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
		mValueAnimator.setInterpolator(new DecelerateInterpolator());
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// ofFloat yields a boxed Float, unboxed here into the knob position.
				mPositionX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mValueAnimator.start();
	}

	/**
	 * Starts from an arbitrary x, which lets cancel continue from wherever the knob stopped.
	 */
	private void slideAnimator(float start, float end) {
		mValueAnimator = ValueAnimator.ofFloat(start, end);
		mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
		mValueAnimator.setInterpolator(new DecelerateInterpolator());
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPositionX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mValueAnimator.start();
	}

	private void slide2LeftAnimator() {
		mValueAnimator = ValueAnimator.ofFloat(mRangeX[1], mRangeX[0]);
		mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
		mValueAnimator.setInterpolator(new DecelerateInterpolator());
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPositionX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mValueAnimator.start();
	}

	// ///////////////////////////
	// Getter / Setter Section
	// ///////////////////////////
	public int getState() {
		// Logical state as last set; it may lead the knob while a slide is running.
		return mCurrentState;
	}

	// ///////////////////////////
	// Getter / Setter Section
	// ///////////////////////////
	public void setState(int mCurrentStatus) {
		// Neither moves the knob nor changes selection, and the listener is called even when the
		// value is unchanged.
		this.mCurrentState = mCurrentStatus;
		if (onCheckedChangedListener != null)
			onCheckedChangedListener.onCheckedChanged(this, mCurrentStatus);
	}

	public void setOnCheckedChangedListener(OnCheckedChangedListener onCheckedChangedListener) {
		this.onCheckedChangedListener = onCheckedChangedListener;
	}

	/**
	 * Carries the toggle state across view state save and restore on top of the base View state.
	 */
	public static class SavedState extends View.BaseSavedState {
		public int status;

		/**
		 * Constructor called from {@link ToggleButton#onSaveInstanceState()}
		 */
		public SavedState(Parcelable savedBaseSaveState) {
			super(savedBaseSaveState);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Overridden to write any data from subclasses to the parcel.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The int must be written after the base state and read back in the same order by the
			// Parcel constructor.
			out.writeInt(status);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			status = in.readInt();

		}

		/** Required Parcelable stuff. **/
		// 创建了一个名字为CREATOR的公有静态成员常量。必须命名为CREATOR，全部大写，否则会出现错误 【java.lang.RuntimeException:
		// Parcelable protocol requires a Parcelable.Creator object called CREATOR】
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			/**
			 * Override to create an array of the desired size.
			 */
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}

		};
	}

	/**
	 * Saves the current toggle state along with the base class state.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// Saves the logical state, so a slide in progress is restored as its target end.
		Parcelable parcelable = super.onSaveInstanceState();
		SavedState ss = new SavedState(parcelable);
		ss.status = mCurrentState;
		return ss;
	}

	/**
	 * Restores the base class state first, then the toggle state.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The knob and selection follow the restored state; the listener is not called.
		if (ss.status == TOGGLE_STATE_ON)
			turnOnWithoutCallback();
		else
			turnOffWithoutCallback();
	}

	private float	mBarLength;
	private float	mBarOffset;
	private float	mBarWidth;
}
