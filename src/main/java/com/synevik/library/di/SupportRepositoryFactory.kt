/*
 * Builds a ChatListViewModel from the Android context and a dependency that Koin resolves from the
 * requesting scope by its inferred type.
 */
package com.synevik.library.di

import com.synevik.library.chat.queue.ChatListViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SupportRepositoryFactory : (Scope, DefinitionParameters) -> ChatListViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): ChatListViewModel {

        return ChatListViewModel(
            scope.androidContext(),
            scope.get()
        )
    }
}
