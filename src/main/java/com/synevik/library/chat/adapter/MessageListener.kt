/*
 * Declares the callbacks through which message views report user actions back to their host:
 * attachment taps, file download and open, text copy, quick replies, message actions and long
 * clicks, plus lookups of ChatParticipant data. The adapter receives one listener and passes it to
 * every message view holder except the loading one.
 */
package com.synevik.library.chat.adapter

import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.actions.BroadcastData.BroadcastDataType
import com.synevik.library.ui.chatlist.model.ChatParticipant

internal interface MessageListener {
    fun onAttachmentClick(fileName: String?, type: BroadcastDataType?, attachmentId: Int?)
    /**
     * The preview is delivered through callback, which may receive null.
     */
    fun onVideoLoaded(videoId: String?, callback: (VideoPreviewModel?) -> Unit)
    fun onTextCopy(text: String?, contentDescription: String?)
    fun onClose()
    fun onMessageAction(messageId: String?, actionType: String?, message: ChatMessage)
    fun onFileDownload(fileName: String?, fileType: BroadcastDataType?, fileId: Int?)
    fun onFileOpen(fileName: String?, fileType: BroadcastDataType?, fileId: Int?)
    fun onQuickReplyClick(title: String?,
                          payload: String?,
                          backgroundColor: String?,
                          color: String?,
                          type: String?,
                          messageId: BroadcastDataType?,
                          order: Int?)
    fun getFirstMessage(): ChatParticipant?
    fun getMessageById(agentId: Int?): ChatParticipant?
    fun getCurrentMessage(): ChatParticipant?
    fun onLongClick(field: String?, message: ChatMessage, icon: String? = null)
}
