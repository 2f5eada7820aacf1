/*
 * Keeps the main chat screen's state in step with the library. While the view model lives it
 * listens to the message sender and the socket repository: a chat update records in the repository
 * that chats exist, and a settings change records the team's online flag. The listeners are added
 * at construction and removed in onCleared, so the repository holds no reference to a cleared view
 * model. resolveScreenState merges optional launch arguments with stored repository values into
 * the state the activity uses to pick fragments.
 */
package com.synevik.library.ui.screens.main

import android.content.Context
import com.synevik.library.ui.BaseViewModel
import com.synevik.library.data.LibraryFacade
import com.synevik.library.messages.MessagesSender
import com.synevik.library.socket.SocketRepository
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.socket.new_api.SSettings

internal class MainViewModel(
    context: Context,
    private val repository: LibraryFacade,
) : BaseViewModel(context, repository), MessagesSender.Listener, SocketRepository.Listener {

    class ChatScreenState(
        val chatOpen: Boolean,
        chatTag: String?,
        val chatId: Int?,
        val animated: Boolean
    )

    init {
        repository.messagesSender.addListener(this)
        repository.socketRepository.addListener(this)
    }

    fun reload() {
        repository.updateSocketSession()
    }

    override fun onCleared() {
        super.onCleared()
        repository.messagesSender.removeListener(this)
        repository.socketRepository.removeListener(this)
    }

    override fun onChatUpdated(chatData: NChatData) {
        repository.setHasChats(true)
    }

    override fun onTeamOnlineChanged(settings: SSettings) {
        repository.setTeamOnline(settings.online)
    }

    fun resolveScreenState(
        chatId: Int? = null,
        tag: String? = null,
        animated: Boolean? = null
    ): ChatScreenState {
        // Without an access token nothing may be opened, so the state is closed with no id and no
        // animation.
        return if (repository.secureRepository.getAccessToken() == null) {
            ChatScreenState(
                false,
                null,
                null,
                false,
            )
        } else {
            val available = isAvailable()
            // Explicit arguments win over repository values. For example, chatId null falls back
            // to the last chat id.
            val openTag = tag ?: repository.getChatScreen()
            val openChatId = chatId ?: repository.getLastChatId()
            val openAnimated = animated ?: repository.isLastChatBroadcast()

            // The tag falls back to the chats list when neither the argument nor the repository
            // supplies one.
            ChatScreenState(
                available,
                openTag ?: "HCChatsListFragment",
                openChatId,
                openAnimated,
            )
        }
    }

}
