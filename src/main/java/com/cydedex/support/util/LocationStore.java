/*
 * Saves the last map position to user preferences as one string and builds two display strings
 * from weather data. getInstance hands out a single lazily created instance; saveLocation is
 * synchronized on it, the other methods are not.
 */
package com.cydedex.support.util;

import com.google.android.gms.maps.model.LatLng;
import com.cydedex.CydedexApp;
import com.cydedex.support.prefs.UserPrefs;
import com.evdavel.yahooweather.WeatherInfo;
import com.evdavel.yahooweather.WeatherText;

/**
 * save location info to preferences
 * 
 * 
 */
public class LocationStore {
    /**
     * Public and mutable, so code outside getInstance can replace or clear it.
     */
    public static LocationStore instance;

    /**
     * Joins latitude and longitude in the stored string, e.g. 37.5 and 127.0 become "37.5#127.0".
     */
    private String separator = "#";

    public static synchronized LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    public synchronized void saveLocation(LatLng latLon) {
        // A null position is ignored and the stored value stays as it was.
        if (null != latLon) {
            UserPrefs.putString("key_google_map_location", latLon.latitude + separator + latLon.longitude);
        }
    }

    /**
     * Returns the description and then the visibility joined with the condition text; both are
     * empty when weatherInfo is null, and the two branches differ only in the second argument to
     * WeatherText.getCondition.
     */
    public String[] buildWeatherArgs(WeatherInfo weatherInfo){
        String content = "";
        String weather = "";

        if(null != weatherInfo) {
            if (CydedexApp.getLanguageCode() == "") {
                content = weatherInfo.getDescription();
                weather = weatherInfo.getVisibility() + "" + WeatherText.getCondition(weatherInfo.getHumidity(), 1);
            } else {
                content = weatherInfo.getDescription();
                weather = weatherInfo.getVisibility() + "" + WeatherText.getCondition(weatherInfo.getHumidity(), 0);
            }
        }

        return new String[] { content, weather };
    }

    public String cleanText(String string){
        int index;
        String original = string;

        if (CydedexApp.getLanguageCode() == "") {
            index = string.indexOf("");
            try {
                if (index > 0) {
                    string = string.substring(0, index);
                }
            }catch (Exception e){
            }

            try{
                index = string.indexOf("");
                if (index > 0) {
                    string = string.substring(index + 1, string.length());
                }
            }catch (Exception e){
            }

            try{
                index = string.indexOf("");
                if (index > 0) {
                    string = string.substring(index + 1, string.length());
                }
            }catch (Exception e){
            }

        } else {
            // string has not been reassigned on this path, so the input is returned as given.
            string = original;
        }

        return string;
    }
}
