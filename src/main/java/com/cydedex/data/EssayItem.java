/*
 * Abstract base for timestamped items that formats how long ago an item happened, measured against
 * a server clock shared by every instance. Subclasses supply getTimestamp and getUserid.
 * setServerTime replaces the shared clock value. Until then it holds the device time taken when
 * the class was loaded, and it does not advance by itself.
 */
package com.cydedex.data;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

/**
 * 状态基类
 */
public abstract class EssayItem extends BaseItem
{
	private static final long serialVersionUID = 1L;
	
	//1秒
	public static final long ONE_SECOND = 1000;
	//1分钟
	public static final long ONE_MINUTE = 60 * ONE_SECOND;
	//1小时
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	//1天
	public static final long ONE_DAY = 24 * ONE_HOUR;
	//10天
	public static final long TEN_DAYS = 10 * ONE_DAY;
	
	// 基类表示时间统一使用友好模式
	public String showTime(Context context)
	{
		// Both times are in milliseconds. A negative gap, from a timestamp ahead of the stored
		// server time, lands in the first branch. A gap of ten days or more falls back to an
		// absolute date.
		long elapsed = gServerCurrTime - getTimestamp();
			
		if (elapsed < ONE_MINUTE)
		{
			return ResourceHelper.getString(R.string.people_timestamp_a_min_ago);
		}		
		else if (elapsed < ONE_HOUR)
		{
			// Integer division truncates: 150000 ms gives 2, and 3599999 ms gives 59 minutes.
			elapsed /= ONE_MINUTE;
			String countText = String.valueOf(elapsed);
			return elapsed == 1 ? ResourceHelper.getString(R.string.people_timestamp_a_min_ago) : ResourceHelper.getStringFormat(R.string.people_timestamp_mins_ago, countText);
		}
		else if (elapsed < ONE_DAY)
		{
			elapsed /= ONE_HOUR;
			String countText = String.valueOf(elapsed);
			return elapsed == 1 ? ResourceHelper.getString(R.string.people_timestamp_a_hour_ago) : ResourceHelper.getStringFormat(R.string.people_timestamp_hours_ago, countText);
		}
		else if (elapsed < TEN_DAYS)
		{
			elapsed /= ONE_DAY;
			String countText = String.valueOf(elapsed);
			return elapsed == 1 ? ResourceHelper.getString(R.string.people_timestamp_a_day_ago) : ResourceHelper.getStringFormat(R.string.people_timestamp_days_ago, countText);
		}
		else
		{
			return TextUtil.formatDate(getTimestamp());
		}
	}
	
	public EssayItem()
	{
		super();
	}
	
	public static void setServerTime(long currTime)
	{
		gServerCurrTime = currTime;
	}

	public static long getServerTime()
	{
		return gServerCurrTime;
	}
	
	public abstract long getTimestamp();
	
	public abstract String getUserid();
	
	// 当前的服务器的时间
	private static long gServerCurrTime = System.currentTimeMillis();
}
