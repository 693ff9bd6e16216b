/*
 * Keeps one process-wide instance holding the context from the first getInstance call, a callback
 * and a location manager. The listener hands each fix to the callback. stopLocationUpdates
 * detaches that listener and clears the singleton, so the next getInstance builds a fresh instance
 * with the context it is given. isLocationEnabled checks the GPS and network providers
 * independently of that state.
 */
package com.cydedex.support.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class LocationHelper {

    private static volatile LocationHelper instance = null;

    private Context context;
    private LocationCallback callback;
    private LocationManager locationManager;

    private LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on a volatile field creates a single instance. While an instance
     * exists, the context argument of later calls is ignored.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper(context);
                }
            }
        }

        return instance;
    }

    public interface LocationCallback {
        void onLocationReceived(Location location);
    }


    public void stopLocationUpdates() {
        // On API 23 and above, if neither fine nor coarse location is granted, it returns without
        // removing the listener or clearing the instance.
        if (Build.VERSION.SDK_INT >= 23
                && PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }

        if (locationManager != null) {
            // The singleton is cleared only when a manager is present, so without one the same
            // instance keeps being returned.
            instance = null;
            locationManager.removeUpdates(locationListener);
        }
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            float accuracy = location.getAccuracy();
            // callback must be non-null by the time a fix arrives, or this call throws.
            callback.onLocationReceived(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public boolean isLocationEnabled() {
        if (context == null) {
            return false;
        }

        // Fetches its own manager from the context on each call instead of using the field.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Either provider being on counts as enabled.
        return gpsEnabled || networkEnabled;
    }
}
