/*
 * Gson model of one chat message, plus derived flags that classify it. The four text bodies are
 * read into private raw fields and exposed through getters that turn blank strings into null, so
 * callers test presence with a single null check. The type flags compare the string fields type
 * and from against fixed values. The broadcast flags build on each other: isAgentBroadcast needs
 * an agent sender and a non-null broadcast, and the sending and type variants narrow it by the
 * numeric codes in NBroadcast.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.time.TimeData

open class NMessage (
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("broadcastId")
    val broadcastId: Int? = null,
    @SerializedName("cid")
    val cid: String? = null,
    @SerializedName("subject")
    val subject: String? = null,
    @SerializedName("agent")
    val agent: Int? = null,
    @SerializedName("read")
    val isRead: Boolean = false,
    @SerializedName("createdAt")
    val createdAt: TimeData = TimeData(),
    @SerializedName("updatedAt")
    val updatedAt: TimeData? = null,
    @SerializedName("notifyByEmail")
    val notifyByEmail: Boolean = false,
    @SerializedName("edited")
    val isEdited: Boolean = false,
    @SerializedName("customerNotified")
    val customerNotified: Boolean = false,
    @SerializedName("isResendIfUnseenDisabled")
    val isResendIfUnseenDisabled: String? = null,
    @SerializedName("chat")
    val chat: Int = 0,
    @SerializedName("broadcastChat")
    val broadcastChat: Int = 0,
    @SerializedName("accessibleByCustomers")
    val isAccessibleByCustomers: Boolean = true,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("unreadMessagesCount")
    val unreadMessagesCount: Int = 0,
    @SerializedName("from")
    val from: String = "",
    @SerializedName("broadcast")
    var broadcast: NBroadcast? = null
) {

    @SerializedName("emailText")
    private var rawEmailText : String? = null
    /**
     * For example, a raw value of "   " or "" gives null and "Hi" gives "Hi"; the other three text
     * getters follow the same rule.
     */
    val emailText : String? get() = rawEmailText.takeIf { !it.isNullOrBlank() }

    @SerializedName("htmlText")
    private var rawHtmlText : String? = null
    val htmlText : String? get() = rawHtmlText.takeIf { !it.isNullOrBlank() }

    @SerializedName("markdownText")
    private var rawMarkdownText : String? = null
    val markdownText : String? get() = rawMarkdownText.takeIf { !it.isNullOrBlank() }

    @SerializedName("text")
    private var rawText : String? = null
    val text : String? get() = rawText.takeIf { !it.isNullOrBlank() }
    /**
     * These three are public mutable properties outside the constructor, so they can be filled
     * after the object is created; attachmentsData alone decides the attachment part of
     * isKnowledgeBaseWithAttachment.
     */
    var fileData : NFile? = null
    var techDataInfo : NTechData? = null
    var attachmentsData : NMessageAttachment? = null

    val isEmailType get() = type == "email"
    val isKnowledgeBaseWithAttachment get() = type=="knowledgeBase" && attachmentsData != null
    val isFromAgent get() = from == "agent"

    val isCustomerNotifiedAgentMessage get() = isFromAgent && isMessageType && customerNotified
    val isMessageType get() = type == "message"
    /**
     * isAgentBroadcastSendingOne already requires an agent sender and a broadcast, so this is true
     * only for an agent broadcast with sendingType 1 and type 1.
     */
    val isAgentBroadcastSendingOneOfTypeOne get() = isAgentBroadcastSendingOne && isBroadcastTypeOne
    val isTechType get() = type == "tech"
    /**
     * When broadcast is null the safe call yields null, which never equals a number, so every
     * broadcast type check is false without a broadcast.
     */
    val isBroadcastTypeThree get() = broadcast?.type == 3
    val isAgentBroadcastSendingOne get() = isAgentBroadcast && broadcast?.sendingType == 1
    val isBroadcastTypeOne get() = broadcast?.type==1
    val isBroadcastTypeTwo get() = broadcast?.type==2
    val isAgentBroadcastSendingTwo get() = isAgentBroadcast && broadcast?.sendingType == 2
    val isAgentBroadcast get() = isFromAgent && broadcast!=null
    val isAgentBroadcastSendingTwoOfTypeOne get() = isAgentBroadcastSendingTwo && isBroadcastTypeOne
    val isAgentBroadcastSendingTwoOfTypeTwo get() = isAgentBroadcastSendingTwo && isBroadcastTypeTwo
}
