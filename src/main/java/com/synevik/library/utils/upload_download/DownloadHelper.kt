/*
 * Queues file downloads with the system DownloadManager into the app's external downloads
 * directory and reacts to their completion broadcasts. download records each enqueued id with its
 * target file and marks the ids the caller wants opened. The receiver registered in init looks up
 * the finished id and either passes a content URI and MIME type to listener or signals plain
 * completion. Call unregister to detach that receiver; with a null context nothing is registered
 * and download does nothing.
 */
package com.synevik.library.utils.upload_download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.synevik.library.ui.screens.filepicker.HCFileProvider
import com.synevik.library.helpers.DateFormatter
import com.synevik.library.helpers.getMimeType
import java.io.File

internal class DownloadHelper(private val context: Context?) {

    interface DownloadListener {
        fun onFileReady(uri: Uri, mimeType: String)
        fun onDownloadComplete()
    }

    var listener: DownloadListener? = null
    /**
     * Maps download ids to their destination files; broadcasts for ids missing here are ignored by
     * the receiver.
     */
    private val files = mutableMapOf<Long, File>()
    private val pendingIds = mutableListOf<Long>()

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            context ?: return
            // A missing extra yields -1, which then goes through the same lookup below and returns
            // there if no file was recorded for it.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val f = files[id] ?: return
            if (pendingIds.contains(id)) {
                // Without a file provider authority, the ready callback is skipped entirely.
                val authority = HCFileProvider.authority ?: return
                val fileUri = FileProvider.getUriForFile(context, authority, f)
                listener?.onFileReady(fileUri, f.name.getMimeType())
            } else {
                listener?.onDownloadComplete()
            }
        }
    }

    init {
        context?.registerReceiver(
            receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    fun download(url: String, fileName: String?, openWhenComplete: Boolean) {
        val c = context ?: return
        val finalFileName = run {
            // The second substringAfterLast also strips any path from an explicit fileName, e.g.
            // "a/b.pdf" becomes "b.pdf"; a url ending in "/" yields "".
            val name = (fileName ?: url.substringAfterLast("/")).substringAfterLast("/")
            // Blank, "." or ".." would point at a directory rather than a file, so a timestamp
            // name is used instead.
            if (name.isBlank() || name == "." || name == "..") {
                DateFormatter.formatTimestamp(System.currentTimeMillis())
            } else {
                name
            }
        }
        val file = File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), finalFileName)
        val request = DownloadManager.Request(Uri.parse(url)).setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE
        ).setDestinationUri(Uri.fromFile(file)).setTitle(finalFileName)
            .setDescription("Downloading").setAllowedOverMetered(true).setAllowedOverRoaming(true)
        val downloadManager = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = downloadManager.enqueue(request)
        files[id] = file
        // Only ids added here lead to onFileReady; the others get onDownloadComplete.
        if (openWhenComplete) pendingIds.add(id)
    }

    fun unregister() {
        context?.unregisterReceiver(receiver)
    }
}
