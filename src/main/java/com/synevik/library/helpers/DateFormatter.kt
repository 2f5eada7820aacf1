package com.synevik.library.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Server times are UTC "yyyy-MM-dd HH:mm:ss"; days are compared in the device's time zone.
 */
object DateFormatter {
    private const val SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss"

    /** Whether times are shown on a 24-hour clock; SyneVik sets it from the system setting. */
    var is24HourFormat: Boolean = true
        private set

    fun set24HourFormat(enabled: Boolean) {
        is24HourFormat = enabled
    }

    fun now(): Long = System.currentTimeMillis()

    fun formatTimestamp(timestamp: Long): String = serverFormat(SERVER_PATTERN).format(timestamp)

    /**
     * Tries the patterns in order; 0 when none matches.
     */
    fun parse(value: String, vararg patterns: String): Long {
        for (pattern in patterns) {
            try {
                return serverFormat(pattern).parse(value)?.time ?: continue
            } catch (e: ParseException) {
                // the next pattern
            }
        }
        return 0L
    }

    fun isSameDay(first: Long, second: Long?): Boolean {
        if (second == null) return false
        val a = Calendar.getInstance().apply { timeInMillis = first }
        val b = Calendar.getInstance().apply { timeInMillis = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    private fun serverFormat(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
