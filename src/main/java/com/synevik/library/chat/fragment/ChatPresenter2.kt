package com.synevik.library.chat.fragment

import com.synevik.library.data.LibraryFacade
import com.synevik.library.chat.actions.BroadcastData
import com.synevik.library.chat.actions.BroadcastData.BroadcastDataType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

internal class ChatPresenter2(
    private val repository: LibraryFacade,
    private val broadcastData: BroadcastData,
    private val listener: ChatPresenterListener
) : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    interface ChatPresenterListener {
        fun onChatUpdated()
    }

    /**
     * For MANUAL_CHAT the chat is marked read, and for TARGETED it is closed. Other types do
     * nothing. Exceptions are printed and swallowed, so the caller never sees a failure.
     */
    fun markMessagesRead() {
        launch {
            try {
                when (broadcastData.type) {
                    BroadcastDataType.MANUAL_CHAT -> repository.trackManualMessageOpened(broadcastData.id)
                    BroadcastDataType.TARGETED -> repository.trackAutoMessageOpened(broadcastData.id)
                    else -> {}
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Nothing is launched unless both type and broadcastClickId are non-null. The id acted on is
     * broadcastClickId, not broadcastData.id.
     */
    fun sendBroadcast(type: BroadcastDataType?, broadcastClickId: Int?) {
        if (broadcastClickId == null || type == null) return
        launch {
            try {
                when (type) {
                    BroadcastDataType.MANUAL_CHAT -> repository.trackManualMessageClicked(broadcastClickId)
                    BroadcastDataType.TARGETED -> repository.trackAutoMessageClicked(broadcastClickId)
                    else -> {}
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * onChatUpdated runs after a successful fetch for MANUAL_CHAT or TARGETED, and also for other
     * types that fetch nothing. A thrown exception skips it.
     */
    fun refreshCounters() {
        launch {
            try {
                when (broadcastData.type) {
                    BroadcastDataType.MANUAL_CHAT -> repository.trackManualMessageReplied(broadcastData.id)
                    BroadcastDataType.TARGETED -> repository.trackAutoMessageReplied(broadcastData.id)
                    else -> {}
                }
                listener.onChatUpdated()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
