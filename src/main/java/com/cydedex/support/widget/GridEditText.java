/*
 * An EditText that hides its own text by making it transparent and instead paints five white,
 * gray-bordered cells across its width, drawing each typed character centered in its cell. Each
 * text change records the length, requests a redraw and reports to an optional listener whether
 * exactly five characters are present.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydedex.R;

public class GridEditText extends EditText {

	private Context mContext;

	private final int TEXT_SPACING = 5;
	private Paint mTextPaint;
	private Paint mRectPaint;
	private int mSpace;
	private int mWidth;
	private int mHeight;
	private final int TEXT_SIZE = 56;
	private final int TEXT_LENGTH = 5;
	private Rect mRect;
	private int mInputLength;

	public GridEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (null != attrs) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridEditText);
			
			// Reads the styleable's first attribute as the pixel gap between cells, defaulting to
			// 5; without attrs the gap stays 0.
			mSpace = a.getDimensionPixelOffset(0, TEXT_SPACING);
		}
		// Transparent text hides the real glyphs so only the cells drawn in onDraw show.
		setTextColor(Color.TRANSPARENT);
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setStyle(Style.FILL);
		mTextPaint.setTextSize(TEXT_SIZE);
		mTextPaint.setAntiAlias(true);
		mRectPaint = new Paint();
		mRectPaint.setStyle(Paint.Style.STROKE);
		mRectPaint.setColor(Color.LTGRAY);
		mRectPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mWidth = this.getWidth();
		mHeight = this.getHeight();
		// 设置方格的宽度
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// Five cells and four gaps share the width, minus 1; e.g. width 300 and gap 5 give (300 -
		// 20) / 5 - 1 = 55.
		int widthColumn = (this.mWidth - mSpace * (TEXT_LENGTH - 1)) / TEXT_LENGTH - 1;
		for (int i = 0; i < TEXT_LENGTH; i++) {
			// Cell i starts at 1 + i * (cell width + gap), inset one pixel from top and bottom.
			mRect = new Rect(1 + (widthColumn + mSpace) * i, 1, 1 + widthColumn + (widthColumn + mSpace) * i, this.mHeight - 1);
			canvas.drawRect(mRect, paint); // 描绘白色背景
			canvas.drawRect(mRect, mRectPaint); // 描绘边框
		}
		String text = this.getText().toString();
		for (int i = 0; i < mInputLength; i++) {
			String str1 = text.substring(i, i + 1);
			float widthOfStr = mTextPaint.measureText(str1);
			// Centers the glyph on the cell's midpoint; the baseline sits at half the height plus
			// half the fixed text size.
			canvas.drawText(str1, (int) (widthColumn / 2 + (widthColumn + mSpace) * i - widthOfStr / 2), this.mHeight / 2 + TEXT_SIZE / 2, mTextPaint);
		}
		// Keeps the cursor at the end so typing always appends.
		setSelection(text.length());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		mInputLength = text.toString().length();
		invalidate();
		if (null != mOnInputFinishListener) {
			// Runs on every change, so the listener also hears false after deletions.
			if (mInputLength == TEXT_LENGTH) {
				mOnInputFinishListener.onInputFinish(true, text.toString());
			} else {
				mOnInputFinishListener.onInputFinish(false, text.toString());
			}
		}
	}

	private OnInputFinishListener mOnInputFinishListener;

	public void setOnInputFinishListener(OnInputFinishListener onInputFinishListener) {
		this.mOnInputFinishListener = onInputFinishListener;
	}

	public interface OnInputFinishListener {
		public void onInputFinish(boolean isFinish, String text);
	}

}
