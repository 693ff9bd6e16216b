/*
 * Stand-in for the Google Places place picker (com.google.android.gms.location.places, not served
 * by Maven Central and long retired), with only the members the project calls. No places service
 * is behind it: building the picker reports the service as not available.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();

    CharSequence getName();

    CharSequence getAddress();
}
