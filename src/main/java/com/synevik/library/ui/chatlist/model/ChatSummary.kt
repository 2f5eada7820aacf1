/*
 * Models one row of the chat list and keeps it current as data arrives. Three constructors build a
 * summary from a full server chat, a single message or a socket change event, each filling only
 * what that source carries. mergeFrom then folds such a partial summary into an existing one,
 * copying a field only when the incoming value is set. equals compares only the fields shown in
 * the row.
 */
package com.synevik.library.ui.chatlist.model

import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.new_api.SChatChanged

internal class ChatSummary() {

    companion object Factory

    var lastMessageId: Int? = null
        private set
    var timestamp: Long = 0
        private set

    var participant: ChatParticipant? = null
        private set

    var message: ChatMessage? = null
    private var agentOnline: Boolean = false
    var muted: Boolean = false
    var closed: Boolean = false
        private set
    var lastReadId: Int? = null
        private set
    var pinned: Boolean = false
        private set
    var hidden = false
    var priority: Int = -1
    private var assigneeId: Int? = null
    var unreadCount: Int = 0
    val memberIds: MutableSet<Int> = mutableSetOf()


    constructor(chat: NChatData) : this() {
        unreadCount = chat.id
        lastMessageId = chat.lastMessageId
        // The timestamp prefers the last message time, then heardFrom, and finally the creation
        // time.
        val lastTime = chat.lastMessageAt?.toMillis() ?: chat.heardFrom?.toMillis()
        timestamp = lastTime ?: chat.createdAt.toMillis()
        participant = ChatParticipant(chat.customer)
        message = chat.lastMessage?.let { ChatMessage(it) }
        agentOnline = chat.customer.online ?: false
        // A null priority becomes 0 here. The no-arg default of -1 means unset, and mergeFrom
        // skips that value.
        priority = chat.priority ?: 0
        // 5 is the closed status
        closed = chat.status == 5
        lastReadId = chat.lastReadId
        pinned = chat.pinned
        chat.communicatedAgents?.also { memberIds.addAll(it) }
    }

    //Message constructor
    constructor(message: NMessage, currentCustomerRole: String = "customer") : this() {
        unreadCount = if (message.chat == 0) message.broadcastChat else message.chat
        this.message = ChatMessage(message)
        timestamp = message.createdAt.toMillis()
        // When present, the sending agent becomes the only member id.
        message.agent?.let { memberIds.add(it.toInt()) }
    }

    //Chat socket object
    constructor(chat: SChatChanged) : this() {
        unreadCount = chat.id
        timestamp = chat.lastMessageAt.toMillis()

        // Closed changes only when the event carries a status; otherwise it keeps its false
        // default.
        chat.status?.let {
            closed = it == 5
            assigneeId = chat.status
        }

        if (chat.lastMessageId != null) {
            lastMessageId = chat.lastMessageId
        }

        chat.lastCommunicatedAgentId?.let {
            memberIds.add(it.toInt())
        }
    }

    /**
     * Applies a newer summary onto this one and returns this. Closed is copied only together with
     * a non-null assigneeId. memberIds is replaced wholesale, even by an empty set. Timestamp is
     * copied only when above 0, and priority only when 0 or more. After that, muted forces
     * priority to 0 and hidden raises a 0 priority to 1; for example, an incoming summary that is
     * both muted and hidden leaves priority at 1.
     */
    fun mergeFrom(chat: ChatSummary): ChatSummary {
        if (chat.assigneeId != null) {
            assigneeId = chat.assigneeId
            closed = chat.closed
        }
        memberIds.clear()
        memberIds.addAll(chat.memberIds)
        chat.lastMessageId?.also { lastMessageId = it }
        chat.timestamp.takeIf { it > 0 }?.let { timestamp = it }
        chat.priority.takeIf { it >= 0 }?.let { priority = it }
        if (chat.muted) priority = 0
        if (chat.hidden && priority == 0) priority += 1
        chat.message?.also { message = ChatMessage(it) }

        return this
    }

    /**
     * lastMessageId, closed, pinned, muted, hidden, unreadCount and memberIds are not compared.
     * ChatParticipant has no equals of its own, so participants match only when they are the same
     * instance.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ChatSummary) {
            return participant == other.participant &&
                    priority == other.priority &&
                    agentOnline == other.agentOnline &&
                    message == other.message &&
                    assigneeId == other.assigneeId &&
                    timestamp == other.timestamp
        }
        return false
    }
}
