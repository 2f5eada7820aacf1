/*
 * Supplies Koin with client SharedPreferences by calling providePreferences with the Android
 * context and a fixed name; the definition parameters are ignored.
 */
package com.synevik.library.di

import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition of the client preferences
internal object ClientPreferences : (Scope, DefinitionParameters) -> SharedPreferences {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SharedPreferences =
        providePreferences(scope.androidContext(), "hc.sdk.client")
}
