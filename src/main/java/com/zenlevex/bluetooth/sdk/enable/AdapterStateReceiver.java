/*
 * Ends AdapterEnabler's wait on the adapter broadcast: STATE_ON records success and STATE_OFF
 * records failure, and both count down the shared latch. The turning-on and turning-off states in
 * between change nothing, so the waiter stays blocked through them.
 */
package com.zenlevex.bluetooth.sdk.enable;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Releases AdapterEnabler's waiters once the adapter reaches ON (enabled) or OFF (enabling failed).
 */
class AdapterStateReceiver extends BroadcastReceiver {
    final AdapterEnabler enabler;

    AdapterStateReceiver(AdapterEnabler enabler) {
        this.enabler = enabler;
    }

    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        // A broadcast without the extra yields ERROR, which matches neither branch, so the wait
        // goes on.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            // enabled is written before countDown, so a thread released from the latch sees this
            // value.
            this.enabler.enabled = true;
            this.enabler.latch.countDown();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            this.enabler.enabled = false;
            this.enabler.latch.countDown();
        }
    }
}
