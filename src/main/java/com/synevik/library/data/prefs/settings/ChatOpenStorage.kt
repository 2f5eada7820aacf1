/*
 * Reports whether a chat should be marked read when opened. It reads a SharedPreferences flag that
 * defaults to true when unset.
 */
package com.synevik.library.data.prefs.settings

import android.content.SharedPreferences
import com.google.gson.Gson

internal class ChatOpenStorage(
    private val sp: SharedPreferences,
    gson: Gson
) : AdvancedSettingsRepository {

    override fun shouldReadChatOnOpen(): Boolean {
        return sp.getBoolean("shouldReadChatOnOpen", true)
    }

}
