/*
 * Measures an ImageView so that its height follows the drawable's aspect ratio at the width it is
 * given, and falls back to normal ImageView measuring when no drawable is set.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // keep the drawable's aspect ratio at the measured width
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Rounds up, e.g. width 1080 with a 400×300 drawable gives ceil(1080·300/400) = 810.
            int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
