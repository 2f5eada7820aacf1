/*
 * Registers a single LibraryFacade in Koin, assembled from the two ChatApi instances and from the
 * storages, settings, socket, chat state and message sender that other modules resolve.
 */
package com.synevik.library.di

import com.synevik.library.data.LibraryFacade
import com.synevik.library.network.api.ChatApi
import com.synevik.library.messages.MessagesSender
import com.synevik.library.data.prefs.domain.DomainStorage
import com.synevik.library.auth.session.SessionStorage
import com.synevik.library.data.prefs.settings.AdvancedSettingsRepository
import com.synevik.library.data.prefs.settings.OptionsStorage
import com.synevik.library.data.prefs.user.UserStorage
import com.synevik.library.data.chat.ChatState
import com.synevik.library.socket.SocketRepository
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val SdkModule = module {

    fun provideSdk(
        apiDevice: ChatApi,
        apiProduct: ChatApi,
        domainRepository: DomainStorage,
        secureRepository: SessionStorage,
        clientRepository: UserStorage,
        settingsRepository: OptionsStorage,
        advancedSettingsRepository: AdvancedSettingsRepository,
        socketRepository: SocketRepository,
        memoryRepository: ChatState,
        messagesSender: MessagesSender
    ): LibraryFacade = LibraryFacade(
        apiDevice,
        apiProduct,
        domainRepository,
        secureRepository,
        clientRepository,
        settingsRepository,
        advancedSettingsRepository,
        socketRepository,
        memoryRepository,
        messagesSender
    )

    // Both ChatApi arguments share one type, so only the qualifiers and the argument order
    // separate the device API from the organization API; swapping them would still compile. The
    // remaining arguments resolve by type, so each needs exactly one unqualified definition.
    single {
        provideSdk(
            get(named("device")),
            get(named("organization")),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
