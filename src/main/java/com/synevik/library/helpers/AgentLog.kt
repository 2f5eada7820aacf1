package com.synevik.library.helpers

import android.util.Log

/**
 * The library's debug switch. While it is off (the default), debug-only logging and tools stay
 * off.
 */
object AgentLog {
    @JvmStatic
    var enabled: Boolean = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun log(tag: String = "AgentLog", message: String? = "") {
        if (enabled) Log.d(tag, message.toString())
    }
}
