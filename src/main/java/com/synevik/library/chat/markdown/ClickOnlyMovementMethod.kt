/*
 * Lets a TextView fire clickable spans on finger release without selecting text or consuming
 * touches. One shared instance is created lazily by getInstance, and that instance is what
 * PatternLinkifier installs on its text views.
 */
package com.synevik.library.chat.markdown

import android.text.Selection
import android.text.Spannable
import android.text.method.BaseMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

class ClickOnlyMovementMethod : BaseMovementMethod() {

    companion object LinkMovementCompanion {

        private var instance: ClickOnlyMovementMethod? = null

        fun getInstance(): ClickOnlyMovementMethod? {
            if (instance == null) { instance = ClickOnlyMovementMethod() }
            return instance
        }

    }

    override fun canSelectArbitrarily(): Boolean {
        return false
    }

    override fun initialize(widget: TextView, text: Spannable) {
        Selection.removeSelection(text)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val act = event.actionMasked
        // Down and cancel return early, so only an up event can trigger a click.
        if (act == MotionEvent.ACTION_DOWN) {
            return false
        }
        if (act == MotionEvent.ACTION_CANCEL) {
            return false
        }
        if (act == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts view coordinates into layout coordinates by removing padding and adding
            // scroll: a tap at x 120 with left padding 20 and no scroll reads 100.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val links = buffer.getSpans(off, off, ClickableSpan::class.java)
            // getOffsetForHorizontal snaps to the nearest character, so the line width check keeps
            // taps right of a line's text from clicking a link at its end.
            if (links.isNotEmpty() && layout.getLineMax(line) >= x.toFloat()) {
                links[0].onClick(widget)
            }
        }
        // Always false, so this method never consumes the touch.
        return false
    }

}
