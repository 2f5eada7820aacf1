package com.synevik.library.di

import com.synevik.library.core.SyneVikSession
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds a SyneVikSession. androidContext() throws if Koin was started without an Android
 * context.
 */
internal object CoreFactory : (Scope, DefinitionParameters) -> SyneVikSession {

    override fun invoke(scope: Scope, params: DefinitionParameters): SyneVikSession {
        return SyneVikSession(
            scope.androidContext(),
            scope.get()
        )
    }
}
