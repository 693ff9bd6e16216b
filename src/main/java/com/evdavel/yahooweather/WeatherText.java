/*
 * Supplies fixed text for weather lookups: a list of query keys and two parallel tables of
 * condition names. getCondition picks a name by using the weather code as an array index and the
 * language flag to choose English or Chinese.
 */
package com.evdavel.yahooweather;

public class WeatherText
{
	/**
	 * Seventeen key names, from "quality" to "woeid".
	 */
	public static final String[] queryKeys = { "quality", "latitude", "longitude", "offsetlat",
			"offsetlon", "radius", "name", "addition", "postal", "neighborhood",
			"city", "county", "country", "countrycode", "state", "statecode",
			"woeid" };

	/**
	 * Forty-nine entries, indices 0 to 48; the index is the weather code, and index 48 is "Not
	 * available".
	 */
	public static final String[] conditionNames = {
	"Tornado",
			"Tropical Storm",
			"Hurricane",
			"Severe Thunderstorms",
			"Thunderstorms",

			"Mixed rain and snow",
			"Mixed rain and sleet",
			"Mixed snow and sleet",
			"Freezing Drizzle",
			"Drizzle",
			"Freezing Rain",
			"Showers",
			"Showers",
			"Snow Flurries",

			"Light snow showers",
			"Blowing Snow",
			"Snow",
			"Hail",
			"Sleet",

			"Dust",
			"Foggy",
			"Haze",
			"Smoky",
			"Blustery",
			"Windy",
			"Cold",
			"Cloudy",
			"Mostly Cloudy",
			"Mostly Cloudy",
			"Partly Cloudy",
			"Partly Cloudy",
			"Clear",
			"Sunny",
			"Fair",
			"Fair",

			"Mixed rain and hail",
			"Hot",
			"Isolated Thunderstorms",
			"Scattered Thunderstorms",
			"Scattered Thunderstorms",
			"Scattered Showers",
			"Heavy Snow",
			"Scattered snow showers",
			"Heavy Snow",
			"Partly Cloudy",
			"Thundershowers",
			"Snow Showers",
			"Isolated Thundershowers", "Not available" };

	/**
	 * Must stay parallel to conditionNames with the same 49 entries, since getCondition uses one
	 * index for both arrays.
	 */
	public static final String[] conditionNamesZh = {
			"龙卷风",
			"热带风暴",
			"飓风",
			"强雷暴天气",
			"雷雨",

			"混合雨雪",
			"雨夹雪",
			"雨夹雪",
			"毛毛雨",
			"细雨",
			"冻雨",
			"阵雨",
			"阵雨",
			"雪花",

			"小雪阵雨",
			"飞雪",
			"雪",
			"冰雹",
			"霰",

			"灰尘",
			"有雾",
			"阴霾",
			"烟",
			"大风",
			"刮风",
			"冷",
			"多云",
			"多云",
			"多云",
			"多云",
			"多云",
			"晴",
			"晴天",
			"晴",
			"晴",

			"雨夹冰雹",
			"热",
			"局部雷阵雨",
			"零星雷阵雨",
			"零星雷阵雨",
			"零星阵雨",
			"暴雪",
			"零星阵雪",
			"暴雪",
			"局部阴天",
			"雷阵雨",
			"阵雪",
			"局部雷阵雨", "无法获取天气" };

	public static String getCondition(int weatherCode, int language)
	{
		String name = "";
		// Language 0 selects English and any other value selects Chinese; getCondition(4, 0) gives
		// "Thunderstorms" and getCondition(4, 1) gives "雷雨". A code below 0 or above 48 throws
		// ArrayIndexOutOfBoundsException.
		if (language == 0)
			name = conditionNames[weatherCode];
		else
			name = conditionNamesZh[weatherCode];

		return name;
	}

}
