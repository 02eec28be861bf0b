/*
 * Contract for checking updates for a reader serial against a preferences store.
 */
package ru.elsatra.PMCore.Update

import android.content.SharedPreferences

interface UpdateManagerDataSource {
    fun checkUpdates(serial:String,is_public:Boolean,database: SharedPreferences)
}
