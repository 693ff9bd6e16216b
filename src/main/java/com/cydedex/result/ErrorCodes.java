package com.cydedex.result;

public final class ErrorCodes
{
	/**
	 * 默认值
	 */
	public static final class Defaults
	{
		/** 默认错误的错误代码 */
		public static final String ERROR_CODE = String.valueOf(1002);
	}

}
