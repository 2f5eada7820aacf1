package com.synevik.library.chat.actions

import com.galrovan.library.utils.isVideoUrl
import com.synevik.library.messages.OutgoingMessage
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.new_api.MessageSocketEdit
import com.synevik.library.url.processUrl

/**
 * One row of the chat: a message from the server, a socket update of one, or a message of the
 * customer's that is still on its way (cid set, id 0).
 */
internal class ChatMessage() {

    /** Who did what in a system (tech) message. */
    data class Author(val id: Int?, val name: String?, val rating: Int?, val status: Int?)

    var id: Int = 0
    var cid: String? = null
    var text: String = ""
    var type: MessageType = MessageType.NONE
    var timestamp: Long = 0L
    var authorId: Int? = null
    var authorName: String? = null
    var isRead: Boolean = false
    var isDeleted: Boolean = false
    var isSending: Boolean = false
    var groupPosition: MessageGroupPosition = MessageGroupPosition.NONE
    var isShowDate: Boolean = false
    var broadcast: BroadcastData? = null
    /** The system event a tech message stands for, e.g. "chat_status_changed". */
    var event: String? = null
    var author: Author? = null
    /** The file's, image's, video's or article's address. */
    var url: String? = null
    var previewUrl: String? = null
    var fileName: String? = null
    var fileSize: Long = 0L

    val isAttachment: Boolean get() = type.isFile() || type.isImage()

    constructor(other: ChatMessage) : this() {
        copyFrom(other)
    }

    constructor(message: NMessage) : this() {
        val role = message.from
        id = message.id
        cid = message.cid
        text = message.markdownText ?: message.text ?: ""
        timestamp = message.createdAt.toMillis()
        isRead = message.isRead
        broadcast = BroadcastData.from(message)
        if (message.isFromAgent) authorId = message.agent
        val file = message.fileData
        val attachment = message.attachmentsData
        type = when {
            message.isTechType -> {
                event = message.text
                message.techDataInfo?.let { author = Author(it.agentId, it.agentName, it.rating, it.status) }
                MessageType.SYSTEM
            }
            file != null -> {
                fileName = file.originalFilename
                fileSize = file.size
                url = processUrl(4, file.cdnName, file.originalFilename)
                if (file.resourceType == "image") {
                    previewUrl = processUrl(1, file.cdnName)
                    MessageType.imageTypeForRole(role)
                } else {
                    MessageType.fileTypeForRole(role)
                }
            }
            message.isKnowledgeBaseWithAttachment && attachment != null -> {
                url = attachment.preview
                fileName = attachment.title
                MessageType.kbTypeForRole(role)
            }
            message.text.isVideoUrl() -> {
                url = message.text
                MessageType.videoTypeForRole(role)
            }
            else -> MessageType.textTypeForRole(role)
        }
    }

    /** A message of the customer's that waits to be sent (or uploaded). */
    constructor(message: OutgoingMessage) : this() {
        cid = message.cid
        text = message.markdownText ?: message.text ?: ""
        timestamp = message.timestamp
        isSending = true
        val file = message.file
        type = if (file == null) {
            MessageType.textTypeForRole(message.from)
        } else {
            fileName = file.originalFilename
            fileSize = file.size ?: 0L
            url = file.url
            if (file.resourceType == "image") MessageType.imageTypeForRole(message.from) else MessageType.fileTypeForRole(message.from)
        }
    }

    /** What a socket edit changes: merged into the shown message of the same id. */
    constructor(edit: MessageSocketEdit) : this() {
        id = edit.id
        text = edit.markdownText ?: edit.text ?: ""
        isRead = edit.read
    }

    /** Same row: the same server id, or the same client id while it is being sent. */
    fun isSameItem(other: ChatMessage): Boolean =
        (id != 0 && id == other.id) || (cid != null && cid == other.cid)

    /**
     * This message updated by [update]: the update's values where it has them, this one's
     * elsewhere.
     */
    fun merge(update: ChatMessage): ChatMessage = ChatMessage(this).also {
        if (update.id != 0) it.id = update.id
        if (update.cid != null) it.cid = update.cid
        if (update.text.isNotEmpty()) it.text = update.text
        if (update.type != MessageType.NONE) it.type = update.type
        if (update.timestamp != 0L) it.timestamp = update.timestamp
        if (update.authorId != null) it.authorId = update.authorId
        if (update.authorName != null) it.authorName = update.authorName
        it.isRead = it.isRead || update.isRead
        it.isDeleted = it.isDeleted || update.isDeleted
        it.isSending = update.isSending
        if (update.broadcast != null) it.broadcast = update.broadcast
        if (update.event != null) it.event = update.event
        if (update.author != null) it.author = update.author
        if (update.url != null) it.url = update.url
        if (update.previewUrl != null) it.previewUrl = update.previewUrl
        if (update.fileName != null) it.fileName = update.fileName
        if (update.fileSize != 0L) it.fileSize = update.fileSize
    }

    private fun copyFrom(other: ChatMessage) {
        id = other.id
        cid = other.cid
        text = other.text
        type = other.type
        timestamp = other.timestamp
        authorId = other.authorId
        authorName = other.authorName
        isRead = other.isRead
        isDeleted = other.isDeleted
        isSending = other.isSending
        groupPosition = other.groupPosition
        isShowDate = other.isShowDate
        broadcast = other.broadcast
        event = other.event
        author = other.author
        url = other.url
        previewUrl = other.previewUrl
        fileName = other.fileName
        fileSize = other.fileSize
    }

    private fun fields(): List<Any?> = listOf(
        id, cid, text, type, timestamp, authorId, authorName, isRead, isDeleted, isSending,
        groupPosition, isShowDate, broadcast, event, author, url, previewUrl, fileName, fileSize
    )

    override fun equals(other: Any?): Boolean = other is ChatMessage && fields() == other.fields()

    override fun hashCode(): Int = fields().hashCode()

    override fun toString(): String = "ChatMessage(id=$id, cid=$cid, type=$type, text=$text, url=$url)"
}
