/*
 * Builds the JSON body for sending an outgoing message. The secondary constructor copies each
 * field of an OutgoingMessage, mapping its time to createdAt, and turns its attachment into a
 * nested FileAttachment whose keys are snake_case such as cdn_name. Every property is private with
 * no accessors, so the values are only read through Gson serialization.
 */
package com.synevik.library.messages

import com.google.gson.annotations.SerializedName

internal class MessageRequest(
    @SerializedName("text") private var text: String? = null,
    @SerializedName("markdownText") private var markdownText: String? = null,
    @SerializedName("emailText") private var emailText: String? = null,
    @SerializedName("htmlText") private var htmlText: String? = null,
    @SerializedName("subject") private var subject: String? = null,
    @SerializedName("type") private var type: String = "",
    @SerializedName("from") private var from: String = "agent",
    @SerializedName("createdAt") private var createdAt: String = "",
    @SerializedName("notifyByEmail") private var notifyByEmail: Boolean = false,
    @SerializedName("file") private var file: FileAttachment? = null,
    @SerializedName("cid") private var cid: String = ""
) {
    class FileAttachment(
        @SerializedName("cdn_name") private val cdnName: String? = null,
        @SerializedName("extension") private val extension: String? = null,
        @SerializedName("original_filename") private val originalFilename: String? = null,
        @SerializedName("size") private val size: Long? = null,
        @SerializedName("resource_type") private val resourceType: String? = null
    ) {
        /**
         * Copies the five attachment fields by position, so their order here must match the
         * primary constructor's parameter order.
         */
        constructor(file: OutgoingMessage.FileAttachment) : this(
            file.cdnName,
            file.extension,
            file.originalFilename,
            file.size,
            file.resourceType
        )
    }

    /**
     * Every argument is passed explicitly, so the defaults such as from = agent apply only when
     * the primary constructor is called directly. A null attachment stays null.
     */
    constructor(message: OutgoingMessage) : this(
        text = message.text,
        markdownText = message.markdownText,
        emailText = message.emailText,
        htmlText = message.htmlText,
        subject = message.subject,
        type = message.type,
        from = message.from,
        createdAt = message.time,
        notifyByEmail = message.notifyByEmail,
        file = message.file?.let { FileAttachment(it) },
        cid = message.cid
    )
}
