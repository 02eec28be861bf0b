/*
 * Gives the user feedback on a new thread so the caller returns at once. successNotify plays the
 * default notification sound and then vibrates for 500 ms. failNotify makes three 100 ms
 * vibrations with 150 ms sleeps between them.
 */
package ru.elsatra.PayMe.Engine;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class NotifyHelpers {
    public static void successNotify(final Context context)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // Errors from the sound are caught and printed, so the vibration below still
                    // runs.
                    Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The vibration calls are outside the try block, so an exception thrown by them is
                // not caught.
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }
        });
        thread.start();
    }

    public static void failNotify(final Context context)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                try {
                    // Each 150 ms sleep after a 100 ms pulse leaves a gap of about 50 ms between
                    // pulses.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                v.vibrate(100);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                v.vibrate(100);
            }
        });
        thread.start();
    }
}
