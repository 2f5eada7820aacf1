/*
 * Keeps an in-memory list of ChatMessage items for a RecyclerView, optionally followed by one
 * loading row, and turns each message type into a view holder with a per-type content layout.
 * Every list change builds a new list and clears grouping on the items whose neighbours changed.
 * DiffUtil then compares that list with the current one and dispatches the updates. Binding
 * recomputes each message's group position and day-divider flag from its neighbours at position-1
 * and position+1. Agent and customer bubble views are inflated ahead in the background into two
 * pools that item creation drains, and item-decoration spacing is derived from the bound group
 * position.
 */
package com.synevik.library.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.convertDpToPixel
import com.synevik.library.helpers.DateFormatter
import com.synevik.library.diff.ItemDiffCallback
import com.synevik.library.logging.DebugLog
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.actions.MessageGroupPosition
import com.synevik.library.chat.actions.MessageType
import com.synevik.library.ui.screens.chat.adapter.holders.FileMessageViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.ImageMessageViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.KbMessageViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.LoadingViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.SystemMessageViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.TextMessageViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.VideoMessageViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.base.AttachmentAwareViewHolder
import com.synevik.library.ui.screens.chat.adapter.holders.base.MessageBinder
import com.synevik.library.ui.screens.chat.adapter.layouts.MessageRenderer
import com.synevik.library.utils.views.recycler.decorations.MessageViewProvider

/**
 * The parent ViewGroup's context is used for inflation, the pools and dp conversion; isAgent only
 * changes the top spacing of the first row.
 */
