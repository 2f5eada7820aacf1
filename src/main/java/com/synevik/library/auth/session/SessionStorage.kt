/*
 * Contract for storing session tokens, a Firebase token and an InitModel: saves take an
 * organization name, while the getters take none and read back the current session.
 */
package com.synevik.library.auth.session

import com.synevik.library.repository.models.local.InitModel

interface SessionStorage {
    fun saveAccessToken(organizationName: String, token: BearerToken)
    fun saveRefreshToken(organizationName: String?, token: BearerToken)
    fun getAccessToken(): BearerToken?
    fun getRefreshToken(): BearerToken?
    fun getFirebaseToken(): String?
    fun getInitModel(): InitModel?

    fun saveFirebaseToken(token: String)
    fun saveInitModel(model: InitModel?)

    fun clearToken()
    fun clearSession(organizationName: String?)
}
