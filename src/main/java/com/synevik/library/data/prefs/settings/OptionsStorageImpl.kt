/*
 * Persists option flags and two Gson-serialized objects in one SharedPreferences file. Each
 * property reads or writes its own key on every access, with no in-memory copy. Writes use
 * apply(), which updates memory at once and disk later.
 */
package com.synevik.library.data.prefs.settings

import android.content.SharedPreferences
import com.google.gson.Gson
import com.synevik.library.core.options.HCOptions
import com.synevik.library.repository.models.remote.application.AppAttributes

internal class OptionsStorageImpl(
    private val sp: SharedPreferences,
    private val gson: Gson
) : OptionsStorage {

    override var isBranding: Boolean
        get() = sp.getBoolean(PREF_BRANDING, false)
        set(value) = sp.edit().putBoolean(PREF_BRANDING, value).apply()

    override var options: HCOptions?
        get() {
            // A missing key gives null, and Gson returns null for null input, so options stays
            // null until first set.
            val data = sp.getString(PREF_OPTIONS_DATA, null)
            // Stored JSON that Gson cannot parse yields null rather than throwing.
            return try {
                gson.fromJson(data, HCOptions::class.java)
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            // Assigning null is ignored, so saved options are removed only by clear().
            if (value == null) return

            sp.edit()
                .putString(PREF_OPTIONS_DATA, gson.toJson(value))
                .apply()
        }

    override fun setAppAttributes(value: AppAttributes?) {
        // Null removes the stored attributes; otherwise they are saved as JSON.
        if (value == null) {
            sp.edit()
                .remove(PREF_APPLICATION_DATA)
                .apply()
        } else {
            sp.edit()
                .putString(PREF_APPLICATION_DATA, gson.toJson(value))
                .apply()
        }
    }

    override var isAttachmentsEnabled: Boolean
        get() = sp.getBoolean(PREF_ATTACHMENTS, false)
        set(value) = sp.edit().putBoolean(PREF_ATTACHMENTS, value).apply()

    /**
     * Chat rating defaults to enabled when unset, unlike branding and attachments.
     */
    override var isChatRatingEnabled: Boolean
        get() = sp.getBoolean(PREF_CHAT_RATING, true)
        set(value) = sp.edit().putBoolean(PREF_CHAT_RATING, value).apply()

    override fun clear() {
        sp.edit().clear().apply()
    }

    companion object {
        private const val PREF_OPTIONS_DATA = "options_data"
        private const val PREF_BRANDING = "branding"
        private const val PREF_CHAT_RATING = "chat_rating"
        private const val PREF_APPLICATION_DATA = "application_data"
        private const val PREF_ATTACHMENTS = "attachments"
    }

}
