package ru.elsatra.PMCore.Helpers;

import android.os.Build;

import ru.elsatra.PMCore.PMEngine;

public class ClientParams {

    public static String phoneId = "";

    public ClientParams() {
    }

    public String get_client_os() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String get_client_app_version() {
        return PMEngine.getAppName() + " | SDK " + getVersion() + " srvProd";
    }

    public String get_client_device_name() {
        return getDeviceName();
    }

    /**
     * "HTC" with "HTC One" gives "HTC One"; "samsung" with "SM-G930F" gives "Samsung SM-G930F".
     * The prefix test is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private String getVersion() {
        return "1.1.0";
    }

    /**
     * Returns true when the major digit matches and version is not newer: the dotted parts compare
     * as numbers, so 1.1.0 against "1.2.0" is false and against "1.0.10" true. It also returns true
     * when version's major is lower. Only the first character is read as the major, and null,
     * empty or non-numeric input throws.
     */
    public Boolean checkVersion(String version) {
        if (Integer.parseInt(version.substring(0, 1)) == Integer
                .parseInt(getVersion().substring(0, 1))) {
            if (compareVersions(getVersion(), version) < 0) {
                return false;
            } else {
                return true;
            }
        } else if (Integer.parseInt(getVersion().substring(0, 1)) <= Integer.parseInt(version
                .substring(0, 1))) {

            return false;
        }

        return true;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }
}
