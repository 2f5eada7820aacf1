/*
 * Carries the metadata shown with a message: author, timestamp, whether to show the author, a file
 * extension and a url. Instances come either from MessageMetaBuilder, whose setters chain, or from
 * a Parcel. writeToParcel and the Parcel constructor use the same field order (author, time,
 * showAuthor as a byte, extension, url), and the two must stay in step.
 */
package com.synevik.library.model.info

import android.os.Parcel
import android.os.Parcelable
import com.synevik.library.logging.DebugLog

class MessageMeta : Parcelable {
    val author: String?
    val time: Long
    val showAuthor: Boolean
    val url: String?
    private val extension: String?

    constructor(`in`: Parcel) {
        // A null author read from a parcel becomes "", while the builder can keep null.
        author = `in`.readString() ?: ""
        time = `in`.readLong()
        // The flag is stored as one byte, 1 or 0, and any non-zero byte reads back as true.
        showAuthor = `in`.readByte().toInt() != 0
        extension = `in`.readString()
        url = `in`.readString()
    }

    private constructor(builder: MessageMetaBuilder) {
        author = builder.author
        time = builder.time
        showAuthor = builder.showAuthor
        extension = builder.extension
        url = builder.url
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(author)
        dest.writeLong(time)
        dest.writeByte((if (showAuthor) 1 else 0).toByte())
        dest.writeString(extension)
        dest.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    class MessageMetaBuilder {
        /**
         * Defaults are author "", time 0, author hidden, and no extension or url.
         */
        var author: String? = ""
            private set
        var time: Long = 0
            private set
        var showAuthor = false
            private set
        var extension: String? = null
            private set
        var url: String? = null
            private set

        fun setAuthor(author: String?): MessageMetaBuilder {
            this.author = author
            return this
        }

        fun setTime(time: Long): MessageMetaBuilder {
            this.time = time
            return this
        }

        fun setShowAuthor(showAuthor: Boolean): MessageMetaBuilder {
            this.showAuthor = showAuthor
            return this
        }

        fun setExtension(extension: String?): MessageMetaBuilder {
            this.extension = extension
            return this
        }

        fun setUrl(url: String?): MessageMetaBuilder {
            DebugLog.debug("URLURL", "Supposed url: $url")
            if (url != null && (Regex("^\\/(\\w*\\/)*(.*)\\..*").matches(url) || Regex(
                    "(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-zA-Z0-9]+([\\-\\.]{1}[a-zA-Z0-9]+)*\\.[a-zA-Z]{2,5}(:[0-9]{1,5})?(?:\\/?\\S*)?"
                ).matches(url))
            ) this.url = url
            return this
        }

        fun build(): MessageMeta {
            return MessageMeta(this)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageMeta> = object : Parcelable.Creator<MessageMeta> {
            override fun createFromParcel(`in`: Parcel): MessageMeta {
                return MessageMeta(
                    `in`
                )
            }

            override fun newArray(size: Int): Array<MessageMeta?> {
                return arrayOfNulls(size)
            }
        }
    }
}
