/*
 * Adds an Authorization header to each request from the stored access token, getting a new token
 * first when none is stored or the stored one has expired. With no token, or an expired token and
 * no refresh token, it logs in using product credentials from the stored init model. Otherwise it
 * refreshes with the refresh token. Both network calls run synchronously on the request's thread
 * and take the shared refreshing flag. Only applyAuthResponse releases that flag, after saving
 * tokens and the customer id, so every fetch or refresh has to be followed by applyAuthResponse.
 */
package com.synevik.library.interceptors

import com.synevik.library.auth.session.BearerToken
import com.synevik.library.auth.session.SessionStorage
import com.synevik.library.data.prefs.user.UserStorage
import com.synevik.library.data.prefs.domain.DomainStorage
import com.synevik.library.network.api.AuthApi
import com.synevik.library.repository.models.remote.auth.NAuthResponse
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

internal class AuthInterceptor(
    private val api: AuthApi,
    private val domainRepository: DomainStorage,
    private val customerRepository: UserStorage,
    private val secureRepository: SessionStorage
) : Interceptor {

    /**
     * Set by fetchAuthResponse and refreshToken and cleared only in applyAuthResponse, so it stays
     * held across the network call and the storage writes.
     */
    private val refreshing = AtomicBoolean(false)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var token = secureRepository.getAccessToken()

        // A stored token that is not expired skips both branches and is sent as it is.
        when {
            token == null -> token = applyAuthResponse(fetchAuthResponse())
            token.isExpired() -> {
                val refreshToken = secureRepository.getRefreshToken()
                token = if (refreshToken == null) {
                    applyAuthResponse(fetchAuthResponse())
                } else {
                    applyAuthResponse(refreshToken(refreshToken, token))
                }
            }
        }

        val originRequest = chain.request()

        // If login or refresh produced no token, the request still goes out, with an empty
        // Authorization value.
        return chain.proceed(
            originRequest.newBuilder()
                .addHeader("Authorization", token?.toString() ?: "")
                .method(originRequest.method(), originRequest.body())
                .build()
        )
    }

    private fun fetchAuthResponse(): NAuthResponse? {
        val domain = domainRepository.domain ?: throw RuntimeException("Domain not found")
        // One login or refresh at a time: this waits in one-second steps on the caller's thread
        // while another holds the refreshing flag, then holds it until applyAuthResponse has
        // stored its answer, so that the next login sends the customer id it got.
        while (!refreshing.compareAndSet(false, true)) {
            Thread.sleep(1000)
        }

        // The login sends userModelId when it is stored and falls back to userId only when it is
        // null, so the two are never both non-null.
        val values = customerRepository.userModelId
        val model = if (values == null) customerRepository.userId else null
        val deviceId = customerRepository.deviceId

        val initModel = secureRepository.getInitModel()
        // A missing init model gives product 0 and an empty secret; an id of 12 with secret abc
        // yields Bearer product="12" secret="abc".
        val productId: Int = initModel?.id ?: 0
        val productSecret: String? = initModel?.secret ?: ""
        val jwtToken = "Bearer product=\"$productId\" secret=\"$productSecret\""

        // execute() blocks this thread; any exception is printed and turned into null, which
        // applyAuthResponse treats as a response carrying no tokens.
        return try {
            val callResponse = api.login(domain, values, model, deviceId, mapOf("Authorization" to jwtToken)).execute()
            callResponse.body() as NAuthResponse?
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun refreshToken(refreshToken: BearerToken, bearerToken: BearerToken): NAuthResponse? {
        while (!refreshing.compareAndSet(false, true)) {
            Thread.sleep(1000)
        }

        // Another request may have refreshed while this one waited, so the tokens stored now are used.
        val currentRefresh = secureRepository.getRefreshToken() ?: refreshToken
        val currentAccess = secureRepository.getAccessToken() ?: bearerToken
        return try {
            // The raw refresh token goes in as an argument, while the current access token's
            // string form goes in as the Authorization header.
            val callResponse = api.refreshAuthToken(
                currentRefresh.token,
                mapOf("Authorization" to currentAccess.toString())
            ).execute()

            callResponse.body() as NAuthResponse?
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Builds both tokens for the current domain with the same expiresIn value. A null response or
     * missing data saves nothing and keeps the previous stored tokens. It still clears the flag so
     * that waiting threads can continue.
     */
    private fun applyAuthResponse(authResponse: NAuthResponse?): BearerToken? {
        val data = authResponse?.data
        val customerId = authResponse?.customerId
        val domain = domainRepository.domain ?: throw RuntimeException("Domain not found")
        val accessToken = data?.let { BearerToken(domain, it.accessToken, it.expiresIn) }
        val refreshToken = data?.let { BearerToken(domain, it.refreshToken, it.expiresIn) }

        accessToken?.let { secureRepository.saveAccessToken(domain, it) }
        refreshToken?.let { secureRepository.saveRefreshToken(domain, it) }
        customerId?.let { customerRepository.userId = it.toInt() }
        refreshing.set(false)

        return accessToken
    }
}
