package com.synevik.library.ui.screens.chat.adapter.holders.base

import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.actions.MessageGroupPosition
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.DateFormatter
import com.synevik.library.helpers.visibleOrGone
import java.util.Date

/**
 * One bubble: the author's name at the start of a run, the content, and the time at its end.
 * Agents' bubbles use the incoming colors, the customer's the outgoing ones.
 */
internal abstract class BaseMessageViewHolder(
    view: View,
    protected val theme: HCChatAreaTheme,
    protected val listener: MessageListener
) : RecyclerView.ViewHolder(view), MessageBinder {

    protected var message: ChatMessage? = null
    private var lastSeenMessageId: Int? = null

    private val authorName: TextView? = view.findViewById(R.id.author_name)
    private val time: TextView? = view.findViewById(R.id.message_time)
    protected val content: FrameLayout? = view.findViewById(R.id.content_stub)

    protected val isAgent: Boolean get() = message?.type?.isAgent() == true

    protected val textColor: Int
        get() = color(if (isAgent) theme.incomingBubbleTextColor else theme.outcomingBubbleTextColor)

    override fun setLastSeenMessageId(id: Int?) {
        lastSeenMessageId = id
    }

    override fun bind(message: ChatMessage, showDate: Boolean, position: MessageGroupPosition) {
        this.message = message
        val agent = if (isAgent) listener.getMessageById(message.authorId) ?: listener.getCurrentMessage() else null
        authorName?.apply {
            text = message.authorName ?: agent?.name
            setTextColor(color(theme.authorNameColor))
            visibleOrGone(isAgent && !text.isNullOrEmpty() &&
                    (position == MessageGroupPosition.SINGLE || position == MessageGroupPosition.LAST))
        }
        time?.apply {
            val date = Date(message.timestamp)
            val clock = if (DateFormatter.is24HourFormat) "HH:mm" else "h:mm a"
            text = if (showDate) DateFormat.format("d MMM, $clock", date) else DateFormat.format(clock, date)
            setTextColor(color(theme.timeTextColor))
            visibleOrGone(message.timestamp > 0)
        }
        content?.background = GradientDrawable().apply {
            cornerRadius = 16 * itemView.resources.displayMetrics.density
            setColor(color(if (isAgent) theme.incomingBubbleColor else theme.outcomingBubbleColor))
        }
        itemView.setOnLongClickListener {
            listener.onLongClick(authorName?.text?.toString(), message, null)
            true
        }
        bindContent(message)
    }

    protected abstract fun bindContent(message: ChatMessage)

    protected fun color(res: Int) = ContextCompat.getColor(itemView.context, res)
}
