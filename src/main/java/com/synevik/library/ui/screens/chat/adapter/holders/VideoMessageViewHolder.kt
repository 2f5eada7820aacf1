package com.synevik.library.ui.screens.chat.adapter.holders

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.gone
import com.synevik.library.ui.screens.chat.adapter.holders.base.BaseMessageViewHolder
import com.synevik.library.utils.views.messages.HCMessageView
import com.synevik.library.utils.views.messages.MessageVideoView

/**
 * A video link: its preview card; a tap opens the video menu.
 */
internal class VideoMessageViewHolder(view: View, theme: HCChatAreaTheme, listener: MessageListener) :
    BaseMessageViewHolder(view, theme, listener) {

    private val container: android.view.ViewGroup = view.findViewById(R.id.container)

    override fun bindContent(message: ChatMessage) {
        container.findViewById<AppCompatImageView>(R.id.hc_image)?.gone()
        container.findViewById<TextView>(R.id.message_text)?.gone()
        container.findViewWithTag<View>(VIDEO_TAG)?.let { container.removeView(it) }
        val url = message.url ?: message.text
        val video = MessageVideoView(itemView.context, url, true, true, 0f, null, object : HCMessageView.Callback {
            override fun loadPreview(url: String, callback: (VideoPreviewModel) -> Unit) {
                listener.onVideoLoaded(url) { model -> model?.let(callback) }
            }

            override fun onClick(model: VideoPreviewModel?) {
                listener.onQuickReplyClick(
                    model?.url ?: url, model?.thumbnailUrl, model?.videoTitle, model?.videoHosting,
                    model?.linkToPlay, message.broadcast?.type, message.broadcast?.id
                )
            }

            override fun onLongClick() {
                listener.onLongClick(null, message, url)
            }
        })
        video.tag = VIDEO_TAG
        container.addView(video)
    }

    private companion object {
        const val VIDEO_TAG = "hc_video"
    }
}
