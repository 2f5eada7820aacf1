/*
 * Builds a ChatPresenter from the Android context and two dependencies resolved from the scope,
 * each get() call resolving by the type of its constructor parameter.
 */
package com.synevik.library.di

import com.synevik.library.chat.fragment.ChatPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object VideoRepositoryFactory : (Scope, DefinitionParameters) -> ChatPresenter {
    override fun invoke(scope: Scope, params: DefinitionParameters): ChatPresenter {
        return ChatPresenter(
            scope.androidContext(),
            scope.get(),
            scope.get()
        )
    }
}
