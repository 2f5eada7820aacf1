package com.synevik.library.features.chat.fragment.conversation

import android.content.Context
import com.synevik.library.data.LibraryFacade
import com.synevik.library.ui.BaseViewModel

/**
 * The conversation screen's model; ChatPresenter does the chat screen's work.
 */
internal class ChatViewModel(context: Context, repository: LibraryFacade) :
    BaseViewModel(context, repository)
