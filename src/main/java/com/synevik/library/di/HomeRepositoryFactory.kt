/*
 * Builds a PreChatViewModel for Koin from the Android context and one dependency resolved from the
 * scope, ignoring any definition parameters passed at lookup.
 */
package com.synevik.library.di

import com.synevik.library.ui.prechat.PreChatViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeRepositoryFactory : (Scope, DefinitionParameters) -> PreChatViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): PreChatViewModel {
        return PreChatViewModel(
            scope.androidContext(),
            scope.get()
        )
    }
}
