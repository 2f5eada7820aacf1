/*
 * Koin module definitions that wire the app's networking: one Gson, one 10 MiB disk cache, three
 * OkHttp clients told apart by the qualifiers "device", "organization" and "auth", and Retrofit
 * APIs built on top of them. Koin creates each single on first request, and createApi reads
 * serverUrl and domainSuffix at that moment, so both must be set before any API is first resolved.
 * AuthInterceptor depends on the AuthApi from the "auth" client, and that client carries no
 * AuthInterceptor of its own. customerModule resolves the "device" ChatApi, so networkModule must
 * be loaded alongside it.
 */
package com.synevik.library.di

import android.content.Context
import com.galrovan.library.api.VideoService
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.synevik.library.network.api.AuthApi
import com.synevik.library.network.api.ChatApi
import com.synevik.library.interceptors.AuthInterceptor
import com.synevik.library.interceptors.DomainInterceptor
import com.synevik.library.interceptors.SecureInterceptor
import com.synevik.library.messages.MessagesSender
import com.synevik.library.data.prefs.domain.DomainStorage
import com.synevik.library.auth.session.SessionStorage
import com.synevik.library.data.prefs.user.UserStorage
import com.synevik.library.helpers.AgentLog
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.time.TimeData
import com.synevik.library.repository.remote.deserializers.NMessageItemDeserializer
import com.synevik.library.repository.remote.deserializers.TimeDataDeserializer
import com.synevik.library.utils.gson.LowercaseEnumTypeAdapterFactory
import com.itkacher.okhttpprofiler.OkHttpProfilerInterceptor
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AppModules {

    /**
     * Last part of the default host name; later changes only reach APIs that have not yet been
     * created.
     */
    var domainSuffix = "example"

    /**
     * When set, REST calls and sockets go to this server (e.g. "http://127.0.0.1:8080/") instead
     * of the organization's host under [domainSuffix]; null, the default, keeps that host.
     */
    @JvmStatic
    var serverUrl: String? = null

    val networkModule = module {

        // Builds a separate Retrofit instance for each API. A non-null serverUrl replaces the
        // default host outright, and domainSuffix is then ignored.
        fun <T> createApi(factory: Gson, client: OkHttpClient, clazz: Class<T>): T {
            return Retrofit.Builder()
                .baseUrl(serverUrl ?: "https://_dps_.chatservice.$domainSuffix")
                .addConverterFactory(GsonConverterFactory.create(factory))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .client(client)
                .build().create(clazz)
        }

        fun createOkHttpClient(
            cache: Cache,
            domainRepository: DomainStorage,
            interceptor: Interceptor? = null,
            authInterceptor: AuthInterceptor? = null
        ): OkHttpClient {
            // Writes may run for up to three minutes, while connects and reads fail after 15
            // seconds. DomainInterceptor is always added first, so it runs before every
            // interceptor added below.
            val okHttpClientBuilder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.MINUTES)
                .addInterceptor(DomainInterceptor(domainRepository))
                .cache(cache)
            // For the "organization" client this slot holds a SecureInterceptor; the other two
            // clients pass nothing here.
            if (interceptor != null) {
                okHttpClientBuilder.addInterceptor(interceptor)
            }
            if (authInterceptor != null) {
                okHttpClientBuilder.addInterceptor(authInterceptor)
            }
            // Added last, so the profiler and logger see requests after the earlier interceptors
            // have changed them; BODY level logs full request and response bodies.
            if (AgentLog.isEnabled()) {
                okHttpClientBuilder.addInterceptor(OkHttpProfilerInterceptor())
                okHttpClientBuilder.addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            }
            return okHttpClientBuilder.build()
        }

        fun createGson(): Gson {
            val builder = GsonBuilder()
            builder.registerTypeAdapter(TimeData::class.java, TimeDataDeserializer())
            builder.registerTypeAdapter(NMessage::class.java, NMessageItemDeserializer())
            builder.registerTypeAdapterFactory(LowercaseEnumTypeAdapterFactory())
            // IDENTITY means JSON keys must match the Kotlin property names exactly, with no case
            // conversion.
            builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
            return builder.create()
        }

        fun createCache(context: Context): Cache {
            // 10 * 1024 * 1024 = 10,485,760 bytes, widened to Long because Cache takes a long
            // size.
            val cacheSize = 10 * 1024 * 1024 // 10 MiB
            val file = context.cacheDir
            return Cache(file, cacheSize.toLong())
        }

        fun createVideoService(context: Context, client: OkHttpClient): VideoService {
            return VideoService.build {
                with(context)
                httpClient(client)
            }
        }

        fun createAuthApi(gson: Gson, client: OkHttpClient): AuthApi {
            return createApi(gson, client, AuthApi::class.java)
        }

        fun createChatApi(gson: Gson, client: OkHttpClient): ChatApi {
            return createApi(gson, client, ChatApi::class.java)
        }

        fun createAuthInterceptor(
            authApi: AuthApi,
            domainStorage: DomainStorage,
            userStorage: UserStorage,
            sessionStorage: SessionStorage
        ): AuthInterceptor {
            return AuthInterceptor(authApi, domainStorage, userStorage, sessionStorage)
        }

        // Koin keys definitions by type plus qualifier, so the same name can mark both an
        // OkHttpClient and a ChatApi without clashing.
        single { createCache(androidContext()) }
        single { createGson() }
        // The "auth" qualifier picks the AuthApi built on the "auth" client.
        single { createAuthInterceptor(get(named("auth")), get(), get(), get()) }
        // Only the "device" client carries the AuthInterceptor.
        single(named("device")) { createOkHttpClient(get(), get(), authInterceptor = get<AuthInterceptor>()) }
        single(named("organization")) { createOkHttpClient(get(), get(), SecureInterceptor(get())) }
        // No extra interceptors: only DomainInterceptor, the cache and, when logging is enabled,
        // the debug interceptors.
        single(named("auth")) { createOkHttpClient(get(), get()) }
        single(named("device")) { createChatApi(get(), get(named("device"))) }
        single(named("organization")) { createChatApi(get(), get(named("organization"))) }
        single(named("auth")) { createAuthApi(get(), get(named("auth"))) }
        // VideoService shares the "organization" client and with it that client's
        // SecureInterceptor.
        single { createVideoService(androidContext(), get(named("organization"))) }
    }

    /**
     * These modules are empty and add no definitions when loaded.
     */
    val repositoryModule = module {
    }

    val useCaseModule = module {
    }

    val localModule = module {
    }

    val customerModule = module {

        // Every sender built here is passed the fixed "customer" string.
        fun createMessagesSender(context: Context, api: ChatApi): MessagesSender {
            return MessagesSender(context, api, "customer")
        }

        // Bound to the "device" ChatApi, so its requests go through the AuthInterceptor.
        single<MessagesSender> {
            createMessagesSender(androidContext(), get(named("device")))
        }
    }

    val chatModule = module {
    }
}
