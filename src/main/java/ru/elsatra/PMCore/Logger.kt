/*
 * Thin wrappers over android.util.Log. Calling toString on a null message gives the text "null",
 * so a null msg is logged instead of being passed through as null.
 */
package ru.elsatra.PMCore

import android.util.Log

class Logger {
    companion object {
        fun d(tag: String?, msg: String?) { Log.d(tag, msg.toString()) }
        fun e(tag: String?, msg: String?) { Log.e(tag, msg.toString()) }
        fun i(tag: String?, msg: String?) { Log.i(tag, msg.toString()) }
        fun v(tag: String?, msg: String?) { Log.v(tag, msg.toString()) }
        fun w(tag: String?, msg: String?) { Log.w(tag, msg.toString()) }
    }
}
