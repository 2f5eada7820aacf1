/*
 * Points each request at the stored domain by replacing every "_dps_" in the URL string, including
 * in the path or query. It also adds fixed SDK version, user agent and connection headers. A
 * missing domain, or a rewritten URL that does not parse, fails the call with an IOException.
 */
package com.synevik.library.interceptors

import com.synevik.library.data.prefs.domain.DomainStorage
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

internal class DomainInterceptor(
    private val domainRepository: DomainStorage
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()
        val domain = domainRepository.domain ?: throw IOException("wrong domain")

        val originUrl = originRequest.url().toString()
        val url: String = originUrl.replace("_dps_", domain)
        val newUrl = HttpUrl.parse(url) ?: throw IOException("wrong domain")

        return chain.proceed(
            originRequest.newBuilder()
                .addHeader("SDK-Version", "3.0.6")
                .addHeader("User-Agent", "SDK android")
                .addHeader("Connection", "close")
                .url(newUrl)
                .build()
        )
    }
}
