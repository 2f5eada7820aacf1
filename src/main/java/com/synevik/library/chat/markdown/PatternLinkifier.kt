/*
 * Turns regex matches in text into clickable, colored spans. Rules are registered with addRule or
 * addColorRule, each pairing a pattern with an optional style and click listener; linkify runs
 * every rule over the text, keys a RuleSpan by each match range, and sets those spans on a
 * SpannableStringBuilder copy. applyTo does this for a TextView's current text and installs
 * ClickOnlyMovementMethod so taps reach the spans. A click reads the span's own bounds in the
 * widget text and passes that substring to the rule's listener.
 */
package com.synevik.library.chat.markdown

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.collection.ArrayMap
import java.util.Random
import java.util.regex.Pattern

class PatternLinkifier {

    private val rules = ArrayList<PatternRule>()
    private var removeNestedSpans = false
    private var underlineLinks = true
    private var randomColors = false

    fun addRule(pattern: Pattern, style: LinkStyle?, listener: OnLinkClickListener?): PatternLinkifier {
        rules.add(PatternRule(pattern, style, listener))
        return this
    }

    fun addColorRule(pattern: Pattern, color: Int, listener: OnLinkClickListener?): PatternLinkifier {
        // The anonymous style reads randomColors and underlineLinks each time it draws, so it
        // follows the flag values at that moment, not at registration.
        addRule(pattern, object : LinkStyle(color) {
            override fun applyToPaint(paint: TextPaint) {
                applyColor(paint)
            }

            fun applyColor(ds: TextPaint) {
                val linkColor: Int
                linkColor = if (!randomColors) {
                    this.color
                } else {
                    val rand = Random()
                    // Full alpha with random red and blue and green fixed at 100.
                    Color.argb(255, rand.nextInt(256), 100, rand.nextInt(256))
                }
                ds.color = linkColor
                ds.isUnderlineText = underlineLinks
            }
        }, listener)
        return this
    }

    fun applyTo(textView: TextView) {
        val stringToApply = textView.text
        val linkifiedString = linkify(stringToApply)
        textView.text = linkifiedString
        textView.movementMethod = ClickOnlyMovementMethod.getInstance()
    }

    fun linkify(editable: CharSequence): SpannableStringBuilder {
        val rulePositionMap = ArrayMap<IntRange, RuleSpan>()

        for (rule in rules) {
            val matcher = rule.pattern.matcher(editable)
            while (matcher.find()) {
                val matchStart = matcher.start()
                val matchEnd = matcher.end()

                // Keys are match ranges, so a later rule matching exactly the same range replaces
                // the earlier rule's span.
                rulePositionMap[IntRange(matchStart, matchEnd)] = RuleSpan(rule)
            }
        }

        if (removeNestedSpans) {
            // Remove inner matches of every rulePositionMap
            val outerMatches = LinkedHashSet<IntRange>()
            for (first in rulePositionMap.keys) {
                for (second in rulePositionMap.keys) {
                    // A range whose start and end both lie inside a different range is collected,
                    // so the set holds the nested ranges, which are then dropped.
                    if (second != first && first.contains(second.first) && first.contains(second.last)) {
                        outerMatches.add(second)
                    }
                }
            }
            for (range in outerMatches) {
                rulePositionMap.remove(range)
            }
        }

        val spannable = SpannableStringBuilder(editable)
        // Ranges are applied shortest first; IntRange.last holds the match end, so it serves as
        // the exclusive span end, and a match at 4..9 covers characters 4 to 8.
        for (range in rulePositionMap.keys.sortedWith(SpanLengthComparator())) {
            spannable.setSpan(rulePositionMap[range], range.first, range.last, 0)
        }

        return spannable
    }

    inner class PatternRule(
            val pattern: Pattern, val style: LinkStyle?, val listener: OnLinkClickListener?
    )

    fun interface OnLinkClickListener {
        fun onLinkClick(matchedText: String)
    }

    abstract class LinkStyle(val color: Int){
        abstract fun applyToPaint(ds: TextPaint)
    }

    private class SpanLengthComparator : Comparator<IntRange> {
        override fun compare(first: IntRange, second: IntRange): Int {
            val firstLength = first.last - first.first
            val secondLength = second.last - second.first
            return firstLength.compareTo(secondLength)
        }
    }

    inner class RuleSpan(private val rule: PatternRule) : ClickableSpan() {

        override fun onClick(widget: View) {
            if (rule.listener != null) {
                // Expects a TextView with Spanned text; the span's current bounds are read so the
                // listener gets the matched text as it now stands.
                val spannedText = (widget as TextView).text as Spanned
                val start = spannedText.getSpanStart(this)
                val end = spannedText.getSpanEnd(this)
                val subString = spannedText.subSequence(start, end)

                rule.listener.onLinkClick(subString.toString())
            }
            // The view is redrawn even when the rule has no listener.
            widget.invalidate()
        }

        /**
         * With no style the paint is left unchanged, so the span draws like plain text.
         */
        override fun updateDrawState(ds: TextPaint) {
            rule.style?.let {
                it.applyToPaint(ds)
            }
        }
    }

}
