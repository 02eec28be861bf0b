/*
 * Static shortcut that answers whether the internet is reachable by asking a newly created
 * WelberaUpdater.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import android.content.Context;

import ru.elsatra.PMCore.Update.WelberaUpdater;

public class NetworkHelper {

    // The check itself stands in WelberaUpdater.
    public static boolean getInternetAccess(Context context) {
        return new WelberaUpdater().getInternetAccess(context);
    }
}
