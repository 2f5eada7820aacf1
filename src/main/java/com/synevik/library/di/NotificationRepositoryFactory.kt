/*
 * Creates a new NotificationRepository each time Koin invokes it, passing the Android context and
 * a dependency fetched from the same scope.
 */
package com.synevik.library.di

import com.synevik.library.features.chat.notifications.repository.NotificationRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NotificationRepositoryFactory : (Scope, DefinitionParameters) -> NotificationRepository {
    /**
     * Resolution throws if the scope has no definition for the second parameter's type.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): NotificationRepository {
        return NotificationRepository(
            scope.androidContext(),
            scope.get()
        )
    }

}
