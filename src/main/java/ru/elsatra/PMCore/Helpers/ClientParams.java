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
     * Returns true when the major digit matches and version is not newer: 1.1.0 against "1.2.0"
     * compares 110 < 120, so false. It also returns true when version's major is lower. Only the
     * first character is read as the major, and null, empty or non-numeric input throws.
     */
    public Boolean checkVersion(String version) {
        if (Integer.parseInt(version.substring(0, 1)) == Integer
                .parseInt(getVersion().substring(0, 1))) {
            if (Integer.parseInt(getVersion().replace(".", "")) < Integer
                    .parseInt(version.replace(".", ""))) {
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
}
