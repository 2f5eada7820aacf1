package com.synevik.library.utils.views.messages

import com.galrovan.library.api.models.video.VideoPreviewModel

/**
 * A message's content views and what they ask of the chat.
 */
internal interface HCMessageView {

    interface Callback {
        /** Looks the link up and answers with what was found. */
        fun loadPreview(url: String, callback: (VideoPreviewModel) -> Unit)

        fun onClick(model: VideoPreviewModel?)

        fun onLongClick()
    }
}
