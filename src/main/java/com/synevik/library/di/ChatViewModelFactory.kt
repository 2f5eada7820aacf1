/*
 * Supplies Koin with a ChatViewModel built from the Android context and one dependency looked up
 * in the calling scope.
 */
package com.synevik.library.di

import com.synevik.library.features.chat.fragment.conversation.ChatViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChatViewModelFactory : (Scope, DefinitionParameters) -> ChatViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): ChatViewModel {
        // The type of the second argument comes from the constructor's parameter, and params is
        // never read.
        return ChatViewModel(
            scope.androidContext(),
            scope.get()
        )
    }
}
