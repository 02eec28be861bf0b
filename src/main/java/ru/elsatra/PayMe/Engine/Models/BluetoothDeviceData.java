/*
 * Holds a Bluetooth device's name and address so they can be stored as JSON.
 */
package ru.elsatra.PayMe.Engine.Models;

public class BluetoothDeviceData {
    public String name;
    public String address;

    public BluetoothDeviceData(String name, String address)
    {
        this.name = name;
        this.address = address;
    }
}
