/*
 * Turns the age of a date into a short label such as "just now", minutes, hours, days or weeks
 * ago, and falls back to a dd/MM/yyyy date beyond three and a half weeks. With a context the
 * suffixes come from string resources; without one, fixed short labels like "5M" or "3D" are used.
 * The age is measured against the time the formatter was created, not the time of the call.
 */
package com.synevik.library.ui.time

import android.content.Context
import com.synevik.library.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RelativeTimeFormatter {

    companion object {
        private const val ONE_SECOND = 1000L
        private const val ONE_MINUTE = 60L * ONE_SECOND
        private const val ONE_HOUR = 60L * ONE_MINUTE
        private const val ONE_DAY = 24L * ONE_HOUR
        private const val ONE_WEEK = 7L * ONE_DAY
    }

    private var context: Context? = null

    /**
     * Fixed at construction; a startDate later than this gives a negative delta, which lands in
     * the first branch.
     */
    private val now = Date()
    private val dateTimeFormat = SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.ENGLISH)
    /**
     * Uses the default time zone, so the printed day follows the device setting.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)

    init {
        SimpleDateFormat("H:mm aa", Locale.ENGLISH)
        dateTimeFormat.format(Date())
    }

    /**
     * Returns this for chaining; passing null selects the fixed labels in formatRelative.
     */
    fun setContext(context: Context?): RelativeTimeFormatter {
        this.context = context
        return this
    }

    fun formatRelative(startDate: Date): String {
        val delta = (now.time - startDate.time)

        context?.let {
            return when {
                delta < ONE_MINUTE -> it.getString(R.string.hc_time_just_now)
                delta < 2 * ONE_MINUTE -> "1${it.getString(R.string.hc_time_mins_ago)}"
                // Integer division truncates, so 49 min 59 s gives 49.
                delta < 50 * ONE_MINUTE -> "${delta / ONE_MINUTE}${it.getString(R.string.hc_time_mins_ago)}"
                // Anything from 50 to 89 minutes is reported as one hour.
                delta < 90 * ONE_MINUTE -> "1${it.getString(R.string.hc_time_hours_ago)}"
                delta < 24 * ONE_HOUR -> "${delta / ONE_HOUR}${it.getString(R.string.hc_time_hours_ago)}"
                delta < 48 * ONE_HOUR -> "1${it.getString(R.string.hc_time_days_ago)}"
                delta < 7 * ONE_DAY -> "${delta / ONE_DAY}${it.getString(R.string.hc_time_days_ago)}"
                delta < 2 * ONE_WEEK -> "1${it.getString(R.string.hc_time_week_ago)}"
                // Compared as a Double; 3.5 weeks is 24.5 days, and 20 days gives 20 / 7 = 2
                // weeks.
                delta < 3.5 * ONE_WEEK -> "${delta / ONE_WEEK}${it.getString(R.string.hc_time_week_ago)}"
                else -> dateFormat.format(startDate)
            }
        } ?: run {
            // Fixed English-style labels used when no context is set.
            return when {
                delta < ONE_MINUTE -> "NOW"
                delta < 2 * ONE_MINUTE -> "1M"
                delta < 50 * ONE_MINUTE -> "${delta / ONE_MINUTE}M"
                delta < 90 * ONE_MINUTE -> "1h"
                delta < 24 * ONE_HOUR -> "${delta / ONE_HOUR}H"
                delta < 48 * ONE_HOUR -> "1D"
                delta < 7 * ONE_DAY -> "${delta / ONE_DAY}D"
                // Here delta is from 7 to under 14 days, so the division always yields 1.
                delta < 2 * ONE_WEEK -> "${delta / ONE_WEEK}W"
                delta < 3.5 * ONE_WEEK -> "${delta / ONE_WEEK}W"
                else -> dateFormat.format(startDate)
            }
        }
    }
}
