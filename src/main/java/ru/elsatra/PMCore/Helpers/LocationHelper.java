package ru.elsatra.PMCore.Helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.elsatra.PMCore.Logger;

/**
 * Keeps the device's last known position, sent with each purchase. Both stay 0 until a position
 * is known.
 */
public class LocationHelper {
    private static LocationHelper instance;

    public double latitude;
    public double longitude;

    public static synchronized LocationHelper getInstance() {
        if (instance == null)
            instance = new LocationHelper();
        return instance;
    }

    /**
     * Takes the newest last known location of the enabled providers. Without the location
     * permission the old values stay.
     */
    public void updateLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            Logger.Companion.e("LocationHelper", e.getMessage());
        }
        if (best != null) {
            latitude = best.getLatitude();
            longitude = best.getLongitude();
        }
    }
}
