/*
 * Holds a map from emoji text to a replacement emoji string, read from the simple_emoji.json
 * asset, and answers exact-key lookups from it.
 */
package com.synevik.library.emoji

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

internal class SimpleEmojiLoader {

    private val simpleEmojis = mutableMapOf<String, String>()

    fun loadSimpleEmojis(context: Context) {
        val gson = GsonBuilder()
            .setLenient()
            .disableHtmlEscaping()
            .create()
        // putAll merges, so loading again keeps earlier keys and overwrites those the file
        // repeats.
        simpleEmojis.putAll(
            gson.fromJson<Map<String, String>>(
                context.assets.open("emoticons/simple_emoji.json").bufferedReader()
                    .use { it.readText() },
                object : TypeToken<Map<String, String>>() {}.type
            )
        )
    }

    /**
     * Exact match only; returns null for text not in the map, including before any load.
     */
    fun findSimpleEmoji(emojiText: String): String? {
        return simpleEmojis[emojiText]
    }
}
