package com.synevik.library.data.prefs.settings

/**
 * Settings a host may change in the library's advanced preferences.
 */
internal interface AdvancedSettingsRepository {
    fun shouldReadChatOnOpen(): Boolean
}
