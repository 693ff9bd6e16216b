/*
 * Draws the 27 labels of LETTERS in equal cells over the padded height and maps a touch's y to the
 * same cells. The field choose is shared: onTouchEvent sets it and requests a redraw, and onDraw
 * paints that cell in the accent colour and bold. The listener and the overlay TextView are only
 * touched when the finger enters a different cell, and both the highlight and the overlay are
 * cleared on lift or cancel.
 */
package com.cydedex.support.widget.contactlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Vertical letter index ("#", then A to Z). Touching or sliding over it reports the letter under
 * the finger and shows it in the optional overlay TextView until the finger lifts.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * The array order is both the drawing order from top to bottom and the index that a touch
     * position maps to.
     */
    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private static final int TEXT_COLOR = 0xff666666;
    private static final int PRESSED_BACKGROUND = 0x22000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /** Index of the letter under the finger, -1 when not touched. */
    private int choose = -1;

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The view that shows the touched letter in large type; it is hidden when the finger lifts.
     */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        // Each letter gets an equal share of the padded height, e.g. 540 px / 27 = 20 px per cell.
        float cellHeight = (float) height / LETTERS.length;
        float maxTextSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        // The text is the smaller of 12 sp and 80% of a cell, so with 20 px cells and
        // scaledDensity 3 it is min(36, 16) = 16 px.
        paint.setTextSize(Math.min(maxTextSize, cellHeight * 0.8f));
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            boolean chosen = i == choose;
            paint.setColor(chosen ? getResources().getColor(R.color.color_accent) : TEXT_COLOR);
            paint.setFakeBoldText(chosen);
            float centerY = getPaddingTop() + cellHeight * i + cellHeight / 2f;
            // The ascent is negative and the descent positive, so subtracting half their sum moves
            // the baseline until the glyphs sit centred on centerY.
            canvas.drawText(LETTERS[i], width / 2f, centerY - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // For a padded height of 540 and a touch 100 px below the top padding, 100 / 540 * 27 =
        // 5.0, which gives "E"; a height of 0 yields -1, so nothing is chosen.
        int index = height > 0 ? (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length) : -1;
        switch (event.getAction()) {
            // Lifting or cancelling clears the pressed background, the highlight and the overlay.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(0);
                choose = -1;
                if (textDialog != null) {
                    textDialog.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                setBackgroundColor(PRESSED_BACKGROUND);
                // Only a change of cell is reported, so sliding within one cell does not repeat
                // the callback; an index outside 0..26 keeps the previous choice.
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textDialog != null) {
                        textDialog.setText(LETTERS[index]);
                        textDialog.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true for every event, including the first down, keeps this view receiving the
        // rest of the gesture.
        return true;
    }
}
