/*
 * Builds a coloured "who is typing" line from incoming typing events and pushes it to a Listener
 * whenever it changes. Each accepted user gets a TypingTimeout posted on a Handler; further events
 * for the same id repost that timeout, and when it fires the user is dropped and the text is
 * rebuilt. The text itself is computed on every read of agentTypingText from the current
 * typingUsers list.
 */
package com.synevik.library.chat.markdown

import android.content.Context
import android.os.Handler
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import androidx.annotation.ColorInt
import androidx.annotation.PluralsRes
import com.synevik.library.R
import com.synevik.library.repository.models.socket.TypingUser
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class TypingIndicator(
    private val context: Context,
    private val listener: Listener,
    private val delayMillis: Long = 2000L,
    @ColorInt private val color: Int? = null
) {

    /**
     * An empty list accepts every user id (see onUserTyping).
     */
    private val allowedIds = arrayListOf<Int>()

    var agentIds: List<Int> = ArrayList()
        private set

    @PluralsRes
    private val pluralsTyping: Int = R.plurals.hc_typing

    /**
     * Keyed by user id; an entry means that user is currently in typingUsers and has a timeout
     * scheduled.
     */
    private val pendingRunnables = SparseArray<Runnable>()

    private val typingUsers = arrayListOf<TypingUser>()

    private val handler: Handler = Handler()

    /**
     * Fires delayMillis after the last event for the user; the refreshed text is null once nobody
     * is left.
     */
    private inner class TypingTimeout(private val user: TypingUser) : Runnable {
        override fun run() {
            typingUsers.remove(user)
            pendingRunnables.remove(user.id)
            listener.onTypingTextChanged(agentTypingText)
        }
    }

    /**
     * Only unschedules the timeouts; the entries and typingUsers stay, so those users remain
     * listed until a new event for them reposts the stored runnable.
     */
    fun clearPendingCallbacks() {
        for (i in 0 until pendingRunnables.size()) {
            handler.removeCallbacks(pendingRunnables.valueAt(i))
        }
    }

    /**
     * Each read goes through TypingTextProperty.getValue, so the text is rebuilt from typingUsers
     * every time.
     */
    private val agentTypingText: SpannableString? by TypingTextProperty()

    private inner class TypingTextProperty : ReadWriteProperty<Any?, SpannableString?> {

        private var cachedText: SpannableString? = null

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: SpannableString?) {
            cachedText = value?.apply {
                color?.let {
                    setSpan(ForegroundColorSpan(it), 0, length, 256)
                }
            }
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): SpannableString? {
            if (typingUsers.isEmpty()) return null
            val name: String?
            if (typingUsers.size == 1 && agentIds.contains(typingUsers[0].id)) {
                name = getPluralText(resId = pluralsTyping, count = 0)
            } else {
                val typingNames = StringBuilder()
                // Takes the first word of each name, adds a comma after every name but the last
                // and a space after each; "Ana Lee" and "Bo Kim" give "Ana, Bo " followed by the
                // quantity string for 2.
                typingUsers.forEachIndexed { i, user ->
                    user.name.split(" ").firstOrNull()?.let {
                        typingNames.append(it)
                        if (i != typingUsers.size - 1) {
                            typingNames.append(",")
                        }
                        typingNames.append(" ")
                    }
                }
                val typingAppendix = getPluralText(resId = pluralsTyping, count = typingUsers.size)
                name = typingNames.append(typingAppendix).toString()
            }
            // The colour span, when set, covers the whole string.
            return SpannableString(name).apply {
                color?.let {
                    setSpan(ForegroundColorSpan(it), 0, name.length, 256)
                }
            }.also {
                cachedText = it
            }
        }
    }

    fun onUserTyping(user: TypingUser?) {
        user ?: return
        if (allowedIds.isNotEmpty() && !allowedIds.contains(user.id)) return

        val runnable = pendingRunnables.get(user.id)
        // A known id only gets its timeout restarted; the list and runnable keep the TypingUser
        // object from the first event for that id.
        if (runnable != null) {
            handler.removeCallbacks(runnable)
            handler.postDelayed(runnable, delayMillis)
        } else {
            val timeout = TypingTimeout(user).also {
                pendingRunnables.put(user.id, it)
            }
            handler.postDelayed(timeout, delayMillis)
            typingUsers.add(user)
        }
        // The listener is called on every accepted event, even when the text is unchanged.
        listener.onTypingTextChanged(agentTypingText)
    }

    private fun getPluralText(@PluralsRes resId: Int, count: Int): String {
        // The plural form is chosen by the locale's quantity rules for count.
        return context.resources.getQuantityString(resId, count)
    }

    interface Listener {
        fun onTypingTextChanged(text: SpannableString?)
    }

    fun addAllowedIds(vararg ids: Int) {
        allowedIds.addAll(ids.toList())
    }

    companion object
}
