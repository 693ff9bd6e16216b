/*
 * Draws one month as a grid and turns taps into listener callbacks. The shown month (showYear,
 * showMonth) drives both drawing and hit-testing. onDraw and handleTap must use the same header,
 * weekday-row and cell geometry, so a layout change has to be made in both. Marks come from two
 * sources: dayMarks holds day numbers and applies to whatever month is shown, while points holds
 * full dates and is matched against the shown month. A tapped day is only reported, so the
 * listener must call setCircleBg to make it the chosen day.
 */
package com.cydedex.support.widget.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Month calendar with a header (previous month, title, next month, close), a row of weekday
 * names and a grid of days starting on Sunday. Marked days carry a dot; the chosen day is drawn
 * on a filled circle. The arrows and the close button are only reported to the listener: the
 * listener changes the month with monthChange.
 */
public class CustomCalendar extends View {

    /**
     * Callbacks are made from handleTap on the touch thread, and none are made while no listener
     * is set.
     */
    public interface onClickListener {
        void onLeftRowClick();

        void onRightRowClick();

        void onCloseClick();

        /**
         * month is 1-12.
         */
        void onChecked(int year, int month, int day);
    }

    /**
     * Six rows fit every month. For example, a 31-day month that starts on Saturday puts day 31 at
     * index 6 + 31 - 1 = 36, which is row 36 / 7 = 5, the sixth row.
     */
    private static final int ROWS = 6;

    private static final int TEXT_COLOR = 0xff333333;
    private static final int WEEK_TEXT_COLOR = 0xff999999;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float density;
    /**
     * These pixel sizes are fixed at construction from the display density, so a density change
     * needs a new view.
     */
    private float headerHeight;
    private float weekHeight;
    private float rowHeight;
    private float arrowOffset;
    private float touchRadius;
    private int accentColor;

    /** Shown month; showMonth is 1-12. */
    private int showYear;
    private int showMonth;

    /** Marks by day number of the shown month, from setFirstInfo. */
    private final boolean[] dayMarks = new boolean[32];
    /** Marked full dates, from refrshPoint. */
    private final List<DayInfo> points = new ArrayList<>();
    /** The chosen day, or null. */
    private SimpleDate circleDate;

    private onClickListener listener;

    /**
     * The position where the finger went down, compared on ACTION_UP to tell a tap from a drag.
     */
    private float downX;
    private float downY;

    public CustomCalendar(Context context) {
        this(context, null);
    }

