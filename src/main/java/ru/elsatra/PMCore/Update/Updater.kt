/*
 * Contract for starting a reader update from a URL with an access token.
 */
package ru.elsatra.PMCore.Update

import android.bluetooth.BluetoothDevice
import android.content.Context

interface Updater {
    fun update(url:String,device: BluetoothDevice,context: Context,token:String)
}
