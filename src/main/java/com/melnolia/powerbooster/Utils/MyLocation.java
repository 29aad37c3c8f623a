/*
 * Asks the GPS and network providers that are enabled for updates, both into one shared listener,
 * and passes the first fix to the LocationResult given to getLocation. On that fix the listener
 * unregisters itself, which stops both providers at once because they share it. The manager and
 * callback are kept in instance fields, so a new getLocation call replaces them.
 */
package com.melnolia.powerbooster.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks every enabled location provider for a fix and hands the first one that arrives to the
 * caller's LocationResult.
 */
public class MyLocation {
    /**
     * Kept so the listener can unregister itself later.
     */
    private LocationManager lm;
    private LocationResult locationResult;

    /**
     * Returns false when no provider is enabled, in which case no request is made.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled) {
            return false;
        }
        if (gps_enabled) {
            // A zero time and zero distance ask for updates as soon as the provider has them.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        if (network_enabled) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        return true;
    }

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Removes this listener from every provider it was registered with, so only the first
            // fix is delivered.
            lm.removeUpdates(this);
            locationResult.gotLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Callers subclass this to receive the fix.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
