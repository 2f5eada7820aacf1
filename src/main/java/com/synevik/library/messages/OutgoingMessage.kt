/*
 * Models a chat message for Gson serialization, with a nested file attachment and a builder for
 * each. The Builder's subject decides the message kind: with a subject it becomes "email",
 * notifyByEmail is on, and the text is copied into emailText and htmlText. Without a subject it is
 * a plain "message". Fields annotated with Expose set to false hold local builder state, such as
 * timestamp, chat id and index; they are kept out of serialization when Gson honours Expose. Each
 * instance gets its own random cid when it is constructed.
 */
package com.synevik.library.messages

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.synevik.library.helpers.DateFormatter
import java.util.UUID

class OutgoingMessage(
    text: String? = null,
    markdownText: String? = null,
    emailText: String? = null,
    htmlText: String? = null,
    subject: String? = null,
    type: String = "",
    from: String = "agent",
    time: String = "",
    notifyByEmail: Boolean = false,
    file: FileAttachment? = null
) {
    @SerializedName("text")
    var text: String? = text

    @SerializedName("markdownText")
    var markdownText: String? = markdownText
        private set

    @SerializedName("emailText")
    var emailText: String? = emailText
        private set

    @SerializedName("htmlText")
    var htmlText: String? = htmlText
        private set

    @SerializedName("subject")
    var subject: String? = subject
        private set

    @SerializedName("type")
    var type: String = type
        private set

    @SerializedName("from")
    var from: String = from
        private set

    @SerializedName("time")
    var time: String = time
        private set

    @SerializedName("notifyByEmail")
    var notifyByEmail: Boolean = notifyByEmail
        private set

    @SerializedName("file")
    var file: FileAttachment? = file

    @SerializedName("cid")
    var cid: String = UUID.randomUUID().toString()
        private set

    @Expose(serialize = false, deserialize = false)
    var timestamp: Long = 0
        private set

    @Expose(serialize = false, deserialize = false)
    var chatId: Int = -1
        private set

    @Expose(serialize = false, deserialize = false)
    var index: Int = -1
        private set

    @Expose(serialize = false, deserialize = false)
    var needsNewChat: Boolean = false

    @Expose(serialize = false, deserialize = false)
    var isBroadcastReply: Boolean = false
        private set

    /**
     * Trace: text "Hi" with subject "Re" gives markdownText, emailText and htmlText all "Hi", type
     * "email" and notifyByEmail true. The same text with no subject leaves emailText and htmlText
     * null and gives type "message". time comes from the builder timestamp, which defaults to 0.
     */
    private constructor(builder: Builder) : this(
        builder.text,
        builder.text,
        if (builder.subject != null) builder.text else null,
        if (builder.subject != null) builder.text else null,
        builder.subject,
        if (builder.subject != null) "email" else "message",
        builder.from,
        DateFormatter.formatTimestamp(builder.timestamp),
        builder.subject != null,
        builder.file
    ) {
        timestamp = builder.timestamp
        chatId = builder.chatId
        index = builder.index
        // needsNewChat comes from invalidChatId, which setIndex decides from the index, not from
        // the chat id.
        needsNewChat = builder.invalidChatId
        // isBroadcastReply follows the builder's broadcastReply flag, not the subject-derived
        // notifyByEmail field.
        isBroadcastReply = builder.isBroadcastReply()
    }

    class FileAttachment(
        cdnName: String? = null,
        extension: String? = null,
        originalName: String? = null,
        size: Long? = null,
        resourceType: String? = null
    ) {
        @SerializedName("cdn_name")
        val cdnName: String? = cdnName
        @SerializedName("extension")
        val extension: String? = extension
        @SerializedName("original_filename")
        val originalFilename: String? = originalName
        @SerializedName("size")
        val size: Long? = size
        @SerializedName("resource_type")
        val resourceType: String? = resourceType

        var url: String? = null
            private set

        /**
         * url is not a parameter of the primary constructor, so only this builder path can set it.
         */
        private constructor(builder: FileAttachmentBuilder) : this(
            builder.cdnName,
            builder.extension,
            builder.originalName,
            builder.size,
            builder.resourceType
        ) {
            url = builder.url
        }

        class FileAttachmentBuilder {
            var cdnName: String? = null
                private set
            var extension: String? = null
                private set
            var originalName: String? = null
                private set
            var size: Long? = null
                private set
            var url: String? = null
                private set
            var resourceType: String? = null
                private set

            fun setCdnName(cdnName: String?): FileAttachmentBuilder {
                this.cdnName = cdnName
                return this
            }

            fun setExtension(extension: String?): FileAttachmentBuilder {
                this.extension = extension
                return this
            }

            fun setOriginalName(originalName: String?): FileAttachmentBuilder {
                this.originalName = originalName
                return this
            }

            fun setResourceType(resourceType: String?): FileAttachmentBuilder {
                this.resourceType = resourceType
                return this
            }

            fun setUrl(url: String?): FileAttachmentBuilder {
                this.url = url
                return this
            }

            fun setSize(size: Long?): FileAttachmentBuilder {
                this.size = size
                return this
            }

            /**
             * Returns null when none of cdnName, extension, originalName, size or url is set;
             * resourceType alone does not count, so a builder with only resourceType yields null.
             */
            fun build(): FileAttachment? {
                if (cdnName != null ||
                    extension != null ||
                    originalName != null ||
                    size != null ||
                    url != null
                ) {
                    return FileAttachment(this)
                }
                return null
            }
        }

        companion object
    }

    /**
     * Defaults are from "agent", chatId -1, index -1 and timestamp 0; each setter returns the
     * builder for chaining.
     */
    class Builder {
        var chatId = -1
            private set
        var from: String = "agent"
            private set
        var index = -1
            private set
        var invalidChatId = false
            private set
        var text: String? = null
            private set
        private var broadcastReply = false
        var subject: String? = null
            private set
        var timestamp: Long = 0
            private set
        var file: FileAttachment? = null
            private set

        fun setFrom(from: String?): Builder {
            // Passing null restores the default sender "agent" rather than leaving from unset.
            this.from = from ?: "agent"
            return this
        }

        fun setText(text: String?): Builder {
            this.text = text
            return this
        }

        fun setTimestamp(timestamp: Long?): Builder {
            this.timestamp = timestamp ?: 0
            return this
        }

        fun setSubject(subject: String?): Builder {
            this.subject = subject
            return this
        }

        fun setFile(file: FileAttachment?): Builder {
            this.file = file
            return this
        }

        fun setChatId(chatId: Int): Builder {
            this.chatId = chatId
            return this
        }

        fun setIndex(index: Int?): Builder {
            // A null or negative index sets invalidChatId and leaves index at its previous value.
            // For example, setIndex(-2) after the default keeps index -1 with the flag set. A
            // later valid call such as setIndex(3) clears the flag and stores 3.
            invalidChatId = index == null || index < 0
            if (invalidChatId) {
                return this
            }
            this.index = index!!
            return this
        }

        fun setBroadcastReply(broadcastReply: Boolean): Builder {
            this.broadcastReply = broadcastReply
            return this
        }

        fun isBroadcastReply(): Boolean {
            return broadcastReply
        }

        fun build(): OutgoingMessage {
            val message = OutgoingMessage(this)
            // The file's original filename replaces only text, after construction. markdownText,
            // emailText and htmlText keep the builder text, so "see attached" with a.pdf gives
            // text "a.pdf" but markdownText "see attached".
            message.text = (if (file?.originalFilename != null) file?.originalFilename else message.text)
            return message
        }
    }

    companion object
}
