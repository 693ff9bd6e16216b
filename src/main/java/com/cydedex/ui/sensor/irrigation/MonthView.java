/*
 * Draws one month as a seven-column grid of day numbers, puts an irrigation icon on upcoming days
 * whose weekday is in markedDays, and turns touches into a selected day. setMonth fills monthDate
 * and the row layout (firstDayOfWeek, firstRowDays, lastRowDays, rowCount), which onMeasure,
 * drawRows and selectByPoint all depend on; the constructor calls it with the current month
 * through initPaint. Every touch goes to selectByPoint, which maps the point to a row and column
 * and calls setSelectedDay; the listener hears only on the lift that ends a press or move. Month
 * strings are formatted and parsed with the same "yyyy年MM月" pattern.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.Calendar.FontUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MonthView extends View {

    /**
     * Fill colour for the strip above each row's text baseline. 0 is fully transparent in ARGB.
     */
    private int headerColor = 0;

    /**
     * Fill colour for the strip below the baseline, where the icons sit. It also starts at 0,
     * which is transparent.
     */
    private int bodyColor = 0;

    /**
     *日历导航背景颜色
     */
    private Paint bgPaint;

    private Paint textPaint;

    private int dimTextColor = Color.GRAY;

    private float textSize = 32;

    private int selectedTextColor = Color.WHITE;
    /**
     * 日历选定效果下的背景颜色
     */
    private int selectedBgColor = 0xff11a8c7;
    /**
     * 日历选定效果下的圆的半径
     */
    private float circleRadius = 50;
    /**
     * 日历导航上方的高度
     */
    private float headerHeight = 10;
    /**
     * 日历导航 高度
     */
    private float labelGap = 6;

    /**
     * Sum computed in initPaint. Each row is this tall, and both measuring and touch hit-testing
     * step through rows by this amount.
     */
    private float rowHeight;
    /**
     * 文本的高度
     */
    private float fontHeight;

    /**
     * Blank cells before day 1 in the first row: DAY_OF_WEEK minus one, so 0 when the month starts
     * on Sunday and 6 when it starts on Saturday.
     */
    private int firstDayOfWeek;
    private float labelHeight;
    private int daysInMonth;
    private int cellWidth;
    /**
     * 0 means no day is selected; the two getters then return an empty string.
     */
    private int selectedDay;
    private int todayDay;
    private OnDaySelectListener listener;
    /**
     * 行数
     */
    private int rowCount;
    /**
     * Days in the first row (7 - firstDayOfWeek) and in the last row. setMonth always leaves
     * lastRowDays between 1 and 7, because a month has at least 28 days.
     */
    private int firstRowDays;
    private int lastRowDays;
    private Date monthDate;
    /**
     * 每个月存在的day数据
     */
    private Map<Integer, DayMark> dayMarks;
    /**
     * One point is reused for every touch event so that no object is allocated per event.
     */
    private PointF touchPoint;
    /**
     * Set by a previewing touch (down or move) and cleared by a confirming one. setSelectedDay
     * reports only when this is set.
     */
    private boolean pendingNotify;
    ArrayList<Integer> markedDays;

    public SimpleDate selectedDate;


    private ArrayList<DayMark> dayMarkList = new ArrayList<>();

    public class DayMark {

        int year;
        int month;
        int day;
        boolean marked;

        public boolean getMarked() {
            return marked;
        }

        public void setMarked(boolean marked) {
            this.marked = marked;
        }
    }

    private int markIconRes = R.drawable.icon_irrigation_blue;
    private int markIconGrayRes = R.drawable.icon_irrigation_gray;
    /**
     * Reset to 0 in setMonth, so the same day number in a newly shown month can be reported again.
     */
    private int lastNotifiedDay;

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchPoint = new PointF();
        pendingNotify = false;

        // Attributes are read by position in the MonthView styleable array, so reordering its
        // entries changes which value each line gets. The defaults here replace the field
        // initializers above. The selection colour comes from color_accent and not from the
        // attributes.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MonthView, defStyle, 0);
        textSize = typeArray.getDimension(0, 32);
        headerHeight = typeArray.getDimension(1, 20);
        labelGap = typeArray.getDimension(2, 20);
        selectedBgColor = getResources().getColor(R.color.color_accent);
        circleRadius = typeArray.getDimension(4, 20);
        typeArray.recycle();

        initPaint();
    }

    /**
     * 初始화 모든 paint
     */
    public void initPaint() {

        textPaint = new Paint();
        bgPaint = new Paint();
        textPaint.setAntiAlias(true);
        bgPaint.setAntiAlias(true);

        dayMarks = new HashMap<>();

        textPaint.setTextSize(textSize);
        fontHeight = FontUtil.getFontHeight(textPaint);
        labelHeight = FontUtil.getFontHeight(textPaint);
        // labelHeight equals fontHeight because both are measured from the same paint. A row is
        // header + text + gap + label.
        rowHeight = headerHeight + fontHeight + labelGap + labelHeight;

        // Without this call monthDate and the row counts would stay unset until a caller chose a
        // month.
        setMonth(formatMonth(new Date()));
    }

    /**
     * month must match "yyyy年MM月". If it doesn't, parseMonth returns null and the getTime
     * comparison below is made on null.
     */
    public void setMonth(String month) {
        monthDate = parseMonth(month);
        lastNotifiedDay = 0;

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        todayDay = today.get(Calendar.DAY_OF_MONTH);
        Date currentMonthDate = parseMonth(formatMonth(new Date()));

        // Both dates pass through a format/parse round trip, so both are the first day of their
        // month. Today is preselected only when the current month is shown.
        if (currentMonthDate.getTime() == monthDate.getTime()) {
            selectedDay = todayDay;
        } else {
            selectedDay = 0;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(monthDate);
        daysInMonth = c.getActualMaximum(Calendar.DATE);
        // monthDate is day 1 of its month, so this gives the first row's leading blank count.
        firstDayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;

        // Example: a 31-day month starting on Wednesday gives firstDayOfWeek 3 and firstRowDays 4.
        // restDays goes 27, 20, 13, 6 as rowCount reaches 4, then the remainder adds row 5 with
        // lastRowDays 6, and 4+7+7+7+6 = 31. A remainder of exactly 7 becomes a full last row.
        rowCount = 1;
        firstRowDays = 7 - firstDayOfWeek;
        int restDays = daysInMonth - firstRowDays;
        lastRowDays = 0;
        while (restDays > 7) {
            rowCount++;
            restDays -= 7;
        }
        if (restDays > 0) {
            rowCount++;
            lastRowDays = restDays;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer division: any width remainder (up to 6 px) stays unused at the right edge.
        cellWidth = MeasureSpec.getSize(widthMeasureSpec) / 7;
        // The height always comes from the row count and the heightMeasureSpec is ignored, so a
        // month with more rows makes the view taller.
        int measuredHeight = (int) (rowCount * rowHeight);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), measuredHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRows(canvas);
    }

    /**
     * Rows are numbered from 1. Row i after the first starts at day firstRowDays + (i-2)*7 + 1.
     * For example, with firstRowDays 4, row 3 starts at day 12. startY moves down one rowHeight
     * before each row after the first.
     */
    private void drawRows(Canvas canvas) {
        int firstRow = 1;
        int lastRow = rowCount;
        float startY = 0;

        for (int i = firstRow; i <= lastRow; i++) {
            if (i == firstRow) {
                drawRow(canvas, startY, firstRowDays, 0, firstDayOfWeek);
            } else if (i == lastRow) {
                startY += rowHeight;
                drawRow(canvas, startY, lastRowDays, firstRowDays + ((i - 1) - 1) * 7, 0);
            } else {
                startY += rowHeight;
                drawRow(canvas, startY, 7, firstRowDays + ((i - 1) - 1) * 7, 0);
            }
        }
    }

    /**
     * startDay is the count of days before this row and startColumn the count of leading blanks.
     * Cells are drawn left to right from that column.
     */
    private void drawRow(Canvas canvas, float y, int daysCount, int startDay, int startColumn) {


        // Baseline dividing the header strip from the body strip. Icons are drawn with their top
        // edge here.
        float baseLineY = y + headerHeight + fontHeight;

        bgPaint.setColor(headerColor);
        RectF rect = new RectF(0, y, getWidth(), baseLineY);
        canvas.drawRect(rect, bgPaint);

        bgPaint.setColor(bodyColor);
        RectF rect1 = new RectF(0, baseLineY, getWidth(), labelGap + baseLineY + fontHeight);
        canvas.drawRect(rect1, bgPaint);

        textPaint.setTextSize(textSize);
        float fontLeading = FontUtil.getFontLeading(textPaint);
        for (int i = 0; i < daysCount; i++) {
            int currentColumn = startColumn + i;
            float left = currentColumn * cellWidth;
            int currentDay = startDay + i + 1;
            // dayMarks is emptied by changeMonth. A day with no entry uses the plain colour branch
            // further down.
            DayMark mark = dayMarks.get(currentDay);

            // When the current day has an entry, every DayMark in dayMarkList sets the entry for
            // its own day number: marked if its month equals the shown month, unmarked otherwise.
            // The year is not compared, and getMonth() is zero-based, hence the +1.
            if (dayMarks.get(currentDay) != null && dayMarkList != null) {

                for (DayMark dayMark : dayMarkList) {
                    if (monthDate.getMonth() + 1 == dayMark.month) {
                        dayMarks.get(dayMark.day).setMarked(true);
                    } else {
                        dayMarks.get(dayMark.day).setMarked(false);
                    }
                }
            }
            // A day gets an icon when its weekday is in markedDays, it is today or later, and it
            // is not cancelled. The icon is blue, or gray when cancelled with holes. It is centred
            // in the cell just below the baseline.
            if (markedDays != null && markedDays.size() != 0) {

                for (Integer dayOfWeek : markedDays) {

                    // markedDays must use the same weekday numbering that TimeUtil.getDayOfWeek
                    // returns, or no day will ever match.
                    if (TimeUtil.getDayOfWeek(monthDate.getYear() + 1900, monthDate.getMonth() + 1, currentDay) == dayOfWeek && !isBeforeToday(monthDate.getYear() + 1900, monthDate.getMonth() + 1, currentDay) && !ScheduleManager.isDateCanceled(monthDate.getYear() + 1900, monthDate.getMonth() + 1, currentDay)) {
                        if (!ScheduleManager.isDateCanceledWithHoles(monthDate.getYear() + 1900, monthDate.getMonth() + 1, currentDay)) {
                            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), markIconRes);
                            canvas.drawBitmap(bitmap, left + cellWidth / 2 - (bitmap.getWidth() / 2), y + headerHeight + fontHeight, new Paint());
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), markIconGrayRes);
                            canvas.drawBitmap(bitmap, left + cellWidth / 2 - (bitmap.getWidth() / 2), y + headerHeight + fontHeight, new Paint());
                        }
                    }


                }

            }

            textPaint.setTextSize(textSize);
            // The background paint goes back to a plain fill before the selection circle is drawn,
            // so no stroke or path effect carries over.
            bgPaint.setPathEffect(null);
            bgPaint.setStrokeWidth(0);
            bgPaint.setStyle(Paint.Style.FILL);


            //如果有预定的日期，则选中日期
            //arraylist中所有合法的数据
            if (selectedDate != null) {

                boolean legalDay = false;
                for (DayMark dayMark : dayMarkList) {
                    if (selectedDate.day() == dayMark.day && selectedDate.month() == dayMark.month && selectedDate.year() == dayMark.year) {
                        legalDay = true;
                    }
                }
                if (legalDay && selectedDate.year() == monthDate.getYear() + 1900&&selectedDate.month()==monthDate.getMonth()+1) {
                    selectedDay = selectedDate.day();
                }
            }

            if (selectedDay == currentDay) {
                textPaint.setColor(selectedTextColor);
                bgPaint.setColor(selectedBgColor);
                // The circle is centred in the cell horizontally and half a text height below the
                // header strip, behind the number.
                canvas.drawCircle(left + cellWidth / 2, y + headerHeight + fontHeight / 2, circleRadius, bgPaint);

            } else if (mark != null) {

                if (mark.getMarked()) {
                    textPaint.setColor(dimTextColor);
                } else {
                    textPaint.setColor(0xff999999);
                }
            } else {
                textPaint.setColor(dimTextColor);
            }

            int fontLength = (int) FontUtil.getFontlength(textPaint, currentDay + "");
            // The number is centred in its cell by splitting the leftover cell width evenly.
            int startX = (int) (left + (cellWidth - fontLength) / 2);
            int year = monthDate.getYear() + 1900;
            int month = monthDate.getMonth() + 1;


            // This sets the final text colour: white on the selection circle, gray before today,
            // dark otherwise. It replaces the colour chosen above.
            if (selectedDay == currentDay) {
                textPaint.setColor(Color.WHITE);
            } else if (isBeforeToday(year, month, currentDay)) {
                //今天之前
                textPaint.setColor(Color.GRAY);
            } else {
                textPaint.setColor(0xff333333);
            }

            // The baseline is offset from the row top by the header plus the leading from
            // FontUtil.
            canvas.drawText(currentDay + "", startX, headerHeight + y + fontLeading, textPaint);

        }
    }

    private String formatMonth(Date date) {
        // Uses the default locale, matching parseMonth, so a string from one always parses in the
        // other.
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月");
        return monthFormat.format(date);
    }

    /**
     * Returns null and prints the stack trace when the text does not match the pattern.
     */
    private Date parseMonth(String month) {
        Date date = null;
        try {
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月");
            date = monthFormat.parse(month);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move preview a day (confirm false); up, cancel and outside confirm it.
        // Returning true keeps the rest of the gesture coming here.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchPoint.set(event.getX(), event.getY());
                handleTouch(touchPoint, false);
                break;
            }

            case MotionEvent.ACTION_UP: {
                touchPoint.set(event.getX(), event.getY());
                handleTouch(touchPoint, true);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                touchPoint.set(event.getX(), event.getY());
                handleTouch(touchPoint, false);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                touchPoint.set(event.getX(), event.getY());
                handleTouch(touchPoint, true);
                break;
            }

            case MotionEvent.ACTION_OUTSIDE: {
                touchPoint.set(event.getX(), event.getY());
                handleTouch(touchPoint, true);
                break;
            }
        }

        return true;
    }

    public void handleTouch(final PointF point, boolean confirm) {
        selectByPoint(point, confirm);
    }

    /**
     * The row is the first whose bottom edge is at or below y. With rowHeight 100 and y 250, the
     * bottom edges 100 and 200 are passed and row 3 (edge 300) is picked. A touch below the last
     * row reselects the current day with confirm.
     */
    private void selectByPoint(PointF point, boolean confirm) {
        int pickedRow = 1;
        float baseLine = rowHeight;
        boolean picked = false;
        for (int i = 1; i <= rowCount; i++) {
            if (baseLine >= point.y) {
                picked = true;
                break;
            } else {
                baseLine += rowHeight;
                pickedRow = i + 1;
            }
        }

        if (picked) {
            // The column is the 1-based ceiling of x/cellWidth, clamped to 1..7. With cellWidth
            // 100, x 250 gives column 3, x 200 gives column 2 (an edge belongs to the left cell),
            // and x 0 becomes 1.
            int column = (int) point.x / cellWidth;
            float decimal = point.x / cellWidth - column;
            if (decimal > 0) {
                column += 1;
            }
            if (column <= 0) {
                column = 1;
            } else if (column > 7) {
                column = 7;
            }

            // In the first row, columns up to firstDayOfWeek are blanks, and a touch there keeps
            // the current selection. Otherwise the day is column - firstDayOfWeek; with 3 blanks,
            // column 5 is day 2.
            if (pickedRow == 1) {
                if (column <= firstDayOfWeek) {
                    setSelectedDay(selectedDay, true);
                } else {
                    setSelectedDay(column - firstDayOfWeek, confirm);
                }
            } else if (pickedRow == rowCount) {
                // Columns past lastRowDays in the last row are blanks. Middle and last rows map to
                // firstRowDays + (row-2)*7 + column; with firstRowDays 4, row 2 column 1 is day 5.
                if (column > lastRowDays) {
                    setSelectedDay(selectedDay, true);
                } else {
                    setSelectedDay(firstRowDays + ((pickedRow - 1) - 1) * 7 + column, confirm);
                }
            } else {
                setSelectedDay(firstRowDays + ((pickedRow - 1) - 1) * 7 + column, confirm);
            }
        } else {
            setSelectedDay(selectedDay, true);
        }
    }

    /**
     * The listener fires only on a confirming call that directly follows a previewing one, and
     * only when the day differs from the last one reported; repeats within the shown month are
     * filtered by day number. Re-confirming from an empty cell clears pendingNotify, so a lift right after it
     * reports nothing.
     */
    private void setSelectedDay(int day, boolean confirm) {
        selectedDay = day;
        invalidate();

        if (listener != null && confirm && pendingNotify && lastNotifiedDay != selectedDay) {
            lastNotifiedDay = selectedDay;
            listener.onDateSelected(TimeUtil.getDayOfWeek(monthDate.getYear() + 1900, monthDate.getMonth() + 1, lastNotifiedDay));
            listener.onDaySelected(monthDate.getYear() + 1900, monthDate.getMonth() + 1, selectedDay);
        }

        pendingNotify = !confirm;
    }

    /**
     * Every redraw also asks for a new layout, so the height is measured again when a month change
     * alters rowCount.
     */
    @Override
    public void invalidate() {
        requestLayout();
        super.invalidate();
    }

    /**
     * times may be negative: -1 shows the previous month, and Calendar carries the year over. Day
     * marks from the old month are dropped.
     */
    public void changeMonth(int times) {
        Calendar c = Calendar.getInstance();
        c.setTime(monthDate);
        c.add(Calendar.MONTH, times);

        setMonth(formatMonth(c.getTime()));
        dayMarks.clear();
        invalidate();
    }

    public void setOnClickListener(OnDaySelectListener l) {
        this.listener = l;
    }

    /**
     * The list is stored as passed, not copied, so later changes to it appear on the next redraw.
     */
    public void setFirstInfo(ArrayList<Integer> arrayList) {
        markedDays = arrayList;
        invalidate();
    }

    /**
     * onDateSelected gets the TimeUtil weekday of the chosen day, and onDaySelected gets the full
     * year, 1-based month and day. Both fire together.
     */
    public interface OnDaySelectListener {
        void onDaySelected(int year, int month, int day);
        void onDateSelected(int day);
    }

    /**
     * 获取年月日
     */
    public String getSelcectDay() {
        // The month and day are not zero-padded, so month 3 day 5 ends in "-3-5".
        if (selectedDay == 0) {
            return "";
        } else {
            return (monthDate.getYear() + 1900) + "-" + (monthDate.getMonth() + 1) + "-" + selectedDay + "";
        }
    }

    /**
     * Same as getSelcectDay but pads month and day to two digits, so month 3 day 5 ends in
     * "-03-05".
     */
    public String getSelcectFormatDay() {
        String day;

        String monthStr = "";
        String daysStr = "";
        if (selectedDay == 0) {
            day = "";
        } else {
            monthStr = "" + (monthDate.getMonth() + 1);
            daysStr = "" + selectedDay;

            if (monthStr.length() == 1) {
                monthStr = "0" + monthStr;
            }

            if (daysStr.length() == 1) {
                daysStr = "0" + daysStr;
            }
            day = (monthDate.getYear() + 1900) + "-" + monthStr + "-" + daysStr + "";
        }

        return day;
    }

    /**
     * The month is 1-based. The check compares year, then month, then day against the device's
     * current date, so today itself is not before today.
     */
    public boolean isBeforeToday(int canYear, int canMonth, int canDay) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        int day = today.get(Calendar.DAY_OF_MONTH);
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;

        if (canYear < year) {
            return true;
        } else if (canYear == year) {
            //同年
            if (canMonth < month) {
                return true;
            } else if (canMonth == month) {
                if (canDay < day) {
                    return true;
                } else {
                    return false;
                }
            } else {
                //大于今天的月
                return false;
            }
        } else {
            //大于今天的年
            return false;
        }
    }

}
