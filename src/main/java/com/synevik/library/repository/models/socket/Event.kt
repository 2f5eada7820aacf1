package com.synevik.library.repository.models.socket

import com.google.gson.annotations.SerializedName

/**
 * A socket event's meta data; MetaDeserializer reads its signature under either spelling.
 */
internal class Event {
    @SerializedName("signature")
    var signature: String? = null
}
