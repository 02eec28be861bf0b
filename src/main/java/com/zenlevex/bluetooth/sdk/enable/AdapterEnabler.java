/*
 * Turns on the default Bluetooth adapter and lets a caller block until the result is known.
 * enableBluetooth registers a state-change receiver, then either settles the result at once or
 * starts enabling. awaitEnabled waits on a one-shot latch, unregisters the receiver and returns
 * the flag.
 */
package com.zenlevex.bluetooth.sdk.enable;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.concurrent.CountDownLatch;

public class AdapterEnabler {

    private Context context;
    /**
     * Has a count of one and is never reset, so each instance serves a single enable attempt.
     */
    CountDownLatch latch;
    volatile boolean enabled;
    private BroadcastReceiver stateReceiver = new AdapterStateReceiver(this);

    public AdapterEnabler(Context context) {
        this.context = context;
        this.latch = new CountDownLatch(1);
        this.enabled = false;
    }

    public void enableBluetooth() {
        this.context.registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            this.enabled = true;
        } else {
            boolean enableStarted = adapter.enable();
            this.enabled = false;
            if (enableStarted) {
                // Enabling has started but finishes later, so the latch stays closed and
                // awaitEnabled keeps waiting until it is released elsewhere.
                return;
            }
        }

        this.latch.countDown();
    }

    public boolean awaitEnabled() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Expects enableBluetooth to have run first, because unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        this.context.unregisterReceiver(this.stateReceiver);
        return this.enabled;
    }
}
