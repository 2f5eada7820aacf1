/*
 * Provides a shared compiled shortcode pattern and a converter from text to HTML numeric entities;
 * Emoji inherits it for its surrogate HTML and EmojiManager for its alias matching.
 */
package com.synevik.library.emoji

import java.util.Locale
import java.util.regex.Pattern

internal abstract class EmojiTextBase {
    /**
     * Gson skips transient fields, so the pattern is never read from or written to the emoji JSON.
     */
    @Transient
    val pattern: Pattern = Pattern.compile(":(\\w+):")

    /**
     * Keeps code points up to 128 as they are and writes the others as HTML numeric entities;
     * code points 129..158 and the surrogate range are dropped.
     */
    fun  toHtmlEntities(input: String, useHexEntities: Boolean, useSurrogatePairs: Boolean): String {
        val output = StringBuilder()
        val c = input.length
        var codePoint = 0
        var idx = 0

        // idx moves one char at a time, so after a code point above 65535 the next step lands on
        // its low surrogate, which lies in 55296..57343 and is dropped; each such character is
        // therefore emitted once.
        while (idx < c) {
            codePoint = Character.codePointAt(input, idx)
            if (codePoint > 128) {
                if (codePoint > 128 && (
                            codePoint >= 159 &&
                                    (codePoint < 55296 || codePoint > 57343))
                ) {
                    // Hex wins over the surrogate option, e.g. 233 becomes &#xe9;.
                    if (useHexEntities) {
                        output.append("&#x")
                        output.append(Integer.toHexString(codePoint))
                        output.append(";")
                    } else if (useSurrogatePairs && codePoint >= 65536) {
                        // For 128512: offset is 62976, hi = 62976 / 1024 + 55296 = 55357, lo =
                        // 62976 % 1024 + 56320 = 56832, giving &#55357;&#56832;.
                        val offset = codePoint - 65536
                        val hi = Math.floor((offset / 1024).toDouble()) + 55296.0.toInt()
                        val lo = (offset % 1024 + 56320).toDouble()
                        output.append("&#")
                        // hi and lo are Doubles, so %.0f prints them without a fractional part.
                        output.append(String.format(Locale.ENGLISH, "%.0f", hi))
                        output.append(";&#")
                        output.append(String.format(Locale.ENGLISH, "%.0f", lo))
                        output.append(";")
                    } else {
                        output.append("&#")
                        output.append(codePoint)
                        output.append(";")
                    }
                }
            } else {
                output.appendCodePoint(codePoint)
            }
            ++idx
        }

        return output.toString()
    }
}
