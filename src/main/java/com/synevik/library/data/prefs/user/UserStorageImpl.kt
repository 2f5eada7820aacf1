/*
 * Persists user session data in SharedPreferences. The user object is stored as Gson JSON, and
 * nullable integer ids are encoded as non-negative ints. Every property goes straight to
 * preferences on each access. clear(false) drops the user and chat keys but keeps the device id;
 * clear(true) wipes the whole file.
 */
package com.synevik.library.data.prefs.user

import android.content.SharedPreferences
import com.google.gson.Gson
import com.synevik.library.core.models.user.HCUser

internal class UserStorageImpl(
    private val sp: SharedPreferences,
    private val gson: Gson
) : UserStorage {

    // -1 is stored in place of a missing id
    override var lastChatId: Int?
        get() = sp.getInt(PREF_LAST_CHAT, -1).takeIf { it >= 0 }
        set(value) = sp.edit().putInt(PREF_LAST_CHAT, value ?: -1).apply()

    /**
     * Device id has no null form: it reads as -1 until first set and survives clear(false).
     */
    override var deviceId: Int
        get() = sp.getInt(PREF_DEVICE_ID, -1)
        set(value) = sp.edit().putInt(PREF_DEVICE_ID, value).apply()

    override var user: HCUser?
        get() = sp.getString(PREF_USER, null)?.let { gson.fromJson(it, HCUser::class.java) }
        set(value) {
            // Assigning null leaves the stored user untouched; only clear removes it.
            if (value != null) {
                sp.edit().putString(PREF_USER, gson.toJson(value)).apply()
            }
        }

    /**
     * Example: storing 42 reads back 42. Storing null writes -1, and the getter's takeIf turns it
     * back into null. Any negative id would also read as null.
     */
    override var userId: Int?
        get() = sp.getInt(PREF_USER_ID, -1).takeIf { it >= 0 }
        set(value) = sp.edit().putInt(PREF_USER_ID, value ?: -1).apply()

    override var chatScreen: String?
        get() = sp.getString(PREF_CHAT_SCREEN, null)
        set(value) = sp.edit().putString(PREF_CHAT_SCREEN, value).apply()

    /**
     * Blank or null ids are written as null, which removes the key, so the getter returns null for
     * them.
     */
    override var userModelId: String?
        get() = sp.getString(PREF_USER_MODEL_ID, null)
        set(value) = sp.edit().putString(PREF_USER_MODEL_ID, value.takeUnless { it.isNullOrBlank() }).apply()

    override var isLastChatBroadcast: Boolean
        get() = sp.getBoolean(LAST_CHAT_BROADCAST, false)
        set(value) = sp.edit().putBoolean(LAST_CHAT_BROADCAST, value).apply()

    override fun clear(allPreferences: Boolean) {
        if (allPreferences) {
            sp.edit().clear().apply()
        } else {
            sp.edit()
                .remove(PREF_USER)
                .remove(PREF_USER_ID)
                .remove(PREF_USER_MODEL_ID)
                .remove(PREF_CHAT_SCREEN)
                .remove(PREF_LAST_CHAT)
                .remove(LAST_CHAT_BROADCAST)
                .apply()
        }
    }

    companion object {
        private const val PREF_USER = "user"
        private const val PREF_USER_MODEL_ID = "user_model_id"
        private const val PREF_USER_ID = "user_id"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_CHAT_SCREEN = "chat_screen"
        private const val PREF_LAST_CHAT = "last_chat"
        private const val LAST_CHAT_BROADCAST = "last_chat_broadcast"
    }
}
