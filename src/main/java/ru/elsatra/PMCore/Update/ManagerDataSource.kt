/*
 * Asks the engine on an IO thread whether the reader with a given serial has an update, then
 * stores the result and forwards it as engine events. When the response's minimum Android version
 * passes the engine check, the update flag is saved and the online PIN state is passed on for
 * non-public readers; otherwise a failed version event is sent. Errors clear the stored flag and
 * report no update.
 */
package ru.elsatra.PMCore.Update

import android.content.SharedPreferences

import io.reactivex.schedulers.Schedulers

import ru.elsatra.PMCore.Logger
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckUpdatesResponse
import ru.elsatra.PMCore.PMEngine

class ManagerDataSource: UpdateManagerDataSource {
    /**
     * Holds the last reported availability and is written inside the subscription callback.
     */
    var needUpdate = false

    override fun checkUpdates(serial: String, isPublic: Boolean, database: SharedPreferences) {
        PMEngine.isNeedUpdates(serial)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Emissions of any other type are ignored.
                    if (it is CheckUpdatesResponse) {
                        needUpdate = it.available

                        Logger.d("ru.elsatra.PMCore.Update", it.toString())
                        if (PMEngine.checkVersion(it.min_android_version)) {
                            database.edit().putBoolean("hasUpdate_$serial", needUpdate).apply()
                            if (!isPublic) {
                                PMEngine.onlinePINEvents.setOnlinePIN(it.online_pin)
                            }
                            PMEngine.updaterEvents.checkUpdates(needUpdate)
                            Logger.d("online_pin", "${it.online_pin}")
                        } else {
                            PMEngine.checkversionEvents.checkVersion(false)
                            if (!isPublic) {
                                PMEngine.onlinePINEvents.setOnlinePIN(false)
                            }
                        }
                    }
                }, {
                    // On a failed check, report no update and disable online PIN
                    database.edit().putBoolean("hasUpdate_$serial", false).apply()
                    PMEngine.updaterEvents.checkUpdates(false)
                    PMEngine.onlinePINEvents.setOnlinePIN(false)
                })
    }
}
