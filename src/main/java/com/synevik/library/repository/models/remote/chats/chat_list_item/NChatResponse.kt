/*
 * Envelope holding one chat under "data"; defaults to an empty NChatData.
 */
package com.synevik.library.repository.models.remote.chats.chat_list_item

import com.google.gson.annotations.SerializedName

data class NChatResponse(
    @SerializedName("data")
    val data: NChatData = NChatData()
)
