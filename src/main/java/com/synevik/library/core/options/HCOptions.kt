/*
 * Holds the SDK's options: allowed file extensions, pre-chat form settings, the emoji
 * compatibility flag and the theme. The mutable Builder supplies defaults, and its
 * private-constructor path copies them into the immutable data class. equals and hashCode are
 * overridden so the extensions array is compared by content.
 */
package com.synevik.library.core.options

import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.core.options.files.FileExtension
import com.synevik.library.form.field.FormField

data class HCOptions(
    val fileExtensions: Array<FileExtension>?,
    val preChatFormSettings: HCPreChatForm?,
    val emojiCompatibilityEnabled: Boolean,
    val theme: HCTheme
) {

    /**
     * Empty when preChatFormSettings is null or its data is null.
     */
    val preChatData: List<FormField>
        get() = preChatFormSettings?.data ?: emptyList()

    class Builder {

        // The defaults are a DEFAULT-type theme, no file extension list, a freshly built pre-chat
        // form and emoji compatibility turned on.
        private var theme: HCTheme = HCTheme.Builder(HCTheme.Type.DEFAULT).build()
        private var fileExtensions: Array<FileExtension>? = null
        var preChatFormSettings: HCPreChatForm = HCPreChatForm.Builder().build()
            private set
        var emojiCompatibility = true
            private set

        fun setFileExtensions(fileExtensions: Array<FileExtension>): Builder {
            this.fileExtensions = fileExtensions
            return this
        }

        // Both `also` and `apply` return the builder itself, so the setters can be chained in
        // either style.
        fun setPreChatForm(formSettings: HCPreChatForm) = also {
            preChatFormSettings = formSettings
        }

        fun setTheme(theme: HCTheme) = also {
            this.theme = theme
        }

        @Deprecated("")
        fun enableEmojiCompatibility(enabled: Boolean) = apply {
            this.emojiCompatibility = enabled
        }

        fun getTheme(): HCTheme {
            return theme
        }

        fun getFileExtensions(): Array<FileExtension>? {
            return fileExtensions
        }

        fun build(): HCOptions {
            return HCOptions(this)
        }
    }

    companion object {
        /**
         * Unlike HCUser.build, this uses `apply`, but the effect is the same: the block configures
         * a new Builder, which is then built.
         */
        inline fun build(block: Builder.() -> Unit): HCOptions = Builder().apply(block).build()

        @JvmStatic fun createDefault(): HCOptions {
            return Builder().apply {
                setTheme(HCTheme.Builder(HCTheme.Type.DEFAULT).build())
            }.build()
        }
    }

    /**
     * Copies the builder's current state, so later builder changes do not reach an options object
     * that is already built.
     */
    private constructor(builder: Builder) : this(
        builder.getFileExtensions(),
        builder.preChatFormSettings,
        builder.emojiCompatibility,
        builder.getTheme()
    )

    /**
     * emojiCompatibilityEnabled is left out, so two options that differ only in that flag are
     * equal. Arrays are compared with contentEquals, and a null array matches only another null
     * array.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HCOptions

        if (fileExtensions != null) {
            if (other.fileExtensions == null) return false
            if (!fileExtensions.contentEquals(other.fileExtensions)) return false
        } else if (other.fileExtensions != null) return false
        if (preChatFormSettings != other.preChatFormSettings) return false
        if (theme != other.theme) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same three fields as equals, with contentHashCode on the array, so equal
        // instances hash alike.
        var result = fileExtensions?.contentHashCode() ?: 0
        result = 31 * result + (preChatFormSettings?.hashCode() ?: 0)
        result = 31 * result + theme.hashCode()
        return result
    }
}
