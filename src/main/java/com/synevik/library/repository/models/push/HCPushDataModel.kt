/*
 * Carries the fields of a push notification, built from a Firebase RemoteMessage and passed
 * between Android components as a Parcelable. The RemoteMessage constructor reads each key from
 * the message's data map and substitutes defaults for missing or unparsable values. It also turns
 * the avatar into a thumbnail URL and passes the text through EmojiManager.replaceShortcodes. The
 * Parcel constructor and writeToParcel must read and write the same fields in the same order.
 */
package com.synevik.library.repository.models.push

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.annotations.SerializedName
import com.synevik.library.emoji.EmojiManager
import com.synevik.library.url.buildThumbnailUrl

data class HCPushDataModel(
        @SerializedName("app")
        val app: String = "",
        @SerializedName("type")
        val type: String = "",
        @SerializedName("color")
        val color: String = "#ffea6069",
        @SerializedName("authorName")
        val authorName: String = "",
        @SerializedName("avatar")
        val avatar: String? = null,
        @SerializedName("text")
        val text: String? = null,
        @SerializedName("chatId")
        val chatId: Int = 0,
        @SerializedName("isNewChat")
        val isNewChat: Boolean = false,
        @SerializedName("isBroadcast")
        val isBroadcast: Boolean = false,
        @SerializedName("sender")
        val from: String = "",
        @SerializedName("fileType")
        val fileType: String? = null,
        @SerializedName("organization")
        val organization: String? = null,
        @SerializedName("badge")
        val badge:Int = 0
) : Parcelable {

    /**
     * These fallbacks differ from the primary constructor's defaults: a missing app or sender
     * becomes "agent", authorName becomes "Customer" and type becomes "message", while chatId
     * falls back to -1 and badge to 1.
     */
    constructor(message: RemoteMessage) : this(
            app = message.data["app"] ?: "agent",
            type = message.data["type"] ?: "message",
            color = message.data["color"] ?: "#ffea6069",
            authorName = message.data["authorName"] ?: "Customer",
            avatar = message.data["avatar"]?.let {
                buildThumbnailUrl(it)
            },
            text = EmojiManager.replaceShortcodes(message.data["text"]),
            chatId = message.data["chatId"]?.toIntOrNull() ?: -1,
            isNewChat = message.data["isNewChat"]?.toBoolean() ?: false,
            isBroadcast = message.data["isBroadcast"]?.toBoolean() ?: false,
            from = message.data["sender"] ?: "agent",
            fileType = message.data["fileType"],
            organization = message.data["organization"],
            badge = message.data["badge"]?.toIntOrNull() ?: 1
    )

    /**
     * Reads fields in writeToParcel's order. The ?: "" fallbacks keep non-null properties non-null
     * if a null string is read, and each boolean is decoded from one byte, where any non-zero byte
     * means true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(app)
        parcel.writeString(type)
        parcel.writeString(color)
        parcel.writeString(authorName)
        parcel.writeString(avatar)
        parcel.writeString(text)
        parcel.writeInt(chatId)
        parcel.writeByte(if (isNewChat) 1 else 0)
        parcel.writeByte(if (isBroadcast) 1 else 0)
        parcel.writeString(from)
        parcel.writeString(fileType)
        parcel.writeString(organization)
        parcel.writeInt(badge)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android's Parcelable mechanism can find the creator when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<HCPushDataModel> {
        override fun createFromParcel(parcel: Parcel): HCPushDataModel {
            return HCPushDataModel(parcel)
        }

        override fun newArray(size: Int): Array<HCPushDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
