package com.cydedex;

import com.cydedex.support.prefs.GlobalPrefs;

/**
 * App-wide switches kept in GlobalPrefs.
 */
public class ServerConfig
{
	/**
	 * Gates the extra live-view buttons (alarm and pet). "key_extra_button_flag" defaults to 1, so
	 * unless it is set to 0 each device's own feature list decides.
	 */
	public static boolean isExtraButtonEnabled()
	{
		return GlobalPrefs.getInt("key_extra_button_flag", 1) != 0;
	}
}
