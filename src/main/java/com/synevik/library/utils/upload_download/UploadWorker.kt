/*
 * Runs a single file upload in the background through WorkManager. enqueue packs path, cid and
 * chatId into input data and returns the request id so callers can observe the work. doWork reads
 * these values back, streams the file as a multipart part named "file" through a
 * progress-reporting body and sends it via the facade's device API. Progress, success and failure
 * are all reported as Data keyed by chatId, and success also carries the server's file metadata.
 * Koin lookups use the container held by SyneVik.koinApp.
 */
package com.synevik.library.utils.upload_download

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.synevik.library.core.SyneVik
import com.synevik.library.data.LibraryFacade
import com.synevik.library.helpers.asRequestBody
import com.synevik.library.helpers.getMimeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

@Suppress("EXPERIMENTAL_API_USAGE")
internal class UploadWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), KoinComponent {

    /**
     * Resolved from that container on first access, with no locking.
     */
    private val facade: LibraryFacade by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<LibraryFacade>()
    }

    companion object {
        /**
         * cid is not used for the upload; it is only copied into the success output so the result
         * can be matched to its caller.
         */
        fun enqueue(context: Context, path: String, cid: String, chatId: Int): UUID {
            val data = workDataOf(
                "filePath" to path,
                "cid" to cid,
                "chatId" to chatId
            )
            val request = OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(data)
                .build()
            WorkManager.getInstance(context)
                .beginWith(request)
                .enqueue()
            return request.id
        }
    }

    override fun getKoin(): Koin = SyneVik.koinApp.koin

    override suspend fun doWork(): Result {

        val filePath = inputData.getString("filePath")
        val chatId = inputData.getInt("chatId", -1)
        val cid = inputData.getString("cid")

        // A missing path fails at once with a null fileName, but chatId is still included so
        // observers can tell which request failed; a missing cid is allowed.
        if (filePath == null) {
            Log.e("HCUploadWorker", "onHandleWork: Invalid file URI")
            val data = workDataOf("fileName" to null, "chatId" to chatId)
            return Result.failure(data)
        }

        return uploadAttachment(filePath, cid, chatId)
    }

    private suspend fun uploadAttachment(filePath: String, cid: String?, chatId: Int): Result =
        coroutineScope {
            val file = File(filePath)
            try {
                // Each progress update is published from its own coroutine in this scope
                val part = createFilePart(file) { progress ->
                    launch {
                        setProgress(
                            workDataOf(
                                "progress" to progress,
                                "fileName" to file.name,
                                "chatId" to chatId
                            )
                        )
                    }
                }
                val response = facade.apiDevice.uploadFile(part)
                val responseData = Data.Builder()
                responseData.putInt("chatId", chatId)
                responseData.putString("cid", cid)
                responseData.putString(
                    "originalFilename", withContext(Dispatchers.IO) {
                        try {
                            URLDecoder.decode(response.originalFilename, "UTF-8")
                        } catch (e: Exception) {
                            response.originalFilename
                        }
                    })
                responseData.putString("url", response.url)
                responseData.putString("format", response.format)
                responseData.putString("cdnName", response.cdnName)
                // A missing size is reported as 0.
                responseData.putLong("bytes", response.bytes ?: 0)
                // Keeps only the top-level type, e.g. "image/png" becomes "image".
                responseData.putString("mimeType", filePath.getMimeType().substringBefore("/"))
                Result.success(responseData.build())
            } catch (e: Exception) {
                Log.e("HCLog", "Upload error: ${e.localizedMessage}")
                val data = workDataOf("fileName" to file.name, "chatId" to chatId)
                Result.failure(data)
            }
        }

    private fun createFilePart(file: File, onProgress: (Float) -> Unit): MultipartBody.Part {
        // The file name is URL-encoded so non-ASCII characters survive in the part header, e.g. a
        // space becomes "+"; the server-side name is decoded again above.
        return MultipartBody.Part.createFormData(
            "file",
            URLEncoder.encode(file.name, "utf-8"),
            createProgressRequestBody(file, onProgress)
        )
    }

    private fun createRequestBody(file: File): RequestBody = file.asRequestBody()

    private fun createProgressRequestBody(file: File, onProgress: (Float) -> Unit): RequestBody {
        val body = createRequestBody(file)
        // Wraps the plain file body so each progress value reaches the callback supplied by
        // uploadAttachment.
        return ProgressRequestBody(body) { onProgress(it) }
    }
}
