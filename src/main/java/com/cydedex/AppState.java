package com.cydedex;

/**
 * Process-wide brand values, 0 and empty strings until assigned.
 */
public class AppState
{
    public static int brandId = 0;
    public static String brandName = "";
    public static String brandSuffix = "";
    public static String brandHost = "";
    public static String brandPath = "";
}
