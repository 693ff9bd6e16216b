/*
 * Formats millisecond durations as minutes, seconds and hundredths, and returns the cache
 * directory used for video files.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;

import com.cydedex.support.util.FileCacheHelper;

public class MediaFormatUtils
{
	@SuppressLint("DefaultLocale")
	public static String formatDuration(int mseconds)
	{
		int sec = mseconds / 1000;
		int min = sec / 60;
		// For example, 65430 ms gives sec 65 and min 1, so the result is 01:05.43.
		return String.format("%02d:%02d.%02d", min, sec % 60, mseconds % 1000 / 10);		
	}
	
	public static String getVideoPath()
	{
		return FileCacheHelper.getDirPath("/vendorapp/video/");
	}
}
