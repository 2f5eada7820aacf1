/*
 * Splits text into typed message pieces by regex rules. tokenize collects every match boundary
 * from all rules, cuts the text at those boundaries, and gives each piece the type of a rule whose
 * match covers exactly that piece, or the default type otherwise.
 */
package com.synevik.library.chat.markdown

import com.synevik.library.chat.actions.MessageItem
import com.synevik.library.chat.actions.MessageType
import java.util.regex.Pattern

class TokenParser {

    private val rules = ArrayList<TokenRule>()
    private var defaultType: MessageType = MessageType.NONE

    fun addRule(pattern: Pattern, messageType: MessageType): TokenParser {
        rules.add(TokenRule(pattern, messageType))
        return this
    }

    fun setDefaultType(messageType: MessageType): TokenParser {
        this.defaultType = messageType
        return this
    }

    fun tokenize(editable: CharSequence): List<MessageItem> {
        val rulePositionMap = mutableMapOf<IntRange, MessageType>()
        // Starts with 0 so the first piece runs from the text start; the sorted set merges
        // duplicate boundaries and keeps them in order.
        val indices = sortedSetOf<Int>(0)

        for (rule in rules) {
            val matcher = rule.pattern.matcher(editable)
            while (matcher.find()) {
                val matchStart = matcher.start()
                val matchEnd = matcher.end()
                indices.add(matchStart)
                indices.add(matchEnd)
                rulePositionMap[IntRange(matchStart, matchEnd)] = rule.type
            }
        }

        // Adds the text length as the closing boundary when it is not already present.
        // Empty text leaves only {0}, so the result is empty.
        if (indices.last() != editable.length) {
            indices.add(editable.length)
        }

        // Consecutive boundaries form the pieces: length 10 with one match at 3..6 gives
        // boundaries 0, 3, 6, 10 and pieces 0-3, 3-6 and 6-10, of which only 3-6 gets the rule
        // type.
        val ranges = indices.zipWithNext()

        val tokenizedItems = ranges.map { range ->
            val text = editable.substring(range.first until range.second).trim()
            // The lookup needs an exact range, so a match split by another rule's boundary loses
            // its type and falls back to defaultType.
            val type = rulePositionMap[IntRange(range.first, range.second)] ?: defaultType
            MessageItem(text, type)
        }


        // Pieces are already trimmed; this drops blank ones and those made only of backslash and
        // letter n characters.
        return tokenizedItems.filter { token -> !token.text.isBlank() && !token.text.matches(Regex("([\\\\n]*)")) }
    }

    inner class TokenRule(val pattern: Pattern, val type: MessageType)

}
