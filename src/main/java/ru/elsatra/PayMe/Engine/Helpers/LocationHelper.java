package ru.elsatra.PayMe.Engine.Helpers;

import android.content.Context;

public class LocationHelper {

    // Starts the location updates that the payment request carries.
    public static void set_location(Context context) {
        ru.elsatra.PMCore.Helpers.LocationHelper.getInstance().updateLocation(context);
    }
}
