/*
 * Custom View that draws one month as a grid of 6 rows by 7 columns of square cells and reports
 * month changes and taps through a CalendarListener. The four-argument constructor sets the
 * selected date and the shared displayed month, but nothing is laid out until setDates or refresh
 * runs buildCells; until then onDraw finds only null rows. buildCells fills WeekRow and DayCell
 * objects, classifying each slot as a previous-month, current-month, selected or later day and
 * flagging days found in the event list. Each DayCell paints itself using the cellSize computed in
 * onSizeChanged. A tap within the touch slop maps to a cell, and selectCell checks it against the
 * month's first and last slots before notifying the listener and rebuilding.
 */
package com.cydedex.ui.media.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;

import java.util.ArrayList;
import java.util.List;

public class CalendarCard extends View {

    /**
     * 自定义View 回调
     */
    private CalendarListener listener;

    /**
     * 月历的网格，一共七列，六行
     */
    private WeekRow[] weekRows = new WeekRow[6];

    /**
     * 有事件的日期
     */
    protected List<SimpleDate> dates = new ArrayList<>();

    /**
     * 选中的cell
     */
    private DayCell selectedCell;

    /**
     * 当月日期的起止行
     */
    private int firstRow, lastRow;

    /**
     * 当月日期的起止列
     */
    private int firstColumn, lastColumn;

    /**
     * View宽度
     */
    private int viewWidth;

    /**
     * View高度
     */
    private int viewHeight;

    /**
     * 文字画笔
     */
    private Paint textPaint;

    /**
     * Accent-coloured fill used for the large circle behind the selected day.
     */
    private Paint circlePaint;

    /**
     * 每个格子的宽高的大小
     */
    private int cellSize;

    /**
     * 日历的当前日
     */
    protected SimpleDate selectedDate = null;

    /**
     * 点击的位置，判断是否触发touch事件
     */
    private float downX, downY;

    /**
     * 是否已设置过View尺寸
     */
    private boolean sized;

    /**
     * 判断是否为点击的移动阈值
     */
    private int touchSlop;

    /**
     * 当前显示的月份
     */
    private static CalendarDay currentDay;

    /**
     * TODAY and UN_REACH_DAY occur only in the month of selectedDate. PAST_MONTH_DAY and
     * NEXT_MONTH_DAY fill the slots before day 1 and after the last day.
     */
    enum DayType {
        TODAY, CURRENT_MONTH_DAY, PAST_MONTH_DAY, NEXT_MONTH_DAY, UN_REACH_DAY
    }

    public interface CalendarListener {
        //切换月份
        void onMonthChanged(CalendarDay date);

        //选择某一天
        void onDaySelected(CalendarDay date);
    }


    /**
     * These constructors set up only paints and touch slop. selectedDate, currentDay and listener
     * are left as they are.
     */
    public CalendarCard(Context context) {
        super(context);
        initPaints(context);
    }

    public CalendarCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CalendarCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Sets the displayed month from date but builds no cells, so setDates or refresh must run
     * before the grid appears.
     */
    public CalendarCard(Context context, SimpleDate date, CalendarListener listener) {
        super(context);
        initPaints(context);
        setCurrentDate(date);
        this.listener = listener;
    }

    /**
     * A null list empties the current list instead of replacing it. Either way the grid is rebuilt
     * and onMonthChanged fires, but invalidate is not called here.
     */
    public void setDates(List<SimpleDate> dates) {
        if (dates == null) {
            this.dates.clear();
        } else {
            this.dates = dates;
        }
        buildCells();
    }

    private void initPaints(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);     //颜色为填充色
        circlePaint.setColor(context.getResources().getColor(R.color.color_accent));

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Copies the date's fields into a new CalendarDay, so month navigation later changes
     * currentDay without touching selectedDate.
     */
    private void setCurrentDate(SimpleDate date) {
        selectedDate = date;
        currentDay = new CalendarDay(selectedDate.year(), selectedDate.month(), selectedDate.day());
    }

