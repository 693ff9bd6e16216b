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
    public static LocationStore instance;

    private String separator = "#";

    public static synchronized LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    public synchronized void saveLocation(LatLng latLon) {
        if (null != latLon) {
            UserPrefs.putString("key_google_map_location", latLon.latitude + separator + latLon.longitude);
        }
    }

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
        int a;
        String string2 = string;

        if (CydedexApp.getLanguageCode() == "") {
            a = string.indexOf("");
            try {
                if (a > 0) {
                    string = string.substring(0, a);
                }
            }catch (Exception e){
            }

            try{
                a = string.indexOf("");
                if (a > 0) {
                    string = string.substring(a + 1, string.length());
                }
            }catch (Exception e){
            }

            try{
                a = string.indexOf("");
                if (a > 0) {
                    string = string.substring(a + 1, string.length());
                }
            }catch (Exception e){
            }

        } else {
            string = string2;
        }

        return string;
    }
}
