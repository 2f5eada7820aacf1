/*
 * Builds a WelcomeFormViewModel from the Android context and one dependency resolved by Koin;
 * because it is a function-type object, it can be passed directly as a definition.
 */
package com.synevik.library.di

import com.synevik.library.welcome.form.WelcomeFormViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProfileRepositoryFactory : (Scope, DefinitionParameters) -> WelcomeFormViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): WelcomeFormViewModel {
        return WelcomeFormViewModel(
            scope.androidContext(),
            scope.get()
        )
    }

}