    public CustomCalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        headerHeight = 48 * density;
        weekHeight = 32 * density;
        rowHeight = 44 * density;
        arrowOffset = 80 * density;
        touchRadius = 24 * density;
        accentColor = getResources().getColor(R.color.color_accent);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(TEXT_COLOR);
        circlePaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The view shows today's month until a setter or monthChange moves it.
        setCurrentMonth();
    }

    public void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the month of today.
     */
    public void setCurrentMonth() {
        SimpleDate today = new SimpleDate();
        showYear = today.year();
        showMonth = today.month();
        invalidate();
    }

    /**
     * Moves the shown month by the given number of months, e.g. -1 for the previous one.
     */
    public void monthChange(int delta) {
        // Counts months from year 0 so that a carry across the year needs no special case. For
        // example, January 2024 with delta -1 gives 2024 * 12 + 0 - 1 = 24287, which becomes year
        // 2023 and month 24287 % 12 + 1 = 12.
        int index = showYear * 12 + (showMonth - 1) + delta;
        showYear = index / 12;
        showMonth = index % 12 + 1;
        invalidate();
    }

    /**
     * Sets the marks of the shown month by day number; days not in the list are unmarked.
     */
    public void setFirstInfo(List<DayInfo> infos) {
        // Every flag is cleared first, because dayMarks is not reset by monthChange. The caller
        // must send a new list after each month change, or the old day numbers stay marked in the
        // new month.
        for (int i = 0; i < dayMarks.length; i++) {
            dayMarks[i] = false;
        }
        if (infos != null) {
            for (DayInfo info : infos) {
                // Day numbers outside 1-31 are dropped. For duplicates the last entry wins, so a
                // later unmarked entry clears an earlier mark.
                if (info.getDay() > 0 && info.getDay() < dayMarks.length) {
                    dayMarks[info.getDay()] = info.isMarked();
                }
            }
        }
        invalidate();
    }

    /**
     * Replaces the marked full dates.
     */
    public void refrshPoint(List<DayInfo> dayList) {
        // Points stay across month changes, and isMarked filters them by the shown year and month.
        points.clear();
        if (dayList != null) {
            points.addAll(dayList);
        }
        invalidate();
    }

    public void clearPoint() {
        points.clear();
        invalidate();
    }

    /**
     * Chooses the date and shows its month.
     */
    public void setCircleBg(SimpleDate date) {
        // A null date removes the choice and leaves the shown month unchanged.
        circleDate = date;
        if (date != null) {
            showYear = date.year();
            showMonth = date.month();
        }
        invalidate();
    }

    public void clearCircleBg() {
        circleDate = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the view takes the screen width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed by the rows, not by the month. At density 2 it is 96 + 64 + 6 * 88 =
        // 688 px plus padding, and resolveSize then applies the parent's limit.
        int height = (int) (headerHeight + weekHeight + ROWS * rowHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float top = getPaddingTop();
        // The cell width ignores horizontal padding, and handleTap divides x the same way.
        float cellWidth = width / 7f;

        // header: arrows around the title, close button at the right
        float headerCenterY = top + headerHeight / 2f;
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setFakeBoldText(true);
        drawCenteredText(canvas, formatTitle(), width / 2f, headerCenterY);
        textPaint.setFakeBoldText(false);

        float arm = 6 * density;
        Path path = new Path();
        // The arrows sit arrowOffset either side of the title centre, and the close cross sits
        // touchRadius from the right edge. handleTap tests these same x positions.
        float leftX = width / 2f - arrowOffset;
        path.moveTo(leftX + arm / 2f, headerCenterY - arm);
        path.lineTo(leftX - arm / 2f, headerCenterY);
        path.lineTo(leftX + arm / 2f, headerCenterY + arm);
        float rightX = width / 2f + arrowOffset;
        path.moveTo(rightX - arm / 2f, headerCenterY - arm);
        path.lineTo(rightX + arm / 2f, headerCenterY);
        path.lineTo(rightX - arm / 2f, headerCenterY + arm);
        float closeX = width - touchRadius;
        path.moveTo(closeX - arm, headerCenterY - arm);
        path.lineTo(closeX + arm, headerCenterY + arm);
        path.moveTo(closeX + arm, headerCenterY - arm);
        path.lineTo(closeX - arm, headerCenterY + arm);
        canvas.drawPath(path, linePaint);

        // weekday names, Sunday first
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(WEEK_TEXT_COLOR);
        float weekCenterY = top + headerHeight + weekHeight / 2f;
        for (int i = 0; i < 7; i++) {
            // The short weekday array is indexed by Calendar constants, SUNDAY = 1 to SATURDAY =
            // 7, so index 0 is skipped.
            drawCenteredText(canvas, weekdays[i + 1], cellWidth * i + cellWidth / 2f, weekCenterY);
        }

        // days
        SimpleDate today = new SimpleDate();
        int firstColumn = getFirstDayColumn();
        int days = getDaysInMonth();
        float gridTop = top + headerHeight + weekHeight;
        float radius = Math.min(cellWidth, rowHeight) * 0.4f;
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        for (int day = 1; day <= days; day++) {
            // Example: if the month starts on Wednesday (firstColumn 3), day 10 gets index 12,
            // which is column 5 in row 1.
            int index = firstColumn + day - 1;
            float cx = (index % 7) * cellWidth + cellWidth / 2f;
            float cy = gridTop + (index / 7) * rowHeight + rowHeight / 2f;
            // Year and month must both match, so a chosen date is not circled after paging to
            // another month.
            boolean chosen = circleDate != null && circleDate.year() == showYear && circleDate.month() == showMonth
                    && circleDate.day() == day;
            if (chosen) {
                circlePaint.setColor(accentColor);
                canvas.drawCircle(cx, cy, radius, circlePaint);
                textPaint.setColor(Color.WHITE);
            } else if (today.year() == showYear && today.month() == showMonth && today.day() == day) {
                textPaint.setColor(accentColor);
            } else {
                textPaint.setColor(TEXT_COLOR);
            }
            drawCenteredText(canvas, String.valueOf(day), cx, cy);
            if (isMarked(day)) {
                // The dot turns white on the chosen day so that it shows on the filled circle.
                circlePaint.setColor(chosen ? Color.WHITE : accentColor);
                canvas.drawCircle(cx, cy + radius * 0.65f, 2 * density, circlePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A tap is a release close to where the finger went down.
                if (Math.abs(event.getX() - downX) < touchRadius && Math.abs(event.getY() - downY) < touchRadius) {
                    // performClick runs the view's standard click handling before the tap is
                    // hit-tested.
                    performClick();
                    handleTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void handleTap(float x, float y) {
        if (listener == null) {
            return;
        }
        float width = getWidth();
        float top = getPaddingTop();
        // The header hit area also covers the top padding, because any y below top + headerHeight
        // counts.
        if (y < top + headerHeight) {
            if (Math.abs(x - (width / 2f - arrowOffset)) < touchRadius) {
                listener.onLeftRowClick();
            } else if (Math.abs(x - (width / 2f + arrowOffset)) < touchRadius) {
                listener.onRightRowClick();
            } else if (x > width - 2 * touchRadius) {
                listener.onCloseClick();
            }
            return;
        }
        float gridTop = top + headerHeight + weekHeight;
        if (y < gridTop) {
            return;
        }
        int row = (int) ((y - gridTop) / rowHeight);
        int column = (int) (x / (width / 7f));
        // This inverts the drawing index. Continuing the Wednesday example, a tap in row 1, column
        // 5 gives 7 + 5 - 3 + 1 = 10.
        int day = row * 7 + column - getFirstDayColumn() + 1;
        // A tap at x == width gives column 7 and is rejected. Blank cells before day 1 or after
        // the last day give out-of-range days and are ignored.
        if (column < 7 && day >= 1 && day <= getDaysInMonth()) {
            listener.onChecked(showYear, showMonth, day);
        }
    }

    private boolean isMarked(int day) {
        // Day-number marks match in any shown month, while points need a full date match found by
        // a linear scan.
        if (dayMarks[day]) {
            return true;
        }
        for (DayInfo point : points) {
            if (point.getYear() == showYear && point.getMonth() == showMonth && point.getDay() == day) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 for Sunday up to 6 for Saturday.
     */
    private int getFirstDayColumn() {
        GregorianCalendar calendar = new GregorianCalendar(showYear, showMonth - 1, 1);
        // GregorianCalendar months are 0-based, hence showMonth - 1. DAY_OF_WEEK runs from SUNDAY
        // = 1, so subtracting SUNDAY yields the 0-6 column.
        return calendar.get(GregorianCalendar.DAY_OF_WEEK) - GregorianCalendar.SUNDAY;
    }

    private int getDaysInMonth() {
        GregorianCalendar calendar = new GregorianCalendar(showYear, showMonth - 1, 1);
        // getActualMaximum accounts for leap years, so February 2024 gives 29.
        return calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
    }

    private String formatTitle() {
        // The skeleton yMMMM lets the locale choose the order of year and full month name.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMMM");
        return new SimpleDateFormat(pattern, Locale.getDefault())
                .format(new GregorianCalendar(showYear, showMonth - 1, 1).getTime());
    }

    private void drawCenteredText(Canvas canvas, String text, float cx, float cy) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so half their sum is the offset from the
        // baseline to the text's middle. For example, ascent -28 and descent 8 give -10, and the
        // baseline lands at cy + 10.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