    /**
     * 是否与当前日处于同一个月
     */
    private boolean isSameMonth(CalendarDay day) {
        if (day.getYear() == selectedDate.year()) {
            if (day.getMonth() == selectedDate.month()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 构造月历的Cell，用来展示日历的格子
     */
    private void buildCells() {
        // The selected date's day of month. In the selected month, the cell with this number
        // becomes TODAY.
        int todayNumber = selectedDate.day();//这里把 日号传过去，如果有一样的话 就画 圆圈

        //上个月的天数 {31 30 29 28 30}
        int lastMonthDays = CalendarUtils.getDaysInMonth(currentDay.year, currentDay.month - 1);

        //这个月的天数 {31 30 29 28 30}
        int currentMonthDays = CalendarUtils.getDaysInMonth(currentDay.year, currentDay.month);

        //这个月的第一天是周几
        int firstDayOfWeek = CalendarUtils.getFirstDayOfWeek(currentDay.year, currentDay.month);

        // Only in the selected month are days split into TODAY, earlier days and later days. In
        // any other month every in-month day is CURRENT_MONTH_DAY.
        boolean isCurrentMonth = isSameMonth(currentDay);

        // position runs 0..41 row by row. With firstDayOfWeek 3 and 30 days, slots 3..32 hold days
        // 1..30, slot 2 gets lastMonthDays and slot 33 gets day 1 of the next month. firstRow and
        // firstColumn end at 0 and 3, and lastRow and lastColumn at 4 and 4.
        int day = 0;
        for (int i = 0; i < 6; i++) {
            weekRows[i] = new WeekRow(i);
            for (int j = 0; j < 7; j++) {
                int position = i * 7 + j;
                if (position >= firstDayOfWeek && position < firstDayOfWeek + currentMonthDays) {//当月日历格子
                    // day is still 0 only at the first in-month slot, which fixes where day 1
                    // sits.
                    if (day == 0) {
                        firstRow = i;
                        firstColumn = j;
                    }
                    day++;
                    boolean hasEvent = hasEventOn(day);
                    // Default cell. The checks below replace it with TODAY when day equals
                    // todayNumber, or with UN_REACH_DAY when day is later.
                    weekRows[i].cells[j] = new DayCell(CalendarDay.modifyDayForObject(currentDay, day), DayType.CURRENT_MONTH_DAY, j, i, hasEvent);
                    if (isCurrentMonth && day == todayNumber) {//是否绘制 今日  (圆圈 还是白色文字)
                        CalendarDay date = CalendarDay.modifyDayForObject(currentDay, day);
                        weekRows[i].cells[j] = new DayCell(date, DayType.TODAY, j, i, hasEvent);
                    }
                    if (isCurrentMonth && day > todayNumber) {
                        weekRows[i].cells[j] = new DayCell(CalendarDay.modifyDayForObject(currentDay, day), DayType.UN_REACH_DAY, j, i, hasEvent);
                    }
                    // Overwritten on every in-month slot, so after the loop these hold the last
                    // day's position.
                    lastRow = i;
                    lastColumn = j;
                } else if (position < firstDayOfWeek) {  //绘制上个月日历格子
                    // Counts back from the previous month's length: slot firstDayOfWeek-1 gets
                    // lastMonthDays, and each earlier slot gets one less. These cells never carry
                    // an event.
                    weekRows[i].cells[j] = new DayCell(new CalendarDay(currentDay.year, currentDay.month - 1, lastMonthDays - (firstDayOfWeek - 1 - position)), DayType.PAST_MONTH_DAY, j, i, false);
                } else if (position >= firstDayOfWeek + currentMonthDays) { //绘制下个月日历格子
                    // Numbers continue from 1 at the slot right after the month's last day.
                    weekRows[i].cells[j] = new DayCell(new CalendarDay(currentDay.year, currentDay.month + 1, position - firstDayOfWeek - currentMonthDays + 1), DayType.NEXT_MONTH_DAY, j, i, false);
                }
            }
        }
        // Fires on every rebuild, including after setDates and after a tap, not only on month
        // navigation.
        listener.onMonthChanged(currentDay);
    }

    /**
     * Matches through List.contains, so the result depends on SimpleDate's equals. A null or empty
     * list means no events.
     */
    private boolean hasEventOn(int day) {
        if (dates != null && dates.size() > 0) {
            SimpleDate date = SimpleDate.fromYMD(currentDay.year, currentDay.month, day);
            if (dates.contains(date)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < 6; i++) {
            if (weekRows[i] != null) {
                weekRows[i].draw(canvas);
            }
        }
    }

    /**
     * Example: a 700x480 view gives min(80, 100) = 80 px cells and a text size of 80/3 = 26 by
     * integer division.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        this.cellSize = Math.min(viewHeight / 6, viewWidth / 7);
        if (!sized) {
            sized = true;
        }
        textPaint.setTextSize(cellSize / 3);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so the view keeps the gesture and receives ACTION_UP.
        // Actions other than down and up are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                //MotionEvent有效
                if (Math.abs(upX - downX) < touchSlop && Math.abs(upY - downY) < touchSlop) {
                    // A tap counts only if it moved less than the slop on both axes. The down
                    // point picks the cell, so cellSize 80 and a down point of (250, 130) give
                    // column 3, row 1.
                    selectCell((int) (downX / cellSize), (int) (downY / cellSize));
                }
                break;
        }
        return true;

    }

    /**
     * 确认选中cell的日期，以及后续操作
     *
     * @param column 列号
     * @param row    行号
     */
    private void selectCell(int column, int row) {

        //点击在七列网格之外
        if (column >= 7) {
            return;
        }
        // Compares (row, column) in reading order, so taps after the last day or before day 1 are
        // dropped. With day 1 at row 0, column 3, a tap at row 0, column 1 is rejected.
        if (row > lastRow || (row == lastRow && column > lastColumn)) {
            return;
        }
        if (row < firstRow || (row == firstRow && column < firstColumn)) {
            return;
        }

        if (selectedCell != null) {
            weekRows[selectedCell.row].cells[selectedCell.column] = selectedCell;  //恢复上次选中的格子
        }

        // Guards against a tap before any build has filled the rows.
        if (weekRows[row] == null)
            return;

        selectedCell = new DayCell(weekRows[row].cells[column].date, weekRows[row].cells[column].cellType, weekRows[row].cells[column].column, weekRows[row].cells[column].row, false);

        CalendarDay day = weekRows[row].cells[column].date;
        // Writes the column into the CalendarDay held by the grid cell itself before handing it to
        // the listener.
        day.week = column;  //记录所在的列
        listener.onDaySelected(day);

        // refresh rebuilds every cell, so onMonthChanged fires again right after onDaySelected.
        refresh();//重新绘制

    }

    /**
     * 上个月
     */
    public void previousMonth() {
        // Wraps January back to December of the previous year. Only the shared currentDay changes;
        // selectedDate stays.
        if (currentDay.month == 1) {
            currentDay.month = 12;
            currentDay.year--;
        } else {
            currentDay.month--;
        }
        refresh();
    }

    /**
     * 下个月
     */
    public void nextMonth() {
        // Wraps December forward to January of the next year.
        if (currentDay.month == 12) {
            currentDay.month = 1;
            currentDay.year++;
        } else {
            currentDay.month++;
        }
        refresh();
    }

    /**
     * 刷新月历
     */
    public void refresh() {
        // Rebuilds before invalidating so the next onDraw sees the new grid.
        buildCells();
        invalidate();
    }

    /**
     * One grid slot holding its date, type, position and event flag. It draws itself with the
     * outer view's paints and cellSize.
     */
    class DayCell {
        public CalendarDay date;
        public DayType cellType;
        public int column, row;
        public boolean hasEvent;

        public DayCell(CalendarDay date, DayType cellType, int column, int row, boolean hasEvent) {
            this.date = date;
            this.cellType = cellType;
            this.column = column;
            this.row = row;
            this.hasEvent = hasEvent;
        }

        public void draw(Canvas canvas) {

            // x is the cell's horizontal centre. y sits 0.8 of a cell down, where the small event
            // dot is drawn below the number.
            float x = (float) (cellSize * column + 0.5 * cellSize);
            float y = (float) (cellSize * row + 0.8 * cellSize);

            switch (cellType) {
                case TODAY:
                    //在中心位置画圆
                    textPaint.setColor(Color.WHITE);
                    // With an event, the big circle moves down to 0.6 of the cell. A dot of radius
                    // x2 is then drawn at (x, y) with textPaint, which is white at this point.
                    if (hasEvent) {
                        canvas.drawCircle((float) (cellSize * (column + 0.5)), (float) (cellSize * (row + 0.6)), 2 * cellSize / 5, circlePaint);
                        canvas.drawCircle(x, y, getContext().getResources().getDimensionPixelOffset(R.dimen.x2), textPaint);
                    } else {
                        canvas.drawCircle((float) (cellSize * (column + 0.5)), (float) (cellSize * (row + 0.5)), 2 * cellSize / 5, circlePaint);
                    }

                    // The number over the accent circle is black with an event and gray without
                    // one.
                    if (hasEvent) {
                        textPaint.setColor(Color.BLACK);
                    } else {
                        textPaint.setColor(Color.GRAY);
                    }

                    // Centres the number horizontally by its measured width. The baseline sits at
                    // 0.7 of the cell, raised by half the measured width of the first digit.
                    canvas.drawText(
                            String.valueOf(date.day),                   //文案
                            (float) ((column + 0.50) * cellSize - textPaint.measureText(String.valueOf(date.day)) / 2),  //起始x位置
                            (float) ((row + 0.7) * cellSize - textPaint.measureText(String.valueOf(date.day), 0, 1) / 2), //起始y位置
                            textPaint    //画笔
                    );
                    break;
                case CURRENT_MONTH_DAY:
                    if (hasEvent) {
                        // The event dot borrows textPaint, so the colour is set again before the
                        // text is drawn.
                        textPaint.setColor(getContext().getResources().getColor(R.color.color_accent));
                        canvas.drawCircle(x, y, getContext().getResources().getDimensionPixelOffset(R.dimen.x2), textPaint);
                    }
                    textPaint.setColor(Color.BLACK);
                    if (hasEvent) {
                        textPaint.setColor(Color.BLACK);
                    } else {
                        textPaint.setColor(Color.GRAY);
                    }

                    canvas.drawText(
                            String.valueOf(date.day),
                            (float) ((column + 0.50) * cellSize - textPaint.measureText(String.valueOf(date.day)) / 2),
                            (float) ((row + 0.7) * cellSize - textPaint.measureText(String.valueOf(date.day), 0, 1) / 2),
                            textPaint);


                    break;
                // These slots keep their grid position but draw nothing, so the month's days stay
                // aligned under their weekday columns.
                case PAST_MONTH_DAY:
                    //上个月的日期不绘制
                    break;
                case NEXT_MONTH_DAY:
                    //下个月的日期不绘制
                    break;
                // Numbers after the selected day are always gray. An accent dot still marks an
                // event.
                case UN_REACH_DAY:
                    if (hasEvent) {
                        textPaint.setColor(getContext().getResources().getColor(R.color.color_accent));
                        canvas.drawCircle(x, y, getContext().getResources().getDimensionPixelOffset(R.dimen.x2), textPaint);
                    }
                    textPaint.setColor(Color.GRAY);
                    canvas.drawText(String.valueOf(date.day), (float) ((column + 0.5) * cellSize - textPaint.measureText(String.valueOf(date.day)) / 2), (float) ((row + 0.7) * cellSize - textPaint.measureText(String.valueOf(date.day), 0, 1) / 2), textPaint);
            }
        }
    }

    /**
     * Holds the seven cells of one grid row; draw skips slots that are null.
     */
    class WeekRow {
        public DayCell[] cells = new DayCell[7];
        public int weekIndex;

        WeekRow(int weekIndex) {
            this.weekIndex = weekIndex;
        }

        public void draw(Canvas canvas) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].draw(canvas);
                }
            }
        }
    }

}
