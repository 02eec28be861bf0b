package com.zenlevex.bluetooth.sdk.impl;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tears the manager's link down when the system reports the ACL link to its device gone, which a
 * blocked socket read may not notice.
 */
class AclStateReceiver extends BroadcastReceiver {
    final BtConnectionManager manager;

    AclStateReceiver(BtConnectionManager manager) {
        this.manager = manager;
    }

    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            return;
        }

        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Only the manager's own device counts.
        if (btDevice == null || this.manager.device == null
                || this.manager.device.getBluetoothDevice() == null
                || !btDevice.getAddress().equals(this.manager.device.getBluetoothDevice().getAddress())) {
            return;
        }

        if (this.manager.connectThread != null) {
            this.manager.connectThread.cancel();
        }
    }
}
