/*
 * Starts an update transfer to a Bluetooth reader through a Transmitter, but only when a Wi-Fi or
 * mobile network reports connected; otherwise it raises the engine's no-internet event.
 */
package ru.elsatra.PMCore.Update

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.ConnectivityManager

import okhttp3.OkHttpClient

import ru.elsatra.PMCore.PMEngine

class WelberaUpdater: Updater {

    var transmit: Transmitter? = null

    override fun update(url: String, device: BluetoothDevice, context: Context, token: String) {
        if (getInternetAccess(context)) {
            // A new Transmitter replaces any earlier one, so checkUpdatesStatus reflects only the
            // latest started transfer.
            transmit = Transmitter(OkHttpClient(), device, context, token)
            transmit?.start(url)
        } else {
            PMEngine.readerUpdateEvents.DisableInternet()
        }
    }

    fun checkUpdatesStatus(): Boolean {
        if (transmit != null) {
            return transmit!!.isUpdateSuccess
        }
        // Returns false until update has created a Transmitter.
        return false
    }

    fun getInternetAccess(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfoArray = connectivityManager.allNetworkInfo

        var hasAccess = false

        for (networkInfo in networkInfoArray) {
            // Other network types, such as Ethernet, are not counted as internet access.
            if (networkInfo.typeName.equals("WIFI", ignoreCase = true) ||
                    networkInfo.typeName.equals("MOBILE", ignoreCase = true))
                if (networkInfo.isConnected) {
                    hasAccess = true
                }
        }
        return hasAccess
    }
}
