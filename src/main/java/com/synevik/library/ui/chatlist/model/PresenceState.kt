/*
 * Carries a presence state for display, optionally with an integer value or the user who is
 * typing. Each constructor sets the state plus at most one extra, and every field is read-only
 * outside the class.
 */
package com.synevik.library.ui.chatlist.model

import com.synevik.library.repository.models.socket.TypingUser

internal class PresenceState() {
    var state: Presence = Presence.OFFLINE
        private set
    var value : Int = 0
        private set
    var typingUser: TypingUser? = null
        private set

    constructor(state: Presence) : this() {
        this.state = state
    }

    constructor(state: Presence, value: Int) : this() {
        this.state = state
        this.value = value
    }

    constructor(state: Presence, typingData: TypingUser) : this() {
        this.state = state
        typingUser = typingData
    }
}
