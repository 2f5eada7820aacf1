package com.synevik.library.chat.queue

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.synevik.library.data.LibraryFacade
import com.synevik.library.ui.BaseViewModel
import com.synevik.library.ui.chatlist.model.ChatSummary
import kotlinx.coroutines.launch

/**
 * The customer's chats, newest first, for the chats list.
 */
internal class ChatListViewModel(context: Context, repository: LibraryFacade) :
    BaseViewModel(context, repository) {

    val chatsLiveData = MutableLiveData<List<ChatSummary>>()

    fun loadChats() {
        launch {
            try {
                chatsLiveData.value = getRepository().loadChatsPage(0).sortedByDescending { it.timestamp }
            } catch (e: Exception) {
                e.printStackTrace()
                chatsLiveData.value = emptyList()
            }
        }
    }
}
