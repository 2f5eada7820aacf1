/*
 * Looks up emoji by exact text or by :alias: shortcode and rewrites shortcodes in text to emoji
 * characters. loadEmojis must run first: it fills the SimpleEmojiLoader map and, once, emojiList
 * and emojiMap from the emoji.json asset. findEmoji checks the simple map first, then emojiMap,
 * then aliases in emojiList; containsEmoji and replaceShortcodes build on it. The state lives in
 * this singleton and is shared by every caller.
 */
package com.synevik.library.emoji

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

internal object EmojiManager : EmojiTextBase() {

    private val emojiMap: MutableMap<String, Emoji> = HashMap()
    private val emojiList: MutableList<Emoji> = ArrayList()

    private val simpleEmojiLoader =
        SimpleEmojiLoader()

    /**
     * The simple map is reloaded on each call, but the JSON list only while emojiMap is empty; an
     * exception is printed and swallowed, leaving the map empty so a later call tries again.
     */
    fun loadEmojis(context: Context) {
        simpleEmojiLoader.loadSimpleEmojis(context)
        if (emojiMap.isEmpty()) {
            try {
                val gson = GsonBuilder()
                    .setLenient()
                    .disableHtmlEscaping()
                    .create()
                val emojis: List<Emoji> =
                    gson.fromJson(context.assets.open("emoticons/emoji.json").bufferedReader()
                        .use { it.readText() }, object : TypeToken<List<Emoji>>() {}.type)
                emojiList.addAll(emojis)
                // Keyed by the emoji character itself; if two entries share it, the later one
                // wins.
                emojiMap.putAll(emojiList.map { it.emoji to it })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    fun findEmoji(emojiText: String?): Emoji? {
        if (emojiText != null) {
            val simpleEmoji = simpleEmojiLoader.findSimpleEmoji(emojiText)
            if (simpleEmoji != null)
                // A fresh Emoji on each call, carrying only the emoji text; its setter fills in
                // the surrogate HTML.
                return Emoji().apply {
                    emoji = simpleEmoji
                }
            var emoji = emojiMap[emojiText]
            emoji = if (emoji != null) {
                emoji
            } else {
                val emoji1: Emoji? = emojiMap[""]; emoji1
            }
            if (emoji != null) {
                return emoji
            } else {
                // For ":smile:" group 1 is "smile", and the first entry in emojiList whose aliases
                // contain it is returned.
                val matcher = pattern.matcher(emojiText)
                if (matcher.find()) {
                    val findText = if (matcher.group(1) == null) "" else matcher.group(1)!!
                    val iterator: Iterator<Emoji?> = emojiList.iterator()
                    while (iterator.hasNext()) {
                        val it = iterator.next()
                        if (it?.aliases?.contains(findText) == true) {
                            return it
                        }
                    }
                    return null
                }
            }
        }
        return null
    }

    fun containsEmoji(emojiText: String?): Boolean {
        return emojiText != null && findEmoji(emojiText) != null
    }

    fun replaceShortcodes(text: String?): String? {
        if (text != null) {
            // Each colon-delimited run is passed whole, colons included, to findEmoji; when no
            // emoji is found the run is replaced by an empty string.
            return text.replace(Regex(":(\\S+):")) { matchResult ->
                findEmoji(matchResult.value)?.emoji ?: ""
            }
        }
        return null
    }
}
