package ru.elsatra.PayMe.Engine.Helpers;

import android.app.Activity;
import android.content.Context;

public class PermissionHelper {

    public static boolean permissionsAsked = false;

    // Notices about a permission or the location being off, shown on the activity's UI thread.
    public static void ShowMessageDialog(Context context, Activity activity, String message) {
        DialogHelper.ShowMessageDialog(activity, message);
    }
}
