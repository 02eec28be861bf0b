/*
 * Tracks per-reader update state in SharedPreferences, keyed by serial: a boolean update flag and
 * a count of ignored prompts, which makes an update mandatory once it reaches five.
 */
package ru.elsatra.PMCore.Update

import android.content.SharedPreferences

class DatabaseManager(val database: SharedPreferences) {

    val ignoreLimit = 5

    fun updateReader(serial: String) {
        database.edit().putInt("ignoreCounter_$serial", 0).apply()
        database.edit().putBoolean("hasUpdate_$serial", false).apply()
    }

    /**
     * Same effect as updateReader: the counter and the flag are both cleared.
     */
    fun refuseUpdate(serial: String) {
        database.edit().putInt("ignoreCounter_$serial", 0).apply()
        database.edit().putBoolean("hasUpdate_$serial", false).apply()
    }

    fun ignoreUpdate(serial: String) {
        val ignoreCounter = database.getInt("ignoreCounter_$serial", 0)
        database.edit().putInt("ignoreCounter_$serial", ignoreCounter + 1).apply()
    }

    /**
     * For example, after five ignoreUpdate calls the counter is 5, so this returns true.
     */
    fun isUpdateRequired(serial: String): Boolean {
        val ignoreCounter = database.getInt("ignoreCounter_$serial", 0)
        return ignoreCounter >= ignoreLimit
    }

    fun hasUpdate(serial: String): Boolean {
        return database.getBoolean("hasUpdate_$serial", false)
    }

    fun setUpdates(updates: Boolean, serial: String) {
        database.edit().putBoolean("hasUpdate_$serial", updates).apply()
    }
}
