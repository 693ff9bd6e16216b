package com.cydedex.support.widget.playview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Device image shown over the play view until video arrives. With FIT_X or FIT_Y it takes the
 * same box as a play view of that scale type, using the aspect ratio set on the view.
 */
public class PlayImgView extends SimpleDraweeView {

	private AbsPlayView.ScaleType yuvScaleType = AbsPlayView.ScaleType.FIT_XY;

	public PlayImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setYuvScaleType(AbsPlayView.ScaleType type) {
		if (yuvScaleType != type) {
			yuvScaleType = type;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float ratio = getAspectRatio();
		if (ratio <= 0) {
			return;
		}

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		switch (yuvScaleType) {
			case FIT_X: {
				// For example, width 1080 at 16:9 gives a height of 607.
				int cH = (int) (w / ratio);
				if (cH < h) {
					setMeasuredDimension(w, cH);
				}
			}break;

			case FIT_Y: {
				int cW = (int) (h * ratio);
				if (cW < w) {
					setMeasuredDimension(cW, h);
				}
			}break;

			default:
				break;
		}
	}
}
