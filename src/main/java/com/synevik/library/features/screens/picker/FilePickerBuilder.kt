package com.synevik.library.features.screens.picker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.synevik.library.core.Callback

/**
 * Opens the picker for a photo (request 233, result in SELECTED_PHOTOS) or a document (request 234,
 * result in SELECTED_DOCS). Without storage permission the callback gets an error instead.
 */
class FilePickerBuilder private constructor() {

    private var maxCount = 1

    @StyleRes
    private var theme = 0

    fun setMaxCount(count: Int) = apply { maxCount = count }

    fun setActivityTheme(@StyleRes theme: Int) = apply { this.theme = theme }

    fun pickPhoto(fragment: Fragment, callback: Callback<Boolean>) =
        start(fragment, callback, FilePickerActivity.REQUEST_PHOTOS, "image/*")

    fun pickFile(fragment: Fragment, callback: Callback<Boolean>) =
        start(fragment, callback, FilePickerActivity.REQUEST_DOCS, "*/*")

    private fun start(fragment: Fragment, callback: Callback<Boolean>, requestCode: Int, mimeType: String) {
        val context = fragment.context ?: return
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            callback.onError("permission_denied")
            return
        }
        val intent = Intent(context, FilePickerActivity::class.java)
            .putExtra(FilePickerActivity.EXTRA_MIME_TYPE, mimeType)
            .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
            .putExtra(FilePickerActivity.EXTRA_THEME, theme)
            .putExtra(FilePickerActivity.EXTRA_REQUEST, requestCode)
        fragment.startActivityForResult(intent, requestCode)
        callback.onSuccess(true)
    }

    companion object {
        @JvmStatic
        fun getInstance() = FilePickerBuilder()
    }
}
