/*
 * Maps a server chat list item into a row model holding the customer as a ChatParticipant, the
 * chat status, an assigneeId taken from the chat's rating field, a notification flag and the ids
 * of the agents who communicated in the chat. Only the NChatData constructor fills these; the
 * no-arg constructor leaves every default.
 */
package com.synevik.library.ui.chatlist.model

import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData

internal class ChatListEntry() {
    var participant: ChatParticipant = ChatParticipant()
        private set
    val agentIds: MutableSet<Int> = mutableSetOf()

    var status: Int = 0
    var assigneeId: Int? = null
        private set
    var notifyEnabled: Boolean = false
        private set


    constructor(chat: NChatData) : this() {
        chat.id

        val timestamp = chat.heardFrom?.toMillis() ?: chat.lastMessageAt?.toMillis()

        status = chat.status
        chat.createdAt.toMillis()
        chat.lastMessageAt?.toMillis()
        chat.lastMessage?.let { ChatMessage(it) }
        participant = ChatParticipant(chat.customer)

        chat.closedBy
        chat.lastCustomerSubject
        chat.notes
        chat.closedAt?.toMillis()
        assigneeId = chat.rating
        chat.agent

        // A null online flag on the customer counts as false.
        notifyEnabled = chat.customer.online ?: false

        // A set is used, so an agent id that appears twice in the list is stored once; a null list
        // leaves the set empty.
        chat.communicatedAgents?.also { agentIds.addAll(it) }

    }
}
