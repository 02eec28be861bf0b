/*
 * Holds one Bluetooth device in a static field shared process-wide.
 */
package ru.elsatra.PayMe.DataModule;

import android.bluetooth.BluetoothDevice;

public class ActiveBluetoothTerminal {
    public static BluetoothDevice device;
}
