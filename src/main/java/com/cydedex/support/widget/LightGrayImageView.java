/*
 * An image view that darkens its drawable while pressed. ACTION_DOWN multiplies the drawable by a
 * light grey filter, ACTION_UP or ACTION_CANCEL clears the filter, and touch handling then carries
 * on in the base class.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LightGrayImageView extends AppCompatImageView {

    public LightGrayImageView(Context context) {
        super(context);
    }

    public LightGrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Drawable drawable = this.getDrawable();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // MULTIPLY with 0xFFCCCCCC scales each colour channel to about 80% (0xCC of 0xFF),
                // so the icon dims without changing hue.
                drawable.setColorFilter(0xFFCCCCCC, PorterDuff.Mode.MULTIPLY);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                drawable.clearColorFilter();
                break;
            }
        }
        this.setImageDrawable(drawable);

        return super.onTouchEvent(event);
    }
}
