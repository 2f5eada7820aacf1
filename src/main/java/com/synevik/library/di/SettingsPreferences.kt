/*
 * Supplies Koin with settings SharedPreferences through the same providePreferences helper as the
 * client preferences, differing only in the name passed.
 */
package com.synevik.library.di

import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition of the settings preferences
internal object SettingsPreferences : (Scope, DefinitionParameters) -> SharedPreferences {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SharedPreferences =
        providePreferences(scope.androidContext(), "hc.sdk.settings.a")
}
