package com.synevik.library.helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R

/**
 * The link as a web address: one without a scheme gets "http://"; null gives "".
 */
fun String?.toWebUrl(): String {
    val link = this?.trim().orEmpty()
    if (link.isEmpty() || Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(link)) return link
    return "http://$link"
}

/** Opens the link in whatever app handles it. */
internal fun Context.openUrl(url: String?) {
    startView(Intent(Intent.ACTION_VIEW, Uri.parse(url.toWebUrl())))
}

/** Opens the link outside the app, in a browser. */
internal fun Context.openExternalLink(url: String?) {
    startView(Intent(Intent.ACTION_VIEW, Uri.parse(url.toWebUrl())).addCategory(Intent.CATEGORY_BROWSABLE))
}

/** Opens a downloaded file in an app for its type; a toast says so when there is none. */
internal fun Context.openFile(uri: Uri, mimeType: String? = null) {
    startView(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

private fun Context.startView(intent: Intent) {
    try {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        toast(textRes = R.string.hc_error_file_cant_open)
    }
}

/**
 * Clears the focus of [input] (and so hides its keyboard) when the user starts scrolling the list.
 */
fun RecyclerView.attachInput(input: View) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && input.hasFocus()) {
                input.clearFocus()
                recyclerView.context.hideKeyboard()
            }
        }
    })
}