internal class MessageListAdapter(private val parent: ViewGroup,
                         private val chatAreaTheme: HCChatAreaTheme,
                         private val isAgent: Boolean,
                         private val listener: MessageListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    MessageViewProvider {

    /**
     * Backing list of messages; the loading row is never stored here, it only adds one to the
     * count.
     */
    private val messages: MutableList<ChatMessage> = mutableListOf()
    /**
     * When true, one extra row at index messages.size shows loading.
     */
    private var loading: Boolean = false

    /**
     * Handed to each MessageBinder just before it binds.
     */
    private var lastSeenMessageId: Int? = null

    /** The list's width in px, once it has been laid out; 0 before. */
    private var listWidth: Int = 0

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(parent.context) }
    private val messageRenderer: MessageRenderer = MessageRenderer(parent.context)

    /**
     * Pools of pre-inflated bubble views, filled by the async inflater callback and drained by
     * obtainItemView from the front.
     */
    private val agentViewPool = mutableListOf<View>()
    private val userViewPool = mutableListOf<View>()

    private val asyncInflater = AsyncLayoutInflater(parent.context)

    /**
     * Starts four background inflations for each bubble kind so the first rows can take views from
     * the pools.
     */
    init {
        prefetchViews(false)
        prefetchViews(true)
    }

    /**
     * Appends [data] at the end of the list
     */
    fun appendMessages(data: List<ChatMessage>) {
        // The diff is calculated before the stored list changes, comparing the current items with
        // their plain concatenation with data.
        val result = DiffUtil.calculateDiff(ItemDiffCallback(messages, messages + data))
        val previousSize = messages.size

        val extendedMessages = ArrayList(messages)
        extendedMessages.addAll(data) // add data to the end of list

        // Only the first appended item has its grouping cleared, since it is the one that gains a
        // new neighbour.
        resetGroupPosition(previousSize, extendedMessages)

        messages.clear()
        messages.addAll(extendedMessages)
        // Dispatch happens after messages holds the new content, so the RecyclerView reads the
        // updated items.
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        // For example, 5 messages while loading gives 6 rows, and row 5 is the loading row.
        return messages.size + (if(loading) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        if(loading && position == itemCount - 1) {
            return MessageType.LOADING.value
        }
        val message = getMessage(position)
        // A position with no message maps to NONE.
        return message?.type?.value ?: MessageType.NONE.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type that no branch below claims gets a LoadingViewHolder.
        val type = MessageType.fromValue(viewType)

        val view = createItemView(parent, type)

        return when {
            type.isText() -> TextMessageViewHolder(view, chatAreaTheme, listener)
            type.isVideo() -> VideoMessageViewHolder(view, chatAreaTheme, listener)
            type.isImage() -> ImageMessageViewHolder(view, chatAreaTheme, listener)
            type.isFile() -> FileMessageViewHolder(view, chatAreaTheme, listener)
            type.isKb() -> KbMessageViewHolder(view, chatAreaTheme, listener)
            type.isSystem() -> SystemMessageViewHolder(view, chatAreaTheme, listener)
            else -> LoadingViewHolder(view, chatAreaTheme)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // System holders only need the message itself, so grouping and the date flag are not
        // computed for them.
        if (holder is LoadingViewHolder) return

        val current = getMessage(position) ?: return

        if (holder is SystemMessageViewHolder) {
            holder.bind(current)
            return
        }

        // getMessage returns null outside the list, so the first and last items have a missing
        // neighbour and are never grouped on that side.
        val next = getMessage(position + 1)
        val prev = getMessage(position - 1)

        val newDay = !DateFormatter.isSameDay(current.timestamp, next?.timestamp)
        if(newDay) {
            DebugLog.debug("NEw day", "${current.timestamp}, ${next?.timestamp}")
        }
        val groupedWithNext = isGroupedWith(current, next)
        val groupedWithPrev = isGroupedWith(prev, current)

        // Grouped on neither side gives SINGLE, only with prev gives FIRST, both gives MIDDLE, and
        // only with next gives LAST. The result is stored on the message so getItemBottomSpacing
        // can read it later.
        current.groupPosition = when {
            !groupedWithNext && !groupedWithPrev -> MessageGroupPosition.SINGLE
            !groupedWithNext && groupedWithPrev -> MessageGroupPosition.FIRST
            groupedWithNext && groupedWithPrev -> MessageGroupPosition.MIDDLE
            groupedWithNext && !groupedWithPrev -> MessageGroupPosition.LAST
            else -> MessageGroupPosition.SINGLE
        }
        current.isShowDate = newDay

        if (holder is MessageBinder) {
            holder.setLastSeenMessageId(lastSeenMessageId)
            holder.bind(current, newDay, current.groupPosition)
        }
    }

    /**
     * Replaces the matching message with [message] merged into it if it exists or
     * prepends [message] if not
     */
    fun addOrUpdateMessage(message: ChatMessage) {
        // The lookup matches by id or text (see indexOfMessage); a miss gives -1, and the message
        // is then added at the top instead.
        val updatingIndex = indexOfMessage(message, messages)
        DebugLog.debug("MessagesChanges", "addOrUpdate: index ($updatingIndex), ${getMessage(updatingIndex)}")
        if(updatingIndex < 0 || updatingIndex >= itemCount) {
            prependMessage(message)
        } else {
            val newMessages = ArrayList(messages)
            val currentMessage = newMessages[updatingIndex]

            // The merge result replaces the stored item in the new list, so the current list keeps
            // its element until the diff runs.
            val newMessage = currentMessage.merge(message)
            DebugLog.debug("MessagesChanges", "newMessage: $newMessage")
            newMessages[updatingIndex] = newMessage

            // The item after the updated one has its grouping cleared because its neighbour
            // changed.
            resetGroupPosition(updatingIndex + 1, newMessages)
            newMessages.sortedWith(DescendingTimeComparator())

            replaceMessages(newMessages)
        }
    }

    fun removeMessage(message: ChatMessage) {
        val deletingIndex = indexOfMessage(message, messages)
        DebugLog.debug("MessagesChanges", "delete: index ($deletingIndex), ${getMessage(deletingIndex)}")
        // Out-of-range indexes, including -1 for no match, leave the list unchanged.
        if(deletingIndex < 0 || deletingIndex >= itemCount) return
        messages.removeAt(deletingIndex)
        // Removal is notified at once, so the diff that follows only has to cover the neighbours
        // whose grouping is cleared.
        this.notifyItemRemoved(deletingIndex)

        val newMessages = ArrayList(messages)
        // After removal, indexes deletingIndex and deletingIndex-1 hold the two items that became
        // adjacent. getOrNull turns either reset into a no-op when that index does not exist, e.g.
        // -1 after deleting the first item.
        resetGroupPosition(deletingIndex, newMessages)
        resetGroupPosition(deletingIndex - 1, newMessages)
        replaceMessages(newMessages)
    }

    /**
     * The loading row sits at messages.size, so turning loading on inserts a row there and turning
     * it off removes it; passing the current value notifies nothing.
     */
    fun setLoading(isLoading: Boolean) {
        val previous = loading
        if(previous != isLoading) {
            loading = isLoading
            if (previous) {
                notifyItemRemoved(messages.size)
            } else {
                notifyItemInserted(messages.size)
            }
        }else if(isLoading && previous != isLoading){
            notifyItemChanged(itemCount-1)
        }
    }

    fun clearMessages() {
        val diff = messages.size
        messages.clear()
        // Uses the size taken before clearing; the loading row, if shown, stays.
        notifyItemRangeRemoved(0, diff)
    }

    /**
     * Each matching item is swapped for a new ChatMessage with isRead set, so DiffUtil sees a
     * different object. Because isGroupedWith compares isRead, read and unread neighbours stop
     * grouping.
     */
    fun markMessagesRead(messagesIds: List<Int>) {
        val updatedMessages = ArrayList(messages)
        for(i in 0 until updatedMessages.size) {
            val message = updatedMessages[i]
            if(messagesIds.contains(message.id)) {
                updatedMessages.removeAt(i)
                val newMessage = ChatMessage(message)
                newMessage.isRead = true
                updatedMessages.add(i, newMessage)
            }
        }
        replaceMessages(updatedMessages)
    }

    fun setListWidth(width: Int) {
        listWidth = width
    }

    fun setLastSeenMessageId(id: Int?) {
        lastSeenMessageId = id
    }

    /**
     * Returns -1 when the list is empty.
     */
    fun getFirstMessageId(): Int = messages.getOrNull(0)?.id ?: -1

    private fun prependMessage(message: ChatMessage) {
        val newMessages = ArrayList(messages)
        // The new message goes to index 0, and the item that was first, now at index 1, has its
        // grouping cleared.
        newMessages.add(0, message)

        resetGroupPosition(1, newMessages)
        // MessageTimeComparator orders by timestamp descending, newest first.
        newMessages.sortWith(MessageTimeComparator())

        replaceMessages(newMessages)
    }

    /**
     * Shared path for every list change: diff against the current list, swap the contents, then
     * dispatch.
     */
    private fun replaceMessages(newMessages: List<ChatMessage>) {
        val result = DiffUtil.calculateDiff(ItemDiffCallback(messages, newMessages))
        messages.clear()
        messages.addAll(newMessages)
        result.dispatchUpdatesTo(this)
    }

    private fun createItemView(parent: ViewGroup, type: MessageType): View {
        val itemView = obtainItemView(parent, type)
        if (!(type.isLoading() && type.isSystem())) {
            // The content layout for the type is inflated into the content_stub frame of the outer
            // view when that frame exists.
            @LayoutRes val layout = messageRenderer.contentLayoutFor(type)
            val contentStub = itemView.findViewById<FrameLayout>(R.id.content_stub)
            if (contentStub != null) {
                contentStub.addView(inflater.inflate(layout, contentStub, false))
            }
        }
        return itemView
    }

    private fun obtainItemView(parent: ViewGroup, type: MessageType): View {
        // Types that are neither agent nor customer get their own layout inflated synchronously;
        // agent and customer types share the pooled bubble layouts.
        return if (!type.isAgent() && !type.isCustomer()) {
            inflater.inflate(messageRenderer.layoutFor(type), parent, false)
        } else {
            val isAgent = type.isAgent()
            var customParent: MutableList<View> = if (isAgent) agentViewPool else userViewPool

            // An empty pool triggers four more background inflations. These finish asynchronously,
            // so this call can still fall back to the synchronous inflation below.
            if(customParent.size < 1)
                prefetchViews(isAgent)

            if (customParent.isNotEmpty()) {
                val view = customParent[0]
                customParent.remove(view)

                view
            } else inflater.inflate(messageRenderer.bubbleLayoutFor(isAgent), parent, false)
        }
    }

    /**
     * Inflates bubble views in the background and keeps them in the pool for later use
     */
    private fun prefetchViews(isAgent: Boolean) {
        @LayoutRes val layout = messageRenderer.bubbleLayoutFor(isAgent)
        var customParent = if (isAgent) agentViewPool else userViewPool

        // Each callback appends to the pool captured here, and AsyncLayoutInflater runs it on the
        // main thread.
        for (i in 0 until 4)
            asyncInflater.inflate(layout, parent) { view, _, _ ->
                customParent.add(view)
            }
    }

    /**
     * Checks whether messages can be grouped: same author, same read state and same day
     * @return true if messages can be grouped
     */
    private fun isGroupedWith(first: ChatMessage?, second: ChatMessage?): Boolean {
        // Grouping also needs the same authorName, not only the same authorId.
        return first != null && second != null && first.authorId == second.authorId &&
                first.authorName == second.authorName && first.isRead == second.isRead && DateFormatter.isSameDay(first.timestamp, second.timestamp)
    }

    private fun getMessage(position: Int): ChatMessage? {
        return messages.getOrNull(position)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if(holder is AttachmentAwareViewHolder) {
            holder.onAttached()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if(holder is AttachmentAwareViewHolder) {
            holder.onDetached()
        }
    }

    /**
     * Finds the message by its non-zero id or by its non-blank text
     * @return index of the message or -1
     */
    private fun indexOfMessage(message: ChatMessage, source: List<ChatMessage>): Int {
        for(i in 0 until source.size) {
            val current = source[i]
            // Id 0 never matches by id. A non-blank incoming text matches any item with the same
            // text, and the first match by index wins.
            if(current.id != 0 && current.id == message.id ||
                message.text.isNotBlank() && current.text == message.text)
                return i
        }
        return -1
    }

    override fun getItemTopSpacing(position: Int): Int {
        // Only position 0 gets top spacing: 26dp in the agent view and 10dp otherwise.
        return if (isAgent && position == 0) {
            parent.context.convertDpToPixel(26)
        } else if (!isAgent && position == 0) {
            parent.context.convertDpToPixel(10)
        } else {
            0
        }
    }

    override fun getItemBottomSpacing(position: Int): Int {
        val message = try {
            getMessage(position)
        } catch (e: Exception) {
            null
        }

        // Loading, system and missing rows get no bottom spacing. MIDDLE and LAST get 3dp and
        // every other group position gets 10dp, using the value stored by the last bind.
        return if (message != null && message.type != MessageType.LOADING && message.type != MessageType.SYSTEM) {
            val messagePosition = message.groupPosition

            if (messagePosition == MessageGroupPosition.MIDDLE || messagePosition == MessageGroupPosition.LAST) {
                parent.context.convertDpToPixel(3)
            } else {
                parent.context.convertDpToPixel(10)
            }

        } else {
            0
        }
    }

    /**
     * Puts a new ChatMessage, built from the item at the index and with groupPosition NONE, in
     * that item's place; an index outside the list does nothing.
     */
    private fun resetGroupPosition(indexToReset: Int, newMessages: ArrayList<ChatMessage>) {
        val updatedMessage = newMessages.getOrNull(indexToReset)
        if(updatedMessage != null) {
            val messageToReplace = ChatMessage(updatedMessage)
            messageToReplace.groupPosition = MessageGroupPosition.NONE

            newMessages.removeAt(indexToReset)
            newMessages.add(indexToReset, messageToReplace)
        }
    }


    /**
     * Orders by timestamp, newest first.
     */
    class DescendingTimeComparator : Comparator<ChatMessage> {
        override fun compare(left: ChatMessage, right: ChatMessage): Int = compareValues(
            right.timestamp,
            left.timestamp
        )
    }

    /**
     * Same ordering as DescendingTimeComparator: newer timestamps sort before older ones.
     */
    class MessageTimeComparator : Comparator<ChatMessage> {
        override fun compare(left: ChatMessage, right: ChatMessage): Int = compareValues(
            right.timestamp,
            left.timestamp
        )
    }
}
