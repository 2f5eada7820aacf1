/*
 * Backs the domain directly with SharedPreferences and no cache. apply() writes to disk
 * asynchronously, but reads see the new value at once.
 */
package com.synevik.library.data.prefs.domain

import android.content.SharedPreferences

internal class DomainStorageImpl(
    private val sp: SharedPreferences
) : DomainStorage {

    override var domain: String?
        get() = sp.getString(PREF_DOMAIN, null)
        set(value) = sp.edit().putString(PREF_DOMAIN, value).apply()

    companion object {
        private const val PREF_DOMAIN = "domain"
    }
}
