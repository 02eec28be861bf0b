/*
 * Holds one static thread that starts device scanning through PMEngine with the application
 * context. set_context must be called before run_thread, which starts the thread. stop_thread
 * interrupts it, disconnects the reader and stops scanning. A Thread starts only once, so each new
 * scan needs a fresh set_context.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import android.content.Context;

import com.orhanobut.logger.Logger;

import ru.elsatra.PMCore.PMEngine;

public class ScanHelper {
    private static Thread scan_thread;

    public static void set_context(Context context){
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    PMEngine.beginScanDevices(context.getApplicationContext());
                } catch (NullPointerException ex){
                    Logger.e(ex.getMessage());
                }
            }
        };

        // Replaces any earlier thread without stopping it.
        ScanHelper.scan_thread = new Thread(r);
    }

    public Thread getStart(){
        return ScanHelper.scan_thread;
    }

    public static void run_thread(){
        // Throws if set_context was never called or if this thread has already been started.
        scan_thread.start();
    }

    public static void stop_thread(Context context){
        try {
            // Interrupt failures are printed and ignored, so disconnecting and stopping the scan
            // still run.
            scan_thread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PMEngine.disconnectReader();
        try {
            PMEngine.stopScanDevices(context.getApplicationContext());
        } catch (NullPointerException ex){
            Logger.e(ex.getMessage());
        }

    }

}
