/*
 * Reports typing start, stop and text-emptiness changes to a Listener by watching edits to an
 * editable text. Each edit marks typing, restarts a delayed stop check on a Handler, and re-sends
 * the typing signal at most about every sendIntervalMs while edits continue. The Handler binds to
 * the Looper of the thread that constructs the watcher.
 */
package com.synevik.library.chat.markdown

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

internal class DebouncedTextWatcher(
    private val timeoutMs: Long = 1000L,
    private val sendIntervalMs: Long = 2000L,
    private val listener: Listener
) : TextWatcher {

    private var typing: Boolean = false

    private var hasText: Boolean = false

    private var lastChangeMs: Long = 0L

    private var lastNotifyMs: Long = 0L

    init {
        listener.onTextEmptyChanged(isEmpty = false)
    }

    private val handler: Handler = Handler()

    private val stopTypingRunnable: Runnable = Runnable {
        // The 500 ms slack lets the check pass slightly early; with the default timeoutMs of 1000
        // it stops typing once more than 500 ms have passed since the last change.
        if (System.currentTimeMillis() > lastChangeMs + timeoutMs - 500) {
            typing = false
            listener.onTypingChanged(false)
        }
    }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
        // ignore
    }

    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        // Cancelling here means each edit restarts the stop timer from the latest change.
        handler.removeCallbacks(stopTypingRunnable)
    }

    override fun afterTextChanged(editable: Editable) {
        if (editable.toString().isNotEmpty() && !typing) {
            listener.onTypingChanged(true)
        }

        // update lastNotifyMs to current if we've only just started typing
        if (!typing) {
            // Starting the interval clock now keeps the check below from sending a second typing
            // signal right after the one above.
            lastNotifyMs = System.currentTimeMillis()
        }

        // send notify every `sendIntervalMs` if we keep typing
        if (System.currentTimeMillis() > lastNotifyMs + sendIntervalMs - 500) {
            lastNotifyMs = System.currentTimeMillis()
            listener.onTypingChanged(true)
        }

        typing = true
        lastChangeMs = System.currentTimeMillis()

        // Runs after the latest change even if no further edit arrives.
        handler.postDelayed(stopTypingRunnable, timeoutMs)

        if (editable.isBlank() && hasText) {
            hasText = false
            listener.onTextEmptyChanged(isEmpty = false)
        } else if (!editable.isBlank() && !hasText) {
            hasText = true
            listener.onTextEmptyChanged(isEmpty = true)
        }
    }

    companion object

    interface Listener {
        fun onTypingChanged(isTyping: Boolean)
        fun onTextEmptyChanged(isEmpty: Boolean)
    }
}
