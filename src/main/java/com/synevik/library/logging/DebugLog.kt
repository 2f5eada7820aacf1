package com.synevik.library.logging

import android.util.Log
import com.synevik.library.helpers.AgentLog

/**
 * Logs to logcat while AgentLog is enabled: debug at debug level, log at info level.
 */
object DebugLog {
    @JvmStatic
    fun debug(tag: String, message: String?) {
        if (AgentLog.isEnabled()) Log.d(tag, message.toString())
    }

    @JvmStatic
    fun log(tag: String, message: String?) {
        if (AgentLog.isEnabled()) Log.i(tag, message.toString())
    }
}
