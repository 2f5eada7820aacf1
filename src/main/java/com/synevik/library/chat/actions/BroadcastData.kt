package com.synevik.library.chat.actions

import com.synevik.library.repository.models.remote.messages.NMessage

/**
 * The broadcast a message came from: a manual broadcast that opened a chat, or a targeted (auto)
 * message. Its opened/clicked/replied events are reported to the server under [id].
 */
internal data class BroadcastData(val type: BroadcastDataType, val id: Int) {

    enum class BroadcastDataType {
        MANUAL_CHAT,
        TARGETED
    }

    companion object {
        /** Null for a message that came from no agent's chat broadcast. */
        fun from(message: NMessage): BroadcastData? {
            val broadcast = message.broadcast ?: return null
            return when {
                message.isAgentBroadcastSendingOneOfTypeOne -> BroadcastData(BroadcastDataType.MANUAL_CHAT, broadcast.id)
                message.isAgentBroadcastSendingTwoOfTypeOne -> BroadcastData(BroadcastDataType.TARGETED, broadcast.id)
                else -> null
            }
        }
    }
}
