/*
 * Holds one weather report as package-visible fields that default to empty strings, zero, or null,
 * so code in this package fills them directly and callers outside it read humidity, visibility and
 * description through the three getters. The constructor gathers the five WeatherSection objects
 * into a private list.
 */
package com.evdavel.yahooweather;

import android.graphics.Bitmap;
import android.location.Address;

import java.util.ArrayList;
import java.util.List;

public class WeatherInfo
{
	/**
	 * Non-static and empty, so each instance belongs to the WeatherInfo that created it and only
	 * groups that report's sections.
	 */
	public class WeatherSection
	{
	}

	String city = "";
	String country = "";
	String region = "";
	String postalCode = "";
	String description = ""; // weather status
	String units = "";
	String summary = "";

	String windDirection = "";
	String sunrise = "";
	String sunset = "";
	String lastUpdate = "";
	String timeZone = "";
	String title = "";
	String link = "";
	String pubDate = "";
	String guid = "";
	String lang = "";
	String imageUrl = "";
	String author = "";

	int humidity = 0;
	String tempUnit = "";

	int visibility = 0;
	String windChill = "";
	Bitmap icon = null;
	String code = "";
	WeatherSection forecast = new WeatherSection();
	WeatherSection astronomy = new WeatherSection();
	WeatherSection atmosphere = new WeatherSection();
	WeatherSection wind = new WeatherSection();
	WeatherSection condition = new WeatherSection();

	private List<WeatherSection> sections=null;
	
	

	Address location = null;

	public WeatherInfo()
	{
		// The list references the same objects as the five fields, in the order forecast,
		// astronomy, atmosphere, wind, condition.
		sections=new ArrayList<>();
		sections.add(forecast);
		sections.add(astronomy);
		sections.add(atmosphere);
		sections.add(wind);
		sections.add(condition);
	}

	public int getHumidity()
	{
		return humidity;
	}

	public int getVisibility()
	{
		return visibility;
	}

	public String getDescription()
	{
		return description;
	}
}
