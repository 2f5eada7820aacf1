/*
 * Declares in-memory chat session state: status and visibility flags, a header label, and chat
 * participants looked up by integer id.
 */
package com.synevik.library.data.chat

import com.synevik.library.ui.chatlist.model.ChatParticipant

internal interface ChatState {

    var isEndChatEnabled: Boolean

    var isVisible: Boolean

    var hasChats: Boolean

    var isTeamOnline: Boolean

    var isWaitingMessageEnabled: Boolean

    var isLoading: Boolean

    var label: String

    fun putAgents(agents: Map<Int, ChatParticipant>)

    fun getAgent(id: Int): ChatParticipant?

    fun getAgents(): List<ChatParticipant>

    fun clear()
}
