/*
 * Batches chat list updates, keyed by a summary's unreadCount value, and reports them to a
 * ChatListener after a 500 ms delay. Chats and messages both go through scheduleTimeout, which
 * runs a background coroutine. That coroutine finds or builds a PendingChat, merges the update
 * into it, stores it in pendingTasks and posts it on the handler. When a PendingChat runs, the
 * chatIds set decides whether the listener hears onChatAdded or onChatRemoved.
 */
package com.synevik.library.chat.queue

import android.os.Handler
import android.util.SparseArray
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.ui.chatlist.model.ChatSummary
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

internal class ChatQueue(private val listener: ChatListener) : CoroutineScope {
    companion object ChatQueueCompanion

    /**
     * Handler() binds to the Looper of the thread that constructs ChatQueue, so PendingChat
     * callbacks run there.
     */
    private val handler = Handler()

    /**
     * Holds one PendingChat per id, under the same unreadCount key used in scheduleTimeout, until
     * its callback removes it.
     */
    private val pendingTasks = SparseArray<PendingChat>()

    /**
     * Ids already reported through onChatAdded; the next flush for such an id reports
     * onChatRemoved instead.
     */
    private val chatIds by lazy { mutableSetOf<Int>() }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    @Synchronized
    fun queueChat(chat: ChatSummary) {
        // Either branch schedules the chat the same way; chatIds membership only matters later,
        // when the PendingChat runs.
        if (isNotQueued(chat.unreadCount)) {
            enqueueMessage(chat)
        } else {
            enqueueChat(chat)
        }
    }

    @Synchronized
    fun addChat(chat: ChatSummary) {
        listener.onChatUpdated(chat)
    }

    @Synchronized
    fun onMessage(message: ChatSummary) {
        // A message has no chat, so its id comes from message.unreadCount and only its message
        // field is applied.
        scheduleTimeout(chat = null, message = message)
    }

    fun addChatIds(chatsId: List<Int>) {
        chatIds.addAll(chatsId)
    }

    fun clearChatIds() {
        chatIds.clear()
    }

    private fun enqueueMessage(chat: ChatSummary) {
        scheduleTimeout(chat, message = null)
    }

    private fun enqueueChat(chat: ChatSummary) {
        scheduleTimeout(chat, message = null)
    }

    private fun isNotQueued(i: Int) = !chatIds.contains(i)

    // Collects updates for a chat and hands the result to the listener after a short delay.
    private fun scheduleTimeout(chat: ChatSummary?, message: ChatSummary?) {
        // A chat with unreadCount 7 uses id 7; if both arguments are null, nothing is scheduled.
        val id = chat?.unreadCount ?: message?.unreadCount
        if (id != null) {
            // @Synchronized on the callers covers only the launch; this body runs later on
            // Dispatchers.Default, outside that lock.
            launch {
                var chatListItem: PendingChat? = pendingTasks.get(id)
                if (chatListItem == null) {
                    handler.removeCallbacks(chatListItem)
                    // Only the first update for an id loads a copy from the listener, falling back
                    // to the passed chat.
                    val item = (listener.loadChat(id) ?: chat)
                    chatListItem = item?.let {
                        // When it fires, an unseen id is reported as added and recorded, then the
                        // entry is dropped so the next update starts again with loadChat.
                        PendingChat(it) { newChat ->
                            if (isNotQueued(newChat.unreadCount)) {
                                listener.onChatAdded(newChat)
                                chatIds += newChat.unreadCount
                            } else {
                                listener.onChatRemoved(newChat)
                            }
                            handler.removeCallbacks(pendingTasks[it.unreadCount])
                            pendingTasks.remove(it.unreadCount)
                        }
                    }
                }
                // A chat is merged into the pending copy, while a message only replaces its
                // message; a null message changes nothing.
                if (chat != null) {
                    chatListItem?.updateChat(chat)
                } else {
                    val msg = message?.message
                    if (msg != null) {
                        chatListItem?.applyMessage(msg)
                    }
                }
                pendingTasks.put(id, chatListItem)
                // The delay lets later updates for the same id merge into this PendingChat before
                // the listener sees it.
                handler.postDelayed(chatListItem, 500L)
            }
        }
    }

    inner class PendingChat(
        chatListItem: ChatSummary,
        private val onMessageOrTimeOut: (ChatSummary) -> Unit
    ) : Runnable {

        private var chat: ChatSummary = chatListItem

        fun applyMessage(message: ChatMessage) {
            chat.message = message
        }

        override fun run() {
            onMessageOrTimeOut(chat)
        }

        fun updateChat(chat: ChatSummary) {
            // The merged result replaces the held summary, so each later merge builds on the
            // earlier ones.
            this.chat = this.chat.mergeFrom(chat)
        }
    }

    interface ChatListener {
        fun onChatUpdated(chat: ChatSummary)
        fun onChatAdded(chat: ChatSummary)
        fun onChatRemoved(chat: ChatSummary)
        /**
         * Suspending, because it is called from the coroutine in scheduleTimeout.
         */
        suspend fun loadChat(chatId: Int): ChatSummary?
    }
}
