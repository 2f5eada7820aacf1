package com.synevik.library.features.chat.notifications.repository

import android.content.Context
import com.synevik.library.data.LibraryFacade
import com.synevik.library.ui.BaseViewModel

/**
 * The chat's notifications model; the push receiver shows and groups the notifications themselves.
 */
internal class NotificationRepository(context: Context, repository: LibraryFacade) :
    BaseViewModel(context, repository)
