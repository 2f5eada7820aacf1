/*
 * Builds a MainViewModel for Koin: androidContext() supplies the Context and scope.get() resolves
 * the second argument by the constructor's parameter type.
 */
package com.synevik.library.di

import com.synevik.library.ui.screens.main.MainViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainViewModelFactory : (Scope, DefinitionParameters) -> MainViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): MainViewModel {
        return MainViewModel(
            scope.androidContext(),
            scope.get()
        )
    }

}
