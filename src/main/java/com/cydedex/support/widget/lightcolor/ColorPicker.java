/*
 * A square view that draws a colour ring and lets the user turn it under a fixed pointer at the
 * top. The hue under the pointer becomes the selected colour; in white mode the ring instead runs
 * from white to yellow and back to white. init reads the styled sizes and builds the sweep
 * gradient and paints. onMeasure fits the ring to the granted size and precomputes the pointer and
 * halo outlines, so onDraw depends on measurement having run first. Drags that start on the ring
 * rotate mAngle (in radians), setColorAngle turns that angle into mColor and the pointer fill, and
 * the listener gets the final angle in degrees when the finger lifts.
 */
package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

public class ColorPicker extends View {
	private Paint mColorWheelPaint;
	private Paint mPointerHaloPaint;
	private Paint mPointerPaint;

	/**
	 * Sizes in pixels. The live radii are overwritten in onMeasure, while the mPreferred* copies
	 * keep the requested values used for the intrinsic size and for scaling.
	 */
	private int mColorWheelThickness;
	private int mColorWheelRadius;
	private int mPreferredColorWheelRadius;
	private int mColorCenterRadius;
	private int mColorCenterHaloRadius;
	private int mColorPointerHaloRadius;

	private int mPreferredColorCenterRadius;
	private int mPreferredColorCenterHaloRadius;
	private int mPointerHaloColor;

	/**
	 * Currently selected colour; it is also the fill of the pointer.
	 */
	private int mColor;

	private RectF mColorWheelRectangle = new RectF();
	private RectF mCenterRectangle = new RectF();
	private boolean mUserIsMovingPointer = false;

	private boolean mShowCenterOldColor;
	private float mTranslationOffset;
	/**
	 * Rotation of the wheel in radians. After a drag it is kept in [0, 2π), and in degrees it
	 * equals the hue under the pointer.
	 */
	private float mAngle = 0;

	/**
	 * Hue, saturation and value of the current colour. setColorAngle changes only the hue in
	 * colour mode, so the saturation and value set in init carry over.
	 */
	private float[] mHSV = new float[3];

	private Shader mSweepGradient;
	private OnColorPickerChangedListener mOnColorPickerChangedListener;
	private boolean mColorWheelColorIsWhite;

	/**
	 * Outline geometry for the halo (the fields ending in 1 and the halo* fields) and for the
	 * smaller pointer. onMeasure writes these and onDraw reads them.
	 */
	int mColorWheelRadiusExtends1;
	int mColorWheelRadiusExtends;
	int haloHalfWidth;
	double mTheta1;
	double mAlpha1;
	float haloChordOffset;
	float haloChordSagitta;
	float haloTipOffset;
	int pointerHalfWidth;
	double mTheta;
	double mAlpha;
	float chordOffset;
	float chordSagitta;
	float pointerTipOffset;

	private static final String STATE_PARENT = "parent";
	private static final String STATE_ANGLE = "angle";
	private static final String STATE_COLOR = "color";
	private static final String STATE_SHOW_OLD_COLOR = "showColor";

	/**
	 * Called only from onTouchEvent on ACTION_UP or ACTION_CANCEL, always with finish true and the
	 * angle in degrees.
	 */
	public interface OnColorPickerChangedListener {
		void onColorPickerChanged(float angle, boolean finish);
	}

