package com.synevik.library.features.models.preview

import android.os.Parcel
import android.os.Parcelable

/**
 * What the image previewer shows: the picture(s), who sent them and when.
 */
class ImagePreviewModel private constructor(
    val author: String?,
    val date: Long,
    val downloadEnabled: Boolean,
    val previewUrl: String?,
    val urls: List<String>
) : Parcelable {

    class Builder {
        private var author: String? = null
        private var date = 0L
        private var downloadEnabled = false
        private var previewUrl: String? = null
        private val urls = mutableListOf<String>()

        fun setAuthor(author: String?) = apply { this.author = author }
        fun setDate(date: Long) = apply { this.date = date }
        fun setDownloadEnabled(enabled: Boolean) = apply { downloadEnabled = enabled }
        fun setPreviewUrl(url: String?) = apply { previewUrl = url }

        /** Blank or null addresses are left out. */
        fun addUrl(url: String?) = apply { if (!url.isNullOrBlank()) urls.add(url) }

        fun build() = ImagePreviewModel(author, date, downloadEnabled, previewUrl, urls.toList())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(author)
        parcel.writeLong(date)
        parcel.writeInt(if (downloadEnabled) 1 else 0)
        parcel.writeString(previewUrl)
        parcel.writeStringList(urls)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ImagePreviewModel> {
        override fun createFromParcel(parcel: Parcel) = ImagePreviewModel(
            parcel.readString(), parcel.readLong(), parcel.readInt() == 1, parcel.readString(),
            parcel.createStringArrayList().orEmpty()
        )

        override fun newArray(size: Int) = arrayOfNulls<ImagePreviewModel>(size)
    }
}
