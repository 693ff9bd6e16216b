/*
 * Drawable that fills its bounds with a single-color rounded rectangle. The corner radius is
 * either a fixed value or, in circle mode, half the bounds height. Colors, radius and flags live
 * in a RoundColorState returned as the ConstantState, so drawables created from it share that
 * state until mutate gives one its own copy. mBaseColor keeps the color as set, while mUseColor is
 * what draw paints; setAlpha recomputes it from the base.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundColorDrawable extends Drawable {

    /**
     * May be shared with other drawables until mutate copies it.
     */
    private RoundColorState mState;

    private boolean mMutated;

    private final Paint mPaint = new Paint();

    /**
     * Default corner radius in pixels.
     */
    public static final float        DEF_ROUNDRECT_RATE = 10;

    public RoundColorDrawable(int color) {
        this(color, DEF_ROUNDRECT_RATE);
    }

    public RoundColorDrawable(int color, float roundRate) {
        // The null cast selects the private constructor, which creates a fresh state with zero
        // values before the setter runs.
        this((RoundColorState)null);
        setColorRate(color, roundRate);
    }

    public RoundColorDrawable(int color, boolean circleRound) {
        this((RoundColorState)null);
        setColorCircle(color, circleRound);
    }

    private RoundColorDrawable(RoundColorState state) {
        mState = new RoundColorState(state);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mState.mChangingConfigurations;
    }

    @Override
    public Drawable mutate() {
        // Copies the state only once, so later changes stop affecting drawables built from the
        // same ConstantState.
        if (!mMutated && super.mutate() == this) {
            mState = new RoundColorState(mState);
            mMutated = true;
        }
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
    	// Skips drawing when the alpha byte of the paint color is zero.
    	if (mState.mUseColor >>> 24 != 0) {
	        mPaint.setColor(mState.mUseColor);
	        canvas.drawRoundRect(new RectF(getBounds()), mState.mRoundRate, mState.mRoundRate, mPaint);
    	}
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // In circle mode the radius follows the height, using integer division; a height of 40
        // gives 20. This overwrites the stored radius.
        if (mState.mCircleRound) {
            mState.mRoundRate = bounds.height() / 2;
        }
    }

    public int getColor() {
        return mState.mUseColor;
    }

    public void setColor(int color) {
    	// Invalidates only on change. Setting both colors drops any scaling applied earlier by
    	// setAlpha.
    	if (mState.mBaseColor != color || mState.mUseColor != color) {
	        invalidateSelf();
	        mState.mUseColor = mState.mBaseColor = color;
    	}
    }

    public void setColorRate(int color, float roundRate) {
    	if (mState.mBaseColor != color || mState.mUseColor != color 
    			|| mState.mRoundRate != roundRate) {
	        invalidateSelf();
	        mState.mUseColor = mState.mBaseColor = color;
	        mState.mRoundRate = roundRate;
    	}
    }

    public void setColorCircle(int color, boolean circleRound) {
    	if (mState.mBaseColor != color || mState.mUseColor != color 
    			|| mState.mCircleRound != circleRound) {
	        invalidateSelf();
	        mState.mUseColor = mState.mBaseColor = color;
	        mState.mCircleRound = circleRound;
    	}
    }

    @SuppressLint("Override")
	@Override
    public int getAlpha() {
        return mState.mUseColor >>> 24;
    }

	@Override
	public void setColorFilter(ColorFilter cf) {
		// color filters are ignored
	}

    @Override
    public void setAlpha(int alpha) {
    	// Scales the base alpha by the requested alpha / 256, adding alpha >> 7 so that 255 counts
    	// as 256. For example, 255 with a base of 255 gives 255, and 128 with a base of 255 gives
    	// 128.
    	int alpha2 = (alpha + (alpha >> 7)) * (mState.mBaseColor >>> 24) >> 8;
        int oldColor = mState.mUseColor;
        // The shift pair keeps only the base color's RGB bits under the new alpha.
        mState.mUseColor = (alpha2 << 24) | ((mState.mBaseColor <<8) >>>8);
        if (oldColor != mState.mUseColor) {
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        // Opacity follows the alpha of the painted color.
        switch (mState.mUseColor >>> 24) {
            case 255:
                return PixelFormat.OPAQUE;
            case 0:
                return PixelFormat.TRANSPARENT;
        }
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public ConstantState getConstantState() {
        // Stores the current configuration mask before handing out the shared state.
        mState.mChangingConfigurations = getChangingConfigurations();
        return mState;
    }

    /**
     * Copying from null leaves colors and radius at zero and circle mode off. Both newDrawable
     * overloads ignore Resources and wrap a copy of this state.
     */
    private class RoundColorState extends ConstantState {

        int mBaseColor;
        int mUseColor;
        float mRoundRate;
        boolean mCircleRound = false;
        int mChangingConfigurations;

        RoundColorState(RoundColorState state) {
            if (state != null) {
                this.mBaseColor = state.mBaseColor;
                this.mUseColor = state.mUseColor;
                this.mRoundRate = state.mRoundRate;
                this.mCircleRound = state.mCircleRound;
                this.mChangingConfigurations = state.mChangingConfigurations;
            }
        }

        @Override
        public Drawable newDrawable() {
            return new RoundColorDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new RoundColorDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }
    }
}
