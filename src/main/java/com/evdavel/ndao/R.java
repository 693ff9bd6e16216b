package com.evdavel.ndao;

/**
 * Wrapper class holding resources.
 */
public final class R {
	public static final class string {
		public static final int app_name = 2131361934;
	}
}
