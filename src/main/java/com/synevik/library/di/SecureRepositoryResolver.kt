/*
 * Builds the SessionStorage for Koin from the preferences registered under "secure" and the shared
 * Gson, through provideSecureRepository.
 */
package com.synevik.library.di

import android.content.SharedPreferences
import com.google.gson.Gson
import com.synevik.library.auth.session.SessionStorage
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin definition of the secure repository, backed by the "secure" preferences
internal object SecureRepositoryResolver : (Scope, DefinitionParameters) -> SessionStorage {
    /**
     * Koin fails here if no SharedPreferences is bound under that qualifier.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SessionStorage =
        provideSecureRepository(
            scope.get<SharedPreferences>(named("secure")),
            scope.get<Gson>()
        )
}
