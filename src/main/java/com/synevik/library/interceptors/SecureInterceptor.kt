/*
 * Adds an Authorization header that carries the product id and secret from the stored init model,
 * in the same format AuthInterceptor uses for login. A missing model gives product 0 and an empty
 * secret.
 */
package com.synevik.library.interceptors

import com.synevik.library.auth.session.SessionStorage
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class SecureInterceptor(
    private val secureRepository: SessionStorage
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()

        val initModel = secureRepository.getInitModel()
        val productId: Int = initModel?.id ?: 0
        val productSecret: String = initModel?.secret ?: ""

        val accessToken = "Bearer product=\"$productId\" secret=\"$productSecret\""

        // addHeader appends, so any Authorization header already on the request stays alongside
        // this one.
        return chain.proceed(
            originRequest.newBuilder()
                .addHeader("Authorization", accessToken)
                .method(originRequest.method(), originRequest.body())
                .build()
        )
    }
}
