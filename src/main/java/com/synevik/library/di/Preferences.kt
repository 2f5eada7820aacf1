package com.synevik.library.di

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.synevik.library.auth.session.PrefsSessionStorage
import com.synevik.library.auth.session.SessionStorage

/**
 * The library's private preferences file [name].
 */
internal fun providePreferences(context: Context, name: String): SharedPreferences =
    context.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * The session storage kept in [preferences].
 */
internal fun provideSecureRepository(preferences: SharedPreferences, gson: Gson): SessionStorage =
    PrefsSessionStorage(preferences, gson)
