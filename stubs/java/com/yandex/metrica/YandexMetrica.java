// Stand-in for the AppMetrica analytics client (com.yandex.android:mobmetricalib): it keeps the reported events and logs them.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class YandexMetrica {
    private static YandexMetricaConfig config;
    /** The events reported since the start, each as "name json". */
    public static final List<String> events = new ArrayList<>();

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        if (config == null)
            throw new IllegalStateException("activate first");
    }

    public static synchronized void reportEvent(String name, String json) {
        events.add(name + " " + json);
        Log.i("AppMetrica", name + " " + json);
    }
}
