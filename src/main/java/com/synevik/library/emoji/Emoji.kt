/*
 * Models one emoji entry that Gson reads from JSON and that Android passes between components as a
 * Parcelable. JSON keys map onto properties through SerializedName, while the HTML entity strings
 * are not read from JSON; decimalSurrogateHtml is computed from the emoji text whenever the emoji
 * setter runs. The parcel constructor and writeToParcel must read and write the same fields in the
 * same order, because a Parcel carries no field names.
 */
package com.synevik.library.emoji

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

internal class Emoji() : EmojiTextBase(), Parcelable {

    @SerializedName("aliases")
    var aliases: List<String> = emptyList()
        private set

    @SerializedName("category")
    private var category: String = ""

    @SerializedName("description")
    private var description: String = ""

    @SerializedName("tags")
    private var tags: List<Any> = emptyList()

    @SerializedName("ios_version")
    private var iosVersion: String = ""

    @SerializedName("unicode_version")
    private var unicodeVersion: String = ""

    private var decimalSurrogateHtml: String? = null

    private var decimalHtml: String? = null

    private var decimalHtmlShort: String? = null

    private var hexHtml: String? = null

    private var hexHtmlShort: String? = null


    /**
     * Gson assigns the backing field by reflection, so this setter does not run for instances Gson
     * fills; it runs on Kotlin assignments such as those in the parcel constructor or in
     * EmojiManager.findEmoji.
     */
    @SerializedName("emoji")
    var emoji: String = ""
        set(value) {
            field = value
            updateSurrogateHtml(value)
        }

    /**
     * Decimal entities, with characters above 65535 split into two surrogate entities; see
     * toHtmlEntities for a worked value.
     */
    fun updateSurrogateHtml(emoji: String) {
        decimalSurrogateHtml = toHtmlEntities(emoji, false, true)
    }

    constructor(parcel: Parcel) : this() {
        aliases = parcel.createStringArrayList() ?: emptyList()
        category = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        iosVersion = parcel.readString() ?: ""
        unicodeVersion = parcel.readString() ?: ""
        // tags holds Any, so readList needs a class loader to rebuild each element.
        tags = mutableListOf<Any>().also { parcel.readList(it, Emoji::class.java.classLoader) }
        // Going through the setter recomputes decimalSurrogateHtml, which the next line then
        // replaces with the parceled value.
        emoji = parcel.readString() ?: ""
        decimalSurrogateHtml = parcel.readString()
        decimalHtml = parcel.readString()
        decimalHtmlShort = parcel.readString()
        hexHtml = parcel.readString()
        hexHtmlShort = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(aliases)
        parcel.writeString(category)
        parcel.writeString(description)
        parcel.writeString(iosVersion)
        parcel.writeString(unicodeVersion)
        parcel.writeList(tags)
        parcel.writeString(emoji)
        parcel.writeString(decimalSurrogateHtml)
        parcel.writeString(decimalHtml)
        parcel.writeString(decimalHtmlShort)
        parcel.writeString(hexHtml)
        parcel.writeString(hexHtmlShort)
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Emoji(aliases=$aliases, category='$category', description='$description', tags=$tags, unicodeVersion='$unicodeVersion', decimalSurrogateHtml=$decimalSurrogateHtml, decimalHtml=$decimalHtml, decimalHtmlShort=$decimalHtmlShort, hexHtml=$hexHtml, hexHtmlShort=$hexHtmlShort, emoji='$emoji')"
    }

    /**
     * Android looks up a static field named CREATOR on Parcelable classes; naming the companion
     * CREATOR makes Kotlin emit that field.
     */
    companion object CREATOR : Parcelable.Creator<Emoji> {
        override fun createFromParcel(parcel: Parcel): Emoji {
            return Emoji(parcel)
        }

        override fun newArray(size: Int): Array<Emoji?> {
            return arrayOfNulls(size)
        }
    }
}
