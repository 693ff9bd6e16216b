/*
 * Holds one coloured time range, with start and end read by TimeSliceView as seconds into a day.
 * Equality compares only start and end. The copy constructor and clone copy start, end and color,
 * so repeat_day falls back to 0.
 */
package com.cydedex.support.widget.timeview;

import android.graphics.Color;

import java.io.Serializable;

public class TimeSliceItem implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * 86,400 seconds; TimeSliceView.calcPos clamps slice positions against it.
	 */
	public final static int DAY_SECONDS = 60 * 60 * 24;
	public final static int DAY_MILLIS = 1000 * 60 * 60 * 24;

	public long start = 0;
	public long end = 0;
	public int repeat_day = 0;
	public int color;

	public TimeSliceItem(int color) {
		this.color = color;
	}

	public TimeSliceItem(long start, long end, int color) {
		this.start = start;
		this.end = end;
		this.color = color;

	}

	public TimeSliceItem(TimeSliceItem item) {
		start = item.start;
		end = item.end;
		color = item.color;
	}

	public TimeSliceItem(long start, long end) {
		this(start, end, Color.GREEN);
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof TimeSliceItem) {
			TimeSliceItem tmp = (TimeSliceItem) o;
			ret = (start == tmp.start) && (end == tmp.end);
		}
		return ret;
	}

	@Override
	public TimeSliceItem clone() {
		return new TimeSliceItem(this);
	}
	
}
