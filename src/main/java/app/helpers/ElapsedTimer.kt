/*
 * Counts whole seconds since construction on the uptime clock, which pauses during deep sleep.
 */
package app.helpers

import android.os.SystemClock

class ElapsedTimer {

    private val startTime: Long = SystemClock.uptimeMillis()

    fun getElapsedSeconds(): Long {
        val currentTime = SystemClock.uptimeMillis()

        return (currentTime - startTime) / 1000
    }
}
