/*
 * Gives a fixed vertical offset and the display density truncated to an integer, so 1.5 becomes 1.
 */
package ru.elsatra.PayMe.Engine.Helpers

import android.app.Activity

class ViewMeasure {
    fun getTranslationY(): Int{
        return 540
    }
    fun getDPI(act: Activity):Int{
        val metrics = act.resources.displayMetrics
        return metrics.density.toInt()
    }
}
