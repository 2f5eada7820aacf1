/*
 * Registers eight types with Koin, each as a factory definition backed by one of the function-type
 * objects, so every request gets a new instance built from the scope. setIsViewModel() flags each
 * definition as a ViewModel, including SyneVikSession and NotificationRepository, so Koin's
 * androidx viewModel lookups can resolve them.
 */
package com.synevik.library.di

import com.synevik.library.core.SyneVikSession
import com.synevik.library.chat.fragment.ChatPresenter
import com.synevik.library.features.chat.fragment.conversation.ChatViewModel
import com.synevik.library.ui.prechat.PreChatViewModel
import com.synevik.library.welcome.form.WelcomeFormViewModel
import com.synevik.library.features.chat.notifications.repository.NotificationRepository
import com.synevik.library.chat.queue.ChatListViewModel
import com.synevik.library.ui.screens.main.MainViewModel
import org.koin.androidx.viewmodel.dsl.setIsViewModel
import org.koin.core.module.Module

/**
 * This is a lambda with a Module receiver, so it takes effect only when run inside a module
 * builder or applied to an existing Module.
 */
internal val ViewModelModule: Module.() -> Unit = {

    factory<SyneVikSession>(definition = CoreFactory).setIsViewModel()
    factory<ChatPresenter>(definition = VideoRepositoryFactory).setIsViewModel()
    factory<ChatListViewModel>(definition = SupportRepositoryFactory).setIsViewModel()
    factory<PreChatViewModel>(definition = HomeRepositoryFactory).setIsViewModel()
    factory<MainViewModel>(definition = MainViewModelFactory).setIsViewModel()
    factory<WelcomeFormViewModel>(definition = ProfileRepositoryFactory).setIsViewModel()
    factory<NotificationRepository>(definition = NotificationRepositoryFactory).setIsViewModel()
    factory<ChatViewModel>(definition = ChatViewModelFactory).setIsViewModel()
}
