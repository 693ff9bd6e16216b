/*
 * Converts schedule entries into a per-day table of time slices and turns that table into JSON.
 * The table is a list of seven lists indexed by day 0 to 6, a day without slices holding null;
 * toTimeSlices, addScheduleTimes and addScheduleTimesSingle build or extend it, and toJsonArray
 * and toJsonFirstDay serialize it through formatTime. Slice times are seconds from midnight, with
 * 86400 as the end of the day.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.ScheduleData;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class ScheduleUtil 
{
	/**
	 * Returns null for an empty list. Each entry's time is recoloured in place, gray_4 when
	 * is_limit is 0 and red otherwise, and the same TimeSliceItem object goes into every selected
	 * day, so changing it changes all of them.
	 */
	public static List<List<TimeSliceItem>> toTimeSlices(Context context, List<ScheduleData> itemList )
	{
		List<List<TimeSliceItem>> slices = null;
		if ( !TextUtil.isListEmpty(itemList) )
		{
			slices = new ArrayList<List<TimeSliceItem>>();
			for ( int j = 0; j < 7; ++ j )
			{
				slices.add(null);
			}
			
			Iterator<ScheduleData> iterator = itemList.iterator();
			while ( iterator.hasNext() )
			{
				ScheduleData info = iterator.next();
				if ( info.is_limit == 0)
				{
					info.time.color = context.getResources().getColor(R.color.gray_4);
				} 
				else 
				{
					info.time.color = context.getResources().getColor(R.color.red);
				}
				for ( int i = 0; i < 7; ++ i )
				{
					if ( info.isSelectedDay(i) )
					{
						List<TimeSliceItem>  daySlices = slices.get(i);
						if ( daySlices == null )
						{
							daySlices = new ArrayList<TimeSliceItem>();
							slices.set(i, daySlices);
						}
						daySlices.add(info.time);
					}
				}
			}
		}
			
		return slices;
	}

	public static List<List<TimeSliceItem>> addScheduleTimes(List<List<TimeSliceItem>> slices, ScheduleData info)
	{
		// && binds tighter than ||, so the table comes back unchanged only when info is null or
		// when time is null and day is 0.
		if ( info == null || info.time == null && info.day == 0 )
		{
			return slices;
		}

		if ( slices == null )
		{
			slices = new ArrayList<List<TimeSliceItem>>();
			for ( int j = 0; j < 7; ++ j )
			{
				slices.add(null);
			}
		}

		for ( int i = 0; i < 7; ++ i )
		{
			if ( info.isSelectedDay(i) )
			{
				TimeSliceItem daySlice = info.time;
				if ( daySlice == null )
				{
					continue;
				}

				List<TimeSliceItem> daySlices = slices.get(i);
				if ( daySlices == null )
				{
					daySlices = new ArrayList<TimeSliceItem>();
					slices.set(i, daySlices);
				}

				if ( daySlice.end > daySlice.start )
				{
					daySlices.add(daySlice);
					continue;
				}

				// An end of 0 stands for midnight, so the slice runs to 86400 on the same day.
				if ( daySlice.end == 0 )
				{
					daySlices.add(new TimeSliceItem(daySlice.start, 86400));
					continue;
				}

				// slice crosses midnight: split it into today and the next day
				daySlices.add(new TimeSliceItem(daySlice.start, 86400));
				// Example: start 79200 and end 7200 on day 2 give 79200–86400 on day 2 and 0–7200
				// on day 3; from day 6 the remainder goes to day 0.
				if ( i == 6 )
				{
					if ( slices.get(0) == null )
					{
						slices.set(0, new ArrayList<TimeSliceItem>());
					}
					slices.get(0).add(new TimeSliceItem(0, daySlice.end));
				}
				else
				{
					if ( slices.get(i + 1) == null )
					{
						slices.set(i + 1, new ArrayList<TimeSliceItem>());
					}
					slices.get(i + 1).add(new TimeSliceItem(0, daySlice.end));
				}
			}
		}

		return slices;
	}

	/**
	 * Slices with equal start and end on several days become one object whose repeat_day has bit d
	 * set per day d, e.g. 28800–64800 on days 0 and 2 gives 1|4 = 5. The first such slice object
	 * is reused and its repeat_day overwritten. start is written as off_at, end as on_at.
	 */
	public static String toJsonArray(Context context, List<List<TimeSliceItem>> slices)
	{
		JSONArray array = new JSONArray();
		if ( !TextUtil.isListEmpty(slices) )
		{
			ArrayList<TimeSliceItem> mergedItems = new ArrayList<TimeSliceItem>();
			for ( int day = 0; day < slices.size(); ++day )
			{
				List<TimeSliceItem> daySlices = slices.get(day);
				if ( daySlices == null )
				{
					continue;
				}

				for ( TimeSliceItem slice : daySlices )
				{
					boolean bFound = false;
					Iterator<TimeSliceItem> iterator = mergedItems.iterator();
					while ( iterator.hasNext() )
					{
						TimeSliceItem item = iterator.next();
						if ( slice.start == item.start && slice.end == item.end )
						{
							item.repeat_day |= 1 << day;
							bFound = true;
							break;
						}
					}

					if ( !bFound )
					{
						slice.repeat_day = 1 << day;
						mergedItems.add(slice);
					}
				}
			}

			Iterator<TimeSliceItem> iterator = mergedItems.iterator();
			while ( iterator.hasNext() )
			{
				TimeSliceItem item = iterator.next();
				try
				{
					JSONObject json = new JSONObject();
					json.put("off_at", formatTime(item.start));
					json.put("on_at", formatTime(item.end));
					json.put("repeat_day", item.repeat_day);
					array.put(json);
				}
				catch ( Exception e )
				{

				}
			}
		}

		return array.toString();
	}
	
	/**
	 * Same guard and table setup as addScheduleTimes, but the slice goes in unchanged, with no
	 * midnight split.
	 */
	public static List<List<TimeSliceItem>> addScheduleTimesSingle(List<List<TimeSliceItem>> slices, ScheduleData info)
	{
		if ( info == null || info.time == null && info.day == 0 )
		{
			return slices;
		}

		if ( slices == null )
		{
			slices = new ArrayList<List<TimeSliceItem>>();
			for ( int j = 0; j < 7; ++ j )
			{
				slices.add(null);
			}
		}

		for ( int i = 0; i < 7; ++ i )
		{
			if ( info.isSelectedDay(i) )
			{
				if ( info.time == null )
				{
					continue;
				}

				List<TimeSliceItem> daySlices = slices.get(i);
				if ( daySlices == null )
				{
					daySlices = new ArrayList<TimeSliceItem>();
					slices.set(i, daySlices);
				}

				daySlices.add(info.time);
			}
		}

		return slices;
	}
	
	/**
	 * Serializes only day 0, writing start as on_at and end as off_at, with repeat_day always 1.
	 */
	public static String toJsonFirstDay(List<List<TimeSliceItem>> slices)
	{
		JSONArray array = new JSONArray();
		if ( !TextUtil.isListEmpty(slices) )
		{
			for ( int day = 0; day < 1; ++day )
			{
				List<TimeSliceItem> daySlices = slices.get(day);
				if ( daySlices == null )
				{
					continue;
				}

				for ( TimeSliceItem slice : daySlices )
				{
					try
					{
						JSONObject timeItem = new JSONObject();
						timeItem.put("on_at", formatTime(slice.start));
						timeItem.put("off_at", formatTime(slice.end));
						timeItem.put("repeat_day", (1 << day));
						array.put(timeItem);
					}
					catch ( Exception e )
					{

					}
				}
			}
		}

		return array.toString();
	}

	/**
	 * Drops seconds and zero-pads hour and minute, e.g. 3725 gives 01:02 and 45000 gives 12:30; a
	 * day or more wraps, so 86400 gives 00:00.
	 */
	public static String formatTime(long second)
	{
		if ( 86400L <= second )
		{
			second = second % 86400L;
		}

		long hour = second / 3600L;
		long min = second % 3600L / 60L;

		if ( 9 < hour && 9 < min )
		{
			return hour + ":" + min;
		}

		if ( 9 < hour )
		{
			return hour + ":0" + min;
		}

		if ( 9 < min )
		{
			return "0" + hour + ":" + min;
		}

		return "0" + hour + ":0" + min;
	}
}
