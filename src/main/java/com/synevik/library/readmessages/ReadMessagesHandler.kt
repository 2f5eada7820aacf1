/*
 * Batches read receipts per chat. Each scheduleRead adds an id to that chat's pending task and
 * restarts its delay. The listener therefore gets one call with all the ids once no new id for
 * that chat has arrived within delayMillis. The handler is created with no looper argument, so it
 * binds to the creating thread's looper and runs tasks there. A finished task removes itself from
 * pendingTasks, so the next id starts a fresh batch.
 */
package com.synevik.library.readmessages

import android.os.Handler
import android.util.SparseArray
import com.synevik.library.logging.DebugLog

class ReadMessagesHandler(
    private val delayMillis: Long = 300,
    private val listener: ReadListener
) {

    private val handler = Handler()
    private val pendingTasks: SparseArray<ReadMessagesTask> by lazy { SparseArray<ReadMessagesTask>() }
    private val removeCallback by lazy { RemoveCallback() }

    fun scheduleRead(chatId: Int, messageId: Int) {
        var readMessagesTask: ReadMessagesTask? = pendingTasks[chatId]
        if (readMessagesTask == null) {
            readMessagesTask = ReadMessagesTask(chatId, listener, removeCallback)
            pendingTasks.put(chatId, readMessagesTask)
        }
        readMessagesTask.addId(messageId)
        // Removing and then reposting restarts the delay: with 300 ms, ids at 0 and 200 ms give
        // one call at 500 ms carrying both ids.
        handler.removeCallbacks(readMessagesTask)
        handler.postDelayed(readMessagesTask, delayMillis)
    }

    interface ReadListener {
        fun onMessagesRead(chatId: Int, ids: List<Int>)
    }

    class ReadMessagesTask(
        private val chatId: Int,
        private val listener: ReadListener,
        private val removeCallback: (Int) -> Unit
    ) : Runnable {
        private val ids = mutableListOf<Int>()

        fun addId(id: Int) {
            ids.add(id)
        }

        override fun run() {
            // The task passes its own ids list object and then removes itself from pendingTasks
            // through removeCallback.
            listener.onMessagesRead(chatId, ids)
            removeCallback(chatId)
            DebugLog.debug("HCReadMessagesHandler", "messagesSent: $chatId, ids: $ids")
        }
    }

    /**
     * Drops a chat's finished task from pendingTasks so that a later scheduleRead creates a new
     * one; any exception from the removal is ignored.
     */
    private inner class RemoveCallback : (Int) -> Unit {
        override fun invoke(chatId: Int) {
            try {
                pendingTasks.remove(chatId)
            } catch (ignored: Exception) {
            }

        }
    }

    companion object
}
