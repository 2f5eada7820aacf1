/*
 * Queues outgoing text and file messages and sends each through ChatApi, choosing a broadcast
 * reply, a new chat or a plain send. Sends run on the main dispatcher, with the network call
 * switched to IO. While offline, or after a failed send, messages wait in a time-sorted queue that
 * a 200 ms polling loop drains one message per tick. Files are first uploaded by UploadWorker,
 * whose WorkInfo LiveData this object observes as its own LifecycleOwner. A finished upload
 * becomes a cached FileAttachment, and every message waiting on that file name is then enqueued.
 * Upload callbacks are held weakly per file name; registrations made while callbacks run are
 * deferred and applied afterwards by flushDeferred.
 */
package com.synevik.library.messages

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.synevik.library.helpers.hasNetworkConnection
import com.synevik.library.helpers.getMimeType
import com.synevik.library.helpers.isChatNotFound
import com.synevik.library.network.api.ChatApi
import com.synevik.library.messages.OutgoingMessage.FileAttachment
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.utils.upload_download.UploadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Implements LifecycleOwner only so WorkManager LiveData can be observed with this object as
 * owner. Its lifecycle is set to STARTED in init, so observers receive updates right away.
 */
internal class MessagesSender(
    private val context: Context,
    private val api: ChatApi,
    private val sender: String
) : CoroutineScope, LifecycleOwner {

    // While set, upload callback (un)registrations are deferred until flushDeferred()
    private var suppressNotify = false

    /**
     * Post-increment counter behind nextMessageId, so the first call returns 0, the next 1, and so
     * on.
     */
    private var nextId: Int = 0

    /**
     * The scope has only a dispatcher, so every launch here names Dispatchers.Main explicitly to
     * run its body on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    private val jobs = ArrayList<Job>()

    private val lifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    private var agentId: Int = -1

    /**
     * LiveData delivers to an observer only while its owner is at least STARTED, so the state is
     * stepped through CREATED up to STARTED.
     */
    init {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    /**
     * Insertion-ordered set: listeners are notified in the order they were added, and adding the
     * same listener twice has no effect.
     */
    private val listeners = LinkedHashSet<Listener>()

    /**
     * Messages waiting for connectivity or for a retry, kept sorted by time so index 0 is the
     * oldest.
     */
    private val pendingQueue = ArrayList<OutgoingMessage>()

    /**
     * Held so drainQueue can tell whether its polling loop is already active.
     */
    private var drainJob: Job? = null

    /**
     * Weak references, so a registered callback does not keep its owner alive; cleared entries are
     * pruned in removeUploadCallback.
     */
    private val listenersByFileName = mutableMapOf<String, MutableList<WeakReference<UploadCallback>>>()
    /**
     * Reverse index from a callback's id to its file name, used on removal; two callbacks with the
     * same id overwrite each other here.
     */
    private val fileNameByListenerId = SparseArray<String>()
    /**
     * Messages waiting for their file's upload, keyed by cid, so handleWorkInfo can attach the
     * uploaded file to them.
     */
    private val messagesByCode = mutableMapOf<String, OutgoingMessage>()
    private val messageCodesByFileName = mutableMapOf<String, MutableList<String>>()
    /**
     * A file name present here means its upload is in progress; isUploading and sendFile rely on
     * this.
     */
    private val workIdsByFileName = mutableMapOf<String, UUID>()
    /**
     * Keyed by file name, so a second deferred add for the same name replaces the first one.
     */
    private val deferredListeners = mutableMapOf<String, WeakReference<UploadCallback>>()
    private val deferredListenerRefs = mutableListOf<WeakReference<UploadCallback>>()
    /**
     * Keyed by the file's name, so sending another file with the same name reuses this attachment
     * instead of uploading again.
     */
    private val uploadedFiles = mutableMapOf<String, FileAttachment>()
    /**
     * Each value is a Pair of text and subject, a Uri or a File; sendPendingPayload branches on
     * that type.
     */
    private val pendingPayloads = mutableMapOf<String, Any>()

    fun nextMessageId(): Int = nextId++

    private fun flushDeferred() {
        // Adds are applied before removals, so a callback both added and removed during a dispatch
        // ends up removed. suppressNotify is already false here, so both calls take effect
        // immediately.
        deferredListeners.forEach { (fileName, ref) ->
            ref.get()?.let { addUploadCallback(fileName, it) }
        }
        deferredListeners.clear()

        deferredListenerRefs.forEach { ref ->
            ref.get()?.let { removeUploadCallback(it) }
        }
        deferredListenerRefs.clear()
    }

    private fun drainQueue() {
        // The loop below never ends on its own, so one active job is enough for all later calls.
        if (drainJob?.isActive == true) return
        // Each 200 ms tick sends at most the head of the queue, and only while connected. Because
        // the loop runs on Main, the queue is read and changed on the main thread.
        drainJob = launch(context = Dispatchers.Main) {
            repeatWithDelay(periodMillis = 200) {
                if (isConnected() && pendingQueue.isNotEmpty()) {
                    enqueueMessage(pendingQueue[0])
                    pendingQueue.removeAt(0)
                }
            }
        }
    }

    /**
     * Offline, the message is queued and left to the drain loop. Online, it is sent right away,
     * and any error either reroutes it or puts it back in the queue.
     */
    private fun enqueueMessage(message: OutgoingMessage) {
        if (isConnected().not()) {
            pendingQueue.add(message)
            if (pendingQueue.size > 1) {
                // Sorting ascending by time means a message re-queued after a failure goes back
                // ahead of newer ones.
                pendingQueue.sortWith(PriorityComparator())
            }
            drainQueue()
        } else {
            jobs.add(launch(context = Dispatchers.Main) {
                try {
                    val request = MessageRequest(message)

                    // isBroadcastReply selects replyToBroadcastChat. Otherwise needsNewChat selects
                    // createChat, and the remaining case is a plain sendMessage.
                    when (message.isBroadcastReply) {
                        // A broadcast reply passes index as the chat and wraps the request in a
                        // map under the key "message"; needsNewChat is not consulted on this path.
                        true -> {
                            val response = withContext(Dispatchers.IO) {
                                api.replyToBroadcastChat(
                                    message.index,
                                    hashMapOf("message" to request)
                                )
                            }

                            listeners.forEach {
                                it.onChatUpdated(response.data)
                            }
                        }
                        else -> {
                            if (message.needsNewChat) {
                                val response = withContext(Dispatchers.IO) {
                                    api.createChat(MessagesRequest(message = request))
                                }

                                listeners.forEach {
                                    it.onChatUpdated(response.data)
                                }
                            } else {
                                val response = withContext(Dispatchers.IO) {
                                    api.sendMessage(
                                        message.index,
                                        request
                                    )
                                }

                                listeners.forEach {
                                    it.onMessageSent(response.message)
                                }
                            }
                        }
                    }

                    // Runs only after a successful call. It drops the message's upload
                    // bookkeeping, including the work id recorded for its file name.
                    removeMessageEntry(message)

                } catch (e: Exception) {
                    // A missing chat is retried with needsNewChat set, which routes the same message
                    // to createChat instead of sendMessage.
                    if (e.isChatNotFound()) {
                        // The next attempt falls into the createChat branch, unless the message is
                        // a broadcast reply, which is tested first.
                        message.needsNewChat = true
                        enqueueMessage(message)
                    } else {
                        Log.e(tag, e.localizedMessage ?: "wtf?")
                        // Other failures are re-queued, so the drain loop retries the message
                        // every 200 ms while connected, and listeners get the error text each time
                        // it fails.
                        pendingQueue.add(message)
                        drainQueue()

                        listeners.forEach {
                            it.onError(e.localizedMessage ?: "unknown error")
                        }
                    }
                }
            })
        }
    }

    private fun isConnected(): Boolean = context.hasNetworkConnection()

    /**
     * A null name never matches, because keys are only non-null file names, so the result is
     * false.
     */
    fun isUploading(fileName: String?) = workIdsByFileName[fileName] != null

    // Upload callbacks

    interface UploadCallback {
        /**
         * Used as the key in fileNameByListenerId, so it should be unique among registered
         * callbacks.
         */
        val id: Int

        fun onProgress(fileName: String?, progress: Float)

        fun onFinished(fileName: String?, isError: Boolean)
    }

    interface Listener {
        fun onMessageQueued(data: OutgoingMessage) {}

        fun onMessageSent(message: NMessage?) {}

        /**
         * Receives either a fixed key such as "error_file_size" or an exception's message text.
         */
        fun onError(messageCode: String) {}

        /**
         * The only member without a default body, so every Listener must implement it.
         */
        fun onChatUpdated(data: NChatData)
    }


    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * Registering the same callback twice adds two references, and it will then be called twice
     * per event.
     */
    fun addUploadCallback(fileName: String, listener: UploadCallback) {
        if (suppressNotify) {
            deferredListeners[fileName] = WeakReference(listener)
            return
        }

        fileNameByListenerId[listener.id] = fileName
        listenersByFileName.getOrPut(fileName) { mutableListOf() }
            .add(WeakReference(listener))
    }

    /**
     * The file name is found through the callback's id. Besides this callback, any references
     * whose targets were collected are pruned, and an emptied list is dropped.
     */
    fun removeUploadCallback(listener: UploadCallback) {
        if (suppressNotify) {
            deferredListenerRefs.add(WeakReference(listener))
            return
        }

        val id = listener.id
        val fileName = fileNameByListenerId[id]
        listenersByFileName[fileName]?.apply {
            removeAll { it.get() == null || it.get() == listener }
            if (isEmpty()) listenersByFileName.remove(fileName)
        }
        fileNameByListenerId.remove(id)
    }

    /**
     * Callbacks get onFinished with isError true while suppressNotify is set, so a callback that
     * (un)registers itself meanwhile does not change the list being iterated. The deferred changes
     * are applied after the flag clears.
     */
    fun cancelUpload(fileName: String?) {
        workIdsByFileName[fileName]?.let {
            WorkManager.getInstance(context).cancelWorkById(it)

            suppressNotify = true
            listenersByFileName[fileName]?.forEach { ref ->
                ref.get()?.onFinished(fileName, true)
            }
            workIdsByFileName.remove(fileName)
            suppressNotify = false

            flushDeferred()

        } ?: run {
            // Nothing is notified when no upload is recorded for the name.
            Log.i(tag, "Upload worker not found")
            return
        }
    }

    /**
     * Later non-null arguments overwrite earlier ones under the same key. For example, text and
     * file together leave only the File stored.
     */
    fun putPayload(
        uuid: String,
        text: String?,
        subject: String?,
        contentUri: Uri?,
        file: File?,
    ) {
        text?.let { pendingPayloads[uuid] = Pair(first = text, second = subject) }
        contentUri?.let { pendingPayloads[uuid] = it }
        file?.let { pendingPayloads[uuid] = it }
    }

    /**
     * The UUID is turned into its string form to match the keys written by putPayload.
     */
    fun sendPendingPayload(
        index: Int?,
        uuid: UUID,
    ) {
        pendingPayloads[uuid.toString()]?.apply {
            if (this is Pair<*, *>) {
                sendText(
                    index,
                    text = first as String,
                    subject = second as String?,
                )
            }
            if (this is Uri) {
                sendUri(
                    index,
                    uri = this,
                )
            }
            if (this is File) {
                sendFile(
                    index,
                    file = this,
                )
            }
        }
    }

    /**
     * A null text sends nothing. Listeners see onMessageQueued before the send starts, so they can
     * show the message before any result.
     */
    fun sendText(
        index: Int?,
        text: String?,
        subject: String? = null,
        isBroadcastReply: Boolean = false,
    ) {
        if (text != null) {
            val timestamp = System.currentTimeMillis()
            val message = buildMessage(
                timestamp,
                index,
                text,
                subject,
                null,
                isBroadcastReply
            )
            listeners.forEach {
                it.onMessageQueued(message)
            }

            enqueueMessage(message)
        }
    }

    /**
     * A content Uri is copied into the cache first; other schemes use the Uri's path directly. A
     * null path reports "error_open_file".
     */
    fun sendUri(
        index: Int?,
        uri: Uri?,
        isBroadcastReply: Boolean = false,
    ) {
        uri?.apply {
            val filePath = if (scheme == ContentResolver.SCHEME_CONTENT) copyToCache(this) else path
            val file = File(filePath ?: "")
            if (filePath == null) {
                listeners.forEach {
                    it.onError("error_open_file")
                }
                return
            }
            sendFile(
                index,
                file = file,
                isBroadcastReply
            )
        }
    }

    // A content uri names no file: its content is copied into the cache, as RichEditText does for a
    // keyboard's image, and the copy's path is returned. Null when the content can't be read.
    private fun copyToCache(uri: Uri): String? = try {
        // The copy is named after the Uri's last segment, so two Uris ending in the same segment
        // overwrite the same cache file.
        val copy = File(context.cacheDir, uri.lastPathSegment ?: "attachment")
        // Yields null when the resolver returns no stream; otherwise the copy's path once both
        // streams are closed.
        context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }?.let { copy.path }
    } catch (e: IOException) {
        null
    }

    fun sendFile(
        index: Int?,
        file: File?,
        isBroadcastReply: Boolean = false,
    ) {
        file?.apply {
            // Compared in bytes, so a 9,000,000-byte file is rejected and the 8,097,152 limit
            // itself is allowed.
            if (length() > MAX_FILE_SIZE) {
                listeners.forEach {
                    it.onError("error_file_size")
                }
                return
            }

            val timestamp = System.currentTimeMillis()
            val message = buildMessage(
                timestamp,
                index,
                file = file,
                isBroadcastReply = isBroadcastReply
            )
            listeners.forEach {
                it.onMessageQueued(message)
            }

            // The bare name, without its directory, is the key for uploads and cached attachments,
            // so files with the same name in different folders share them.
            val fileName: String = name

            // Map message to file name
            messagesByCode[message.cid] = message
            messageCodesByFileName.getOrPut(fileName) { mutableListOf() }.add(message.cid)

            // If the file is already uploaded send the message, otherwise start the upload
            if (uploadedFiles[fileName] != null) {
                message.file = uploadedFiles[fileName]
                enqueueMessage(message)
            } else {
                // A second message for a file already uploading only joins messageCodesByFileName
                // and is sent when that upload finishes. With a null index no upload starts, and
                // the message waits.
                if (workIdsByFileName[fileName] == null && index != null) {
                    val uuid = UploadWorker
                        .enqueue(context, path, cid = message.cid, chatId = index)
                    workIdsByFileName[fileName] = uuid
                    WorkManager.getInstance(context)
                        .getWorkInfoByIdLiveData(uuid)
                        .observe(this@MessagesSender) {
                            handleWorkInfo(it)
                        }
                }
            }
        }
    }

    private fun buildMessage(
        timestamp: Long,
        index: Int?,
        text: String? = null,
        subject: String? = null,
        file: File? = null,
        isBroadcastReply: Boolean,
    ) = OutgoingMessage.Builder().apply {
        setTimestamp(timestamp)

        setIndex(index)
        setText(text)
        setFrom(sender)
        setSubject(subject)
        setBroadcastReply(isBroadcastReply)
        setFile(buildUploadFile(file))
        // Only the "agent" sender gets a chat id, taken from agentId.
        if (sender == "agent") {
            setChatId(agentId)
        }
    }.build()

    /**
     * Builds a local attachment pointing at the file's path. The extension is the text after the
     * last dot, so "a.pdf" gives "pdf" and a name without a dot gives the whole name. The resource
     * type is the mime type's major part, so "image/png" gives "image".
     */
    private fun buildUploadFile(file: File?): FileAttachment? {
        return file?.let {
            FileAttachment.FileAttachmentBuilder().apply {
                setCdnName(file.name)
                setExtension(file.name.substringAfterLast("."))
                setOriginalName(file.name)
                setSize(file.length())
                setUrl(file.path)
                setResourceType(file.name.getMimeType().substringBefore("/"))
            }.build()
        }
    }

    private fun removeMessageEntry(message: OutgoingMessage) {
        // After an upload, this name comes from the worker's "originalFilename" output, matching
        // the keys set in sendFile.
        val fileName = message.file?.originalFilename
        messagesByCode.remove(message.cid)
        workIdsByFileName.remove(fileName)
        messageCodesByFileName[fileName]?.apply {
            removeAll { it == message.cid }
            if (isEmpty()) messageCodesByFileName.remove(fileName)
        }
    }

    /**
     * A FAILED state reports an error to the file's callbacks and clears its work id. Output
     * without values is treated as a progress update. Any other output is taken as the finished
     * upload: it is cached under its original file name and assigned to every message waiting on
     * that name, each of which is then enqueued.
     */
    private fun handleWorkInfo(workInfo: WorkInfo) {
        val outputData = workInfo.outputData
        val progressData = workInfo.progress

        if (workInfo.state == WorkInfo.State.FAILED) {
            val fileName = outputData.getString("fileName")

            listenersByFileName[fileName]?.forEach { ref ->
                ref.get()?.onFinished(fileName, true)
            }
            workIdsByFileName.remove(fileName)
            return
        }

        if (outputData.keyValueMap.isEmpty()) {
            dispatchProgress(progressData)
        } else {
            val originalFileName =
                outputData.getString("originalFilename")

            val uploadedFile = FileAttachment.FileAttachmentBuilder().apply {
                setCdnName(outputData.getString("cdnName"))
                setExtension(outputData.getString("format"))
                setOriginalName(originalFileName)
                setSize(outputData.getLong("bytes", 0L))
                setResourceType(outputData.getString("mimeType"))
            }.build()

            // Without an original file name the attachment cannot be matched to waiting messages,
            // so nothing is cached or sent.
            if (originalFileName == null || uploadedFile == null) return

            uploadedFiles[originalFileName] = uploadedFile

            messageCodesByFileName[originalFileName]?.let { codes ->
                codes.map { messagesByCode[it] ?: OutgoingMessage() }
                    .map { message ->
                        message.file = uploadedFile
                        message
                    }
                    .forEach { enqueueMessage(it) }
            }
        }
    }

    private fun dispatchProgress(progressData: Data) {
        val fileName = progressData.getString("fileName")
        val progress = progressData.getFloat("progress", 0f)

        // Deliver progress updates without modifying listener collection
        suppressNotify = true
        listenersByFileName[fileName]?.forEach { ref ->
            ref.get()?.onProgress(
                fileName,
                progress
            )
        }
        suppressNotify = false

        flushDeferred()
    }

    /**
     * Waits delayMillis, then runs the action once if periodMillis is not positive. Otherwise it
     * repeats it forever: with period 200 it runs the action, waits 200 ms, and runs it again. The
     * delay is where cancelling the caller's job takes effect.
     */
    private suspend fun repeatWithDelay(
        delayMillis: Long = 0,
        periodMillis: Long = 0,
        action: () -> Unit
    ) = coroutineScope {
        delay(delayMillis)
        if (periodMillis <= 0) action()
        else
            while (true) {
                action()
                delay(periodMillis)
            }
    }

    /**
     * Orders by time ascending, so the earlier message sorts first.
     */
    class PriorityComparator : Comparator<OutgoingMessage> {
        override fun compare(o1: OutgoingMessage, o2: OutgoingMessage) = compareValues(o1.time, o2.time)
    }

    companion object {
        private const val MAX_FILE_SIZE = 8097152

        /**
         * Log tag shared by the Log.e and Log.i calls.
         */
        private const val tag = "HCMessagesSender"
    }
}
