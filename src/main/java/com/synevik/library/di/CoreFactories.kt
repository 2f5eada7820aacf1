package com.synevik.library.di

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.synevik.library.core.SyneVik
import com.synevik.library.helpers.AgentLog
import com.synevik.library.interceptors.AuthInterceptor
import com.synevik.library.interceptors.SecureInterceptor
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.time.TimeData
import com.synevik.library.repository.remote.deserializers.NMessageItemDeserializer
import com.synevik.library.repository.remote.deserializers.TimeDataDeserializer
import com.synevik.library.utils.gson.LowercaseEnumTypeAdapterFactory
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** The app's 10 MiB HTTP cache in its cache directory. */
internal val Context.cache: Cache
    get() = Cache(cacheDir, 10L * 1024 * 1024)

/**
 * Builds the library's OkHttp clients: timeouts, the cache and the auth interceptor when given,
 * full logging while AgentLog is on, then whatever [configure] adds.
 */
internal object OkHttpClientFactory {
    operator fun invoke(
        context: Context,
        cache: Cache? = null,
        authInterceptor: AuthInterceptor? = null,
        gson: Gson,
        configure: OkHttpClient.Builder.() -> Unit = {}
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.MINUTES)
        cache?.let { builder.cache(it) }
        authInterceptor?.let { builder.addInterceptor(it) }
        if (AgentLog.isEnabled()) {
            builder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
        }
        return builder.apply(configure).build()
    }
}

/** Builds a Retrofit API on the library's server and [client]. */
internal object RetrofitFactory {
    operator fun <T> invoke(gson: Gson, client: OkHttpClient, clazz: Class<T>): T =
        Retrofit.Builder()
            .baseUrl(AppModules.serverUrl ?: "https://_dps_.chatservice.${AppModules.domainSuffix}")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(client)
            .build()
            .create(clazz)
}

/** The Gson that reads the server's times and messages. */
internal object GsonFactory {
    operator fun invoke(): Gson = GsonBuilder()
        .registerTypeAdapter(TimeData::class.java, TimeDataDeserializer())
        .registerTypeAdapter(NMessage::class.java, NMessageItemDeserializer())
        .registerTypeAdapterFactory(LowercaseEnumTypeAdapterFactory())
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .create()
}

/**
 * Signs requests as the application (product id and secret), like SecureInterceptor, with the
 * session storage of the library's Koin application.
 */
internal class OrganizationInterceptor :
    Interceptor by SecureInterceptor(SyneVik.koinApp.koin.get())