	public ColorPicker(Context context) {
		super(context);
		init(null, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public void setOnColorPickerChangedListener(
			OnColorPickerChangedListener listener) {
		mOnColorPickerChangedListener = listener;
	}

	public OnColorPickerChangedListener getOnColorChangedListener() {
		return mOnColorPickerChangedListener;
	}

	/**
	 * Attributes are read by position in R.styleable.ColorPicker, and each size falls back to a
	 * dimension resource when it is not set.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray array = getContext().obtainStyledAttributes(attrs,
				R.styleable.ColorPicker, defStyle, 0);

		final Resources resources = getContext().getResources();

		mColorWheelThickness = array.getDimensionPixelSize(1,
				resources.getDimensionPixelSize(R.dimen.color_wheel_thickness));

		mColorWheelRadius = array.getDimensionPixelSize(0,
				resources.getDimensionPixelSize(R.dimen.color_wheel_radius));
		mPreferredColorWheelRadius = mColorWheelRadius;

		mColorCenterRadius = array.getDimensionPixelSize(2,
				resources.getDimensionPixelSize(R.dimen.color_center_radius));
		mPreferredColorCenterRadius = mColorCenterRadius;

		mColorCenterHaloRadius = array.getDimensionPixelSize(3,
				resources.getDimensionPixelSize(R.dimen.color_center_halo_radius));
		mPreferredColorCenterHaloRadius = mColorCenterHaloRadius;

		mColorPointerHaloRadius = array.getDimensionPixelSize(5,
				resources.getDimensionPixelSize(R.dimen.color_pointer_halo_radius));

		mPointerHaloColor = array.getColor(6, 0xFFFFFFFF);
		mColorWheelColorIsWhite = array.getBoolean(7, false);
		array.recycle();
		// The gradient is centred on (0,0) because onDraw translates the canvas to the view centre
		// first. In colour mode the stops go through hue 0 to 300 and end on hue 0 again, so the
		// ring has no seam at 360°.
		if (!mColorWheelColorIsWhite) {
			int[] arrayOfColor = new int[] {
					Color.HSVToColor(new float[] { 0.0F, 1.0F, 1.0F }),
					Color.HSVToColor(new float[] { 60.0F, 1.0F, 1.0F }),
					Color.HSVToColor(new float[] { 120.0F, 1.0F, 1.0F }),
					Color.HSVToColor(new float[] { 180.0F, 1.0F, 1.0F }),
					Color.HSVToColor(new float[] { 240.0F, 1.0F, 1.0F }),
					Color.HSVToColor(new float[] { 300.0F, 1.0F, 1.0F }),
					Color.HSVToColor(new float[] { 0.0F, 1.0F, 1.0F }) };
			mSweepGradient = new SweepGradient(0.0F, 0.0F, arrayOfColor, null);
			mHSV=new float[] { 0.0F, 1.0F, 1.0F };
		}else{
			// The three evenly spaced stops put yellow at 180° and white at both ends.
			// setColorAngle follows the same layout.
			int[] arrayOfColor = new int[] {
					Color.argb(255, 255, 255, 255),
					Color.argb(255, 255, 255, 0),
					Color.argb(255, 255, 255, 255) };
			// White converts to HSV (0, 0, 1), so mColor starts white.
			Color.colorToHSV(Color.argb(255, 255, 255, 255),mHSV);
			mSweepGradient = new SweepGradient(0.0F, 0.0F, arrayOfColor, null);
		}
		mAngle = 0;
		mColor=Color.HSVToColor(mHSV);
		mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorWheelPaint.setShader(this.mSweepGradient);
		mColorWheelPaint.setStyle(Paint.Style.STROKE);
		mColorWheelPaint.setStrokeWidth(mColorWheelThickness);

		mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// This white is replaced by mPointerHaloColor on every draw.
		mPointerHaloPaint.setColor(0xFFFFFFFF);

		mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointerPaint.setColor(mColor);
		mShowCenterOldColor = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotating counter-clockwise by angle+90° brings the gradient stop for hue = mAngle to the
		// top. For example, with mAngle 0 the rotation is -90° and red sits under the pointer.
		// Rotating back afterwards keeps the pointer fixed at the top.
		canvas.translate(mTranslationOffset, mTranslationOffset);
		canvas.rotate((float) (-Math.toDegrees(mAngle) - 90));
		canvas.drawOval(mColorWheelRectangle, mColorWheelPaint);
		canvas.rotate((float) (Math.toDegrees(mAngle) + 90));

		Path path = new Path();

		// 画等腰三角形
		path.moveTo(0, -haloTipOffset);
		// The halo path starts at the triangle tip on the upward axis, goes to the left end of the
		// chord, follows the arc of the enlarged circle clockwise across theta1 to the right end
		// of the chord, and returns to the tip. Because of the earlier rotate-back, the shape
		// always points at the top of the ring.
		path.lineTo(-(haloHalfWidth), -haloChordOffset);
		// 利用扇形画弧
		path.arcTo(
				new RectF(-mColorWheelRadiusExtends1, -mColorWheelRadiusExtends1,
						mColorWheelRadiusExtends1, mColorWheelRadiusExtends1),
				(float) (-90 - mAlpha1 / Math.PI * 180), (float) (mTheta1
						/ Math.PI * 180));
		path.lineTo(0, -haloTipOffset);
		path.close();
		mPointerHaloPaint.setColor(mPointerHaloColor);
		// setAlpha after setColor overrides the alpha of mPointerHaloColor with 220 of 255.
		mPointerHaloPaint.setAlpha(220);
		CornerPathEffect linesEffect2 = new CornerPathEffect(getResources()
				.getDimensionPixelSize(R.dimen.x2));
		mPointerHaloPaint.setPathEffect(linesEffect2);
		canvas.drawPath(path, mPointerHaloPaint);

		// The pointer reuses the same path with the smaller geometry, so it is drawn inside the
		// halo.
		path.reset();
		path.moveTo(0, -pointerTipOffset);
		path.lineTo(-(pointerHalfWidth), -chordOffset);
		path.arcTo(new RectF(-mColorWheelRadiusExtends, -mColorWheelRadiusExtends,
				mColorWheelRadiusExtends, mColorWheelRadiusExtends),
				(float) (-90 - mAlpha / Math.PI * 180),
				(float) (mTheta / Math.PI * 180));
		path.lineTo(0, -pointerTipOffset);
		path.close();
		CornerPathEffect linesEffect = new CornerPathEffect(getResources()
				.getDimensionPixelSize(R.dimen.x1));
		mPointerPaint.setPathEffect(linesEffect);
		canvas.drawPath(path, mPointerPaint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The intrinsic size fits the preferred ring radius plus the pointer halo on each side.
		int intrinsicSize = 2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius);
		int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
		int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// EXACTLY uses the given size, AT_MOST caps the intrinsic size, and UNSPECIFIED uses the
		// intrinsic size. The smaller side wins, so the view is always square.
		widthAllowed = (widthMode == MeasureSpec.EXACTLY) ? widthAllowed
				: (widthMode == MeasureSpec.AT_MOST) ? Math.min(intrinsicSize,
						widthAllowed) : intrinsicSize;
		heightAllowed = (heightMode == MeasureSpec.EXACTLY) ? heightAllowed
				: (heightMode == MeasureSpec.AT_MOST) ? Math.min(intrinsicSize,
						heightAllowed) : intrinsicSize;

		int chosenDimension = Math.min(widthAllowed, heightAllowed);

		setMeasuredDimension(chosenDimension, chosenDimension);
		mTranslationOffset = chosenDimension / 2;
		// The ring radius is shrunk so the stroke and the pointer halo fit. For example, a size of
		// 300 with thickness 20 and halo 40 gives (300 − 20 − 40) / 2 = 120.
		mColorWheelRadius = (chosenDimension - mColorWheelThickness - mColorPointerHaloRadius) / 2;
		mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius,
				mColorWheelRadius, mColorWheelRadius);

		// The centre radii scale by the same ratio as the ring. They are truncated to whole
		// pixels.
		mColorCenterRadius = (int) (mPreferredColorCenterRadius * ((float) mColorWheelRadius / (float) mPreferredColorWheelRadius));
		mColorCenterHaloRadius = (int) (mPreferredColorCenterHaloRadius * ((float) mColorWheelRadius / (float) mPreferredColorWheelRadius));
		mCenterRectangle.set(-mColorCenterRadius, -mColorCenterRadius,
				mColorCenterRadius, mColorCenterRadius);

		// 宽度1/2+3
		mColorWheelRadiusExtends1 = mColorWheelRadius
				+ mColorWheelThickness
				/ 2
				+ getResources().getDimensionPixelSize(R.dimen.x3);
		haloHalfWidth = getResources().getDimensionPixelSize(R.dimen.x15);
		// By the law of cosines, a chord of length 2h on a circle of radius R spans the central
		// angle acos(1 − 2h²/R²). The argument stays within [−1, 1] only while h ≤ R.
		mTheta1 = Math
				.acos((1 - (haloHalfWidth) * (haloHalfWidth) * 2 * 1.0
						/ mColorWheelRadiusExtends1 / mColorWheelRadiusExtends1));
		mAlpha1 = mTheta1 / 2;
		// This is the distance from the centre to that chord. Its ends sit at x = ±h.
		haloChordOffset = (float) (mColorWheelRadiusExtends1 * Math.cos(mAlpha1));
		haloChordSagitta = mColorWheelRadiusExtends1 - haloChordOffset;
		// The tip lies h·√3 inward from the chord, which is the height of an equilateral triangle
		// with side 2h.
		haloTipOffset = haloChordOffset - haloHalfWidth * 1.73205f;

		// This circle passes through the outer edge of the ring stroke. The halo uses the same
		// circle plus an extra x3 margin.
		mColorWheelRadiusExtends = mColorWheelRadius + mColorWheelThickness
				/ 2;
		pointerHalfWidth = getResources().getDimensionPixelSize(R.dimen.x12);
		mTheta = Math
				.acos((1 - (pointerHalfWidth) * (pointerHalfWidth) * 2 * 1.0
						/ mColorWheelRadiusExtends / mColorWheelRadiusExtends));
		mAlpha = mTheta / 2;
		chordOffset = (float) (mColorWheelRadiusExtends * Math.cos(mAlpha));
		chordSagitta = mColorWheelRadiusExtends - chordOffset;
		pointerTipOffset = chordOffset - pointerHalfWidth * 1.73205f;
	}

	public int getColor() {
		return mColor;
	}

	/**
	 * The angle is derived from the hue alone, and the listener is not notified.
	 */
	public void setColor(int color) {
		mColor = color;
		Color.colorToHSV(mColor, mHSV);
		mAngle = (float) Math.toRadians(mHSV[0]);
		mPointerPaint.setColor(mColor);
		invalidate();
	}

	/**
	 * The angle is stored in radians as the wheel rotation. mColor and the pointer fill are left
	 * unchanged.
	 */
	public void setAngle(float angle) {
		mAngle = angle;
		invalidate();
	}

	public float getAngle() {
		return mAngle;
	}
	/**
	 * mRotatedAngle holds the angle change between two MOVE events, and startAngle holds the
	 * finger angle of the previous event.
	 */
	double mRotatedAngle = 0;
	
	double startAngle=0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The parent is kept from stealing the gesture. This is released again whenever the touch
		// is rejected.
		getParent().requestDisallowInterceptTouchEvent(true);

		float x = event.getX() - mTranslationOffset;
		float y = event.getY() - mTranslationOffset;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if(mUserIsMovingPointer){
			double currentAngle = calculateAngle(x, y);
			// Subtracting the finger's clockwise change rotates the wheel with the finger. Across
			// the seam, for example from 6.2 to 0.1 rad, the change is −6.1, mAngle grows by 6.1,
			// and one wrap of 2π gives a net −0.18. Since mAngle was in [0, 2π), a single wrap is
			// enough.
			mRotatedAngle = currentAngle-startAngle;
			startAngle=currentAngle;
			mAngle -= mRotatedAngle;
			if (mAngle<0)
				mAngle += 2 * Math.PI;
			else if (mAngle >= 2 * Math.PI)
				mAngle -= 2 * Math.PI;
			setColorAngle((float) Math.toDegrees(mAngle));
			}else {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			startAngle=calculateAngle(x, y);
			// A DOWN is accepted only within mColorWheelRadius ± mColorPointerHaloRadius of the
			// centre. Returning false for a DOWN means the rest of that gesture is not delivered
			// here.
			if (Math.sqrt(x * x + y * y) <= (mColorWheelRadius + mColorPointerHaloRadius)
					&& Math.sqrt(x * x + y * y) >= (mColorWheelRadius - mColorPointerHaloRadius)) {
				mUserIsMovingPointer = true;
				invalidate();
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mUserIsMovingPointer = false;
			if (this.mOnColorPickerChangedListener != null){
				float angle=(float)Math.toDegrees(mAngle);
				mOnColorPickerChangedListener.onColorPickerChanged(angle, true);
			}
			invalidate();
			break;
		}
		return true;
	}
	
	/**
	 * The angle is in degrees. In colour mode it becomes the hue directly. In white mode the blue
	 * channel is |angle − 180| / 180 × 255: 0° gives white, 180° gives yellow (255, 255, 0), and
	 * 90° gives (255, 255, 127).
	 */
	public void setColorAngle(float angle){
		if (!mColorWheelColorIsWhite) {
			mHSV[0]=angle;
			mAngle=(float)Math.toRadians(angle);
			mColor=Color.HSVToColor(mHSV);
		}else{
			mAngle=(float)Math.toRadians(angle);
			Color.colorToHSV(Color.argb(255, 255, 255, (int)((Math.abs(angle-180)/180.0f)*255)),mHSV);
			mColor=Color.HSVToColor(mHSV);
		}
		mPointerPaint.setColor(mColor);
		invalidate();
	}

	/**
	 * 计算相对圆心的角度
	 */
	private double calculateAngle(float x, float y) {
		// The result is in [0, 2π), measured from +x toward +y, which is clockwise on screen
		// because y grows downward. For example, (−1, 1) gives π + atan(−1) = 3π/4. Points on the
		// negative x axis and the centre itself give π.
		double newAngle = Math.PI;
		if (y > 0) {
			if (x == 0) {
				newAngle = Math.PI / 2;
			} else {
				if (x > 0) {
					newAngle = Math.atan((y) / (x));
				} else {
					newAngle = Math.PI + Math.atan((y) / (x));
				}
			}
		} else if (y < 0) {
			if (x == 0) {
				newAngle = Math.PI + Math.PI / 2;
			} else {
				if (x > 0) {
					// In the lower-right quadrant atan is negative, so adding 2π maps it into
					// (3π/2, 2π).
					newAngle = Math.PI + Math.PI / 2 + Math.PI / 2
							+ Math.atan((y) / (x));
				} else {
					newAngle = Math.PI + Math.atan((y) / (x));
				}
			}
		} else if (x > 0) {
			newAngle = 0;
		}
		return newAngle;
	}

}
