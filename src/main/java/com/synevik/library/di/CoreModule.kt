/*
 * Wires the networking graph into Koin: Gson, a cache, an auth interceptor, three OkHttpClient
 * variants, and the Retrofit APIs and video service built on them. Clients and APIs of the same
 * type are told apart by the qualifiers "device", "organization" and "auth", so every get of such
 * a type must name one. The auth interceptor talks through the "auth" API, whose client is built
 * without an interceptor, so resolving the interceptor never depends on itself.
 */
package com.synevik.library.di

import android.content.Context
import com.galrovan.library.api.VideoService
import com.google.gson.Gson
import com.synevik.library.network.api.AuthApi
import com.synevik.library.network.api.ChatApi
import com.synevik.library.interceptors.AuthInterceptor
import com.synevik.library.data.prefs.domain.DomainStorage
import com.synevik.library.auth.session.SessionStorage
import com.synevik.library.data.prefs.user.UserStorage
import com.synevik.library.helpers.AgentLog
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val CoreModule = module {

    fun provideCache(context: Context): Cache = context.cache

    fun provideOkHttpClient(
        context: Context,
        cache: Cache,
        authInterceptor: AuthInterceptor,
        gson: Gson
    ): OkHttpClient = OkHttpClientFactory.invoke(
        context = context,
        cache = cache,
        authInterceptor = authInterceptor,
        gson = gson
    )

    fun provideBasicOkHttpClient(context: Context, gson: Gson): OkHttpClient = OkHttpClientFactory.invoke(
        context = context,
        gson = gson
    )

    // All Retrofit APIs take this shared path, and the class token picks which interface
    // RetrofitFactory builds.
    fun <T> provideApi(factory: Gson, client: OkHttpClient, clazz: Class<T>): T =
        RetrofitFactory.invoke(factory, client, clazz)

    fun provideChatApi(factory: Gson, client: OkHttpClient): ChatApi =
        provideApi(factory, client, ChatApi::class.java)

    fun provideAuthApi(factory: Gson, client: OkHttpClient): AuthApi =
        provideApi(factory, client, AuthApi::class.java)

    fun provideVideoService(context: Context, client: OkHttpClient): VideoService {
        val builder = VideoService.Builder()
        builder.with(context)
        builder.httpClient(client)
        builder.enableCache(true)
        // The logging flag is read only once, when the service is built, because the service is a
        // single.
        builder.enableLog(AgentLog.isEnabled())
        return builder.build()
    }

    fun provideAuthInterceptor(
        api: AuthApi,
        domainRepository: DomainStorage,
        customerRepository: UserStorage,
        secureRepository: SessionStorage
    ): AuthInterceptor = AuthInterceptor(api, domainRepository, customerRepository, secureRepository)

    factory { provideCache(androidContext()) }
    single<Gson> { GsonFactory() }
    single { provideAuthInterceptor(get(named("auth")), get(), get(), get()) }
    factory(named("device")) { provideOkHttpClient(androidContext(), get(), get(), get()) }
    factory(named("organization")) {
        OkHttpClientFactory.invoke(
            context = androidContext(),
            cache = get(),
            authInterceptor = get(),
            gson = get()
        ) {
            // Only this client adds OrganizationInterceptor in addition to the auth interceptor;
            // it is otherwise built with the same arguments as the device client.
            addInterceptor(OrganizationInterceptor())
        }
    }
    factory(named("auth")) { provideBasicOkHttpClient(androidContext(), get()) }
    // Factories build a fresh client on each resolution, but these singles resolve a client only
    // once, so each API keeps the same client for its lifetime.
    single(named("device")) { provideChatApi(get(), get(named("device"))) }
    single(named("organization")) { provideChatApi(get(), get(named("organization"))) }
    single(named("auth")) { provideAuthApi(get(), get(named("auth"))) }
    // Uses the auth client, which is built without the AuthInterceptor.
    single { provideVideoService(androidContext(), get(named("auth"))) }
}
