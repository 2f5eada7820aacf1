/*
 * Holds how a chat participant, customer or agent, is shown in the chat list: name, initials,
 * avatar color and URL, email and status flags. Each secondary constructor fills a different
 * subset from a server customer, a server agent or a local HCUser and derives the initials from
 * the name; fields it skips keep their defaults. The companion supplies a fallback avatar color
 * that stays the same for a given id.
 */
package com.synevik.library.ui.chatlist.model

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.helpers.getInitials
import com.synevik.library.helpers.parseColorOrNull
import com.synevik.library.repository.models.remote.application.NApplicationAgent
import com.synevik.library.repository.models.remote.chats.chat_list_item.NCustomer
import com.synevik.library.url.processUrl

internal class ChatParticipant() {
    companion object AvatarColors {
        /**
         * Picks one of twelve fixed colors by id modulo 12; for example, id 14 gives index 2, the
         * third color. Kotlin rem keeps the sign, so a negative id such as -3 gives index -3,
         * falls outside the range and returns 0.
         */
        fun colorForId(id: Int): Int {
            val colors = arrayOf(
                    Color.parseColor("#1abc9c"),
                    Color.parseColor("#2ecc71"),
                    Color.parseColor("#3d9cdc"),
                    Color.parseColor("#f1c516"),
                    Color.parseColor("#e68127"),
                    Color.parseColor("#e75142"),
                    Color.parseColor("#374c61"),
                    Color.parseColor("#17b8ee"),
                    Color.parseColor("#ec6988"),
                    Color.parseColor("#9e5eb8"),
                    Color.parseColor("#6a67ce"),
                    Color.parseColor("#e03030")
            )
            return id.rem(12).let { index ->
                if (index in 0..colors.lastIndex) {
                    colors[index]
                } else {
                    0
                }
            }
        }
    }

    @ColorInt
    var color: Int = 0

    /**
     * Stays -1 when only the no-arg constructor has run.
     */
    var id = -1
        private set
    var avatar: Drawable? = null
    var name: String = ""
    /**
     * Remains "?" until a constructor computes initials from the name.
     */
    var initials: String = "?"
        private set
    var online: Boolean = true
        private set
    var active: Boolean = true
        private set
    var email: String? = null
        private set
    var avatarUrl: String? = null
        private set
    var agent: Boolean = false
        private set

    fun updateActive(activeUpdate: Boolean) {}


    /**
     * Takes the text before the first space. A blank name yields null, while a name that starts
     * with a space yields an empty string.
     */
    val firstName: String?
        get() = if (name.isBlank()) null else name.split(" ").firstOrNull()


    constructor(customer: NCustomer) : this() {
        id = customer.id
        customer.lastName
        name = customer.name ?: customer.defaultName
        initials = getInitials(name)
        customer.company
        customer.phone
        customer.location
        // When the customer has no color, or parseColorOrNull returns null, the id-based palette
        // color is used instead.
        color = customer.color?.let { parseColorOrNull(it) } ?: colorForId(customer.id)
        email = customer.email
        customer.lastSeen
        customer.active
    }

    /**
     * The only path that sets the avatar URL, the online, active and agent flags; the color always
     * comes from the palette.
     */
    constructor(agent: NApplicationAgent) : this() {
        id = agent.id
        name = agent.name
        initials = getInitials(name)
        avatarUrl = processUrl(0, url = agent.avatar)
        online = agent.online
        this.agent = agent.isAgent
        color = colorForId(agent.id)
        active = agent.active
    }

    /**
     * Keyed by the user's serverId. A null name becomes an empty string before the initials are
     * computed; color stays 0, while online and active keep their true defaults.
     */
    constructor(customer: HCUser) : this() {
        id = customer.serverId
        name = customer.name.orEmpty()
        initials = getInitials(name)
        email = customer.email
    }
}
