/*
 * Reports broadcast message events (opened, clicked, replied) to the repository, picking the
 * manual or automatic tracking call from the broadcast type. The class is its own CoroutineScope
 * on Dispatchers.Default, so each method starts a background coroutine and returns at once, and
 * separate calls may finish in any order. The opened and replied methods use the type and id of
 * the BroadcastData given at construction. The clicked method takes its own type and id.
 * Listener.onReplyTracked is called from that background coroutine, not from the main thread.
 */
package com.synevik.library.chat.fragment

import com.synevik.library.data.LibraryFacade
import com.synevik.library.chat.actions.BroadcastData
import com.synevik.library.chat.actions.BroadcastData.BroadcastDataType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

internal class BroadcastTracker(
    private val repository: LibraryFacade,
    private val broadcastData: BroadcastData,
    private val listener: Listener
) : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    interface Listener {
        fun onReplyTracked()
    }

    /**
     * For MANUAL_CHAT and TARGETED the opening is tracked. Other types do
     * nothing. Exceptions are printed and swallowed, so the caller never sees a failure.
     */
    fun trackOpened() {
        launch {
            try {
                when (broadcastData.type) {
                    BroadcastDataType.MANUAL_CHAT -> repository.trackManualMessageOpened(broadcastData.id)
                    BroadcastDataType.TARGETED -> repository.trackAutoMessageOpened(broadcastData.id)
                    else -> {}
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    fun trackClicked(type: BroadcastDataType?, broadcastClickId: Int?) {
        // If either value is null there is nothing to report, so no coroutine is started.
        if (broadcastClickId == null || type == null) return
        launch {
            try {
                // The click id, not broadcastData.id, is what gets sent. Types other than
                // MANUAL_CHAT and TARGETED send nothing, and failures are printed and swallowed.
                when (type) {
                    BroadcastDataType.MANUAL_CHAT -> repository.trackManualMessageClicked(broadcastClickId)
                    BroadcastDataType.TARGETED -> repository.trackAutoMessageClicked(broadcastClickId)
                    else -> {}
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * onReplyTracked runs after a successful call for MANUAL_CHAT or TARGETED, and also for other
     * types that send nothing. A thrown exception skips it.
     */
    fun trackReplied() {
        launch {
            try {
                when (broadcastData.type) {
                    BroadcastDataType.MANUAL_CHAT -> repository.trackManualMessageReplied(broadcastData.id)
                    BroadcastDataType.TARGETED -> repository.trackAutoMessageReplied(broadcastData.id)
                    else -> {}
                }
                listener.onReplyTracked()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
