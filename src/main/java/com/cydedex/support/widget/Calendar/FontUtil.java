package com.cydedex.support.widget.Calendar;

import android.graphics.Paint;

/**
 * Text metrics of a Paint at its current text size.
 */
public class FontUtil {

    /**
     * Height of a line of text, from ascent to descent.
     */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Distance from the top of a line of text to its baseline, so text drawn at top + this value
     * starts at top.
     */
    public static float getFontLeading(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.leading - fm.ascent;
    }

    /**
     * Width of the text.
     */
    public static float getFontlength(Paint paint, String str) {
        return paint.measureText(str);
    }
}
