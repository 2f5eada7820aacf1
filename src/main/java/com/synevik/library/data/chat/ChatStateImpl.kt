/*
 * Keeps chat session state in plain mutable fields and an ArrayMap of participants, with nothing
 * persisted. All flags start false except visibility, which starts true.
 */
package com.synevik.library.data.chat

import androidx.collection.ArrayMap
import com.synevik.library.ui.chatlist.model.ChatParticipant

internal class ChatStateImpl : ChatState {

    private val agents = ArrayMap<Int, ChatParticipant>()

    override var isLoading: Boolean = false

    override var hasChats: Boolean = false

    override var isVisible: Boolean = true

    override var isWaitingMessageEnabled: Boolean = false

    override var isTeamOnline: Boolean = false

    override var isEndChatEnabled: Boolean = false

    override var label: String = ""

    override fun getAgents(): List<ChatParticipant> {
        // Returns a new list, so later putAgents calls do not change a list already handed out.
        return agents.values.toList()
    }

    /**
     * Resets only these four flags; loading, end-chat, label and agents keep their current
     * values.
     */
    override fun clear() {
        hasChats = false
        isTeamOnline = false
        isWaitingMessageEnabled = false
        isVisible = true
    }

    override fun putAgents(agents: Map<Int, ChatParticipant>) {
        // Merges rather than replaces: a repeated id overwrites its participant, and ids missing
        // from the argument are kept.
        this.agents.putAll(agents)
    }

    override fun getAgent(id: Int): ChatParticipant? {
        return agents[id]
    }

}
