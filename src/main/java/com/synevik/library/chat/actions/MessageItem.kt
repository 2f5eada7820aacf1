/*
 * Holds a message text and a MessageType, both fixed at construction, and passes them through a
 * Parcel. writeToParcel writes the text and then the type's int value, and the Parcel constructor
 * reads them back in that same order, so the two must change together. A null text reads back as
 * "", and an unknown int reads back as NONE.
 */
package com.synevik.library.chat.actions

import android.os.Parcel
import android.os.Parcelable

open class MessageItem : Parcelable {
    val text: String
    val type: MessageType

    constructor() : this("", MessageType.NONE)

    constructor(value: String, type: MessageType) {
        this.text = value
        this.type = type
    }

    constructor(`in`: Parcel) {
        text = `in`.readString() ?: ""
        type = MessageType.fromValue(`in`.readInt())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeInt(type.value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageItem> = object : Parcelable.Creator<MessageItem> {
            override fun createFromParcel(`in`: Parcel) : MessageItem {
                return MessageItem(`in`)
            }

            override fun newArray(size: Int) : Array<MessageItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
