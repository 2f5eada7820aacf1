/*
 * Keeps session data in SharedPreferences: access and refresh tokens as Gson JSON under a key made
 * of a prefix plus the organization name, plus a Firebase token and an InitModel. Every token
 * write also records that organization as the last user. The token getters and clearToken find
 * their key through that record, so they return null until a token is saved and again after
 * clearSession removes it.
 */
package com.synevik.library.auth.session

import android.content.SharedPreferences
import com.google.gson.Gson
import com.synevik.library.repository.models.local.InitModel

class PrefsSessionStorage(
    private val prefs: SharedPreferences,
    private val gson: Gson
) : SessionStorage {

    private val lastUser: String?
        get() = prefs.getString(KEY_LAST_USER, null)

    override fun getAccessToken(): BearerToken? = readToken(KEY_TOKEN_PREFIX)

    override fun saveAccessToken(organizationName: String, token: BearerToken) {
        writeToken(organizationName, KEY_TOKEN_PREFIX, token)
    }

    fun clearAccessToken(domain: String) {
        removeToken(domain, KEY_TOKEN_PREFIX)
    }

    override fun getFirebaseToken(): String? {
        return prefs.getString(KEY_FIRE_TOKEN, null)
    }

    override fun getInitModel(): InitModel? {
        val json = prefs.getString(KEY_INIT_MODEL, null)
        return gson.fromJson(json, InitModel::class.java)
    }

    private fun readToken(prefix: String): BearerToken? {
        val organization = lastUser ?: return null
        val token = prefs.getString(prefix + organization, null) ?: return null
        return gson.fromJson(token, BearerToken::class.java)
    }

    override fun saveRefreshToken(organizationName: String?, token: BearerToken) {
        // A null name falls back to the last user, and when both are null the token is silently
        // dropped.
        val safeName = organizationName ?: lastUser
        safeName?.let { writeToken(it, KEY_REFRESH_TOKEN_PREFIX, token) }
    }

    override fun getRefreshToken(): BearerToken? = readToken(KEY_REFRESH_TOKEN_PREFIX)

    override fun clearToken() {
        val organizationName = lastUser
        if (organizationName != null) {
            // Only the access token is removed; the refresh token and the last-user record stay,
            // so getRefreshToken still returns the refresh token.
            clearAccessToken(organizationName)
        }
    }

    override fun clearSession(organizationName: String?) {
        val safeName = organizationName ?: lastUser
        try {
            // Once the last-user key is gone, every token getter returns null, even if tokens
            // stored for other organizations remain.
            prefs.edit()
                .remove(KEY_LAST_USER)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_TOKEN_PREFIX + safeName)
                .remove(KEY_REFRESH_TOKEN_PREFIX + safeName)
                .apply()
        } catch (_: Exception) {
        }
    }

    override fun saveFirebaseToken(token: String) {
        prefs.edit().putString(KEY_FIRE_TOKEN, token).apply()
    }

    override fun saveInitModel(model: InitModel?) {
        prefs.edit().putString(KEY_INIT_MODEL, gson.toJson(model)).apply()
    }

    private fun writeToken(organization: String, prefix: String, token: BearerToken) {
        // Ensure token contains organization
        if (token.domain.isNullOrBlank()) {
            // Sets the domain on the caller's own object, so the caller sees the filled-in value
            // after the call.
            token.domain = organization
        }

        // The token and the last-user record share one editor, so both are written by the same
        // apply().
        prefs.edit().apply {
            putString(prefix + organization, gson.toJson(token))
            putString(KEY_LAST_USER, organization)
        }.apply()
    }

    private fun removeToken(organization: String, prefix: String) {
        prefs.edit().remove(prefix + organization).apply()
    }

    private companion object {
        const val KEY_LAST_USER = "last_user"
        const val KEY_TOKEN_PREFIX = "key_token_"
        const val KEY_REFRESH_TOKEN_PREFIX = "key_refresh_token_"
        const val KEY_FIRE_TOKEN = "firebase_key_token"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_INIT_MODEL = "registration_data"
    }
}
