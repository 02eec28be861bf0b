/*
 * Multidex application that caches its application context in onCreate and returns it from
 * getAppContext.
 */
package ru.elsatra.PayMe;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class PayMeApplication extends MultiDexApplication {
    private Context context;

    public Context getAppContext() {
        return this.context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
