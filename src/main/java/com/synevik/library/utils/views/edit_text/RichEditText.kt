/*
 * Wraps an emoji-capable edit text so that GIFs and images committed by the keyboard reach a
 * Listener. onCreateInputConnection advertises image MIME types and wraps the input connection,
 * which sends each commit to handleInputContent. handleInputContent either forwards the content's
 * link URI, or copies the content into the cache directory and passes the file path. Each
 * constructor registers the view as its own TextWatcher and builds a ChangeWatcher that reads the
 * typing-state fields lastChangeTime, stopTypingDelay and textChanging.
 */
package com.synevik.library.utils.views.edit_text

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.emoji.widget.EmojiAppCompatEditText

import java.io.File

class RichEditText : EmojiAppCompatEditText, TextWatcher {

    /**
     * Milliseconds. ChangeWatcher compares the time elapsed since lastChangeTime with this value,
     * so a change 1500 ms after lastChangeTime exceeds the 1000 ms delay.
     */
    private val stopTypingDelay: Long = 1000
    private var lastChangeTime: Long = 0

    private var textChanging: Boolean = false
    /**
     * Receives content callbacks from handleInputContent. When it is null, the content is still
     * copied to the cache, but no one is notified.
     */
    var listener: Listener? = null

    //Constructors
    constructor(context: Context) : super(context) {
        addTextChangedListener(this)
        ChangeWatcher(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addTextChangedListener(this)
        ChangeWatcher(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        addTextChangedListener(this)
        ChangeWatcher(this)
    }

    //Inner functionality
    abstract class Listener {
        /**
         * onStart is open with an empty body, so subclasses only have to implement the three
         * content callbacks.
         */
        open fun onStart() {}
        abstract fun onGifReceived(path: String?)
        abstract fun onImageReceived(path: String?)
        abstract fun onUriReceived(uri: String?)
    }

    /**
     * If anything in the setup throws, the unwrapped connection from super is returned and rich
     * content is not accepted. For example, a null editorInfo or ic reaching a !! throws here.
     */
    override fun onCreateInputConnection(editorInfo: EditorInfo?): InputConnection? {
        val ic = super.onCreateInputConnection(editorInfo)
        return try {
            /* Set the accepted media content MIME types */
            EditorInfoCompat.setContentMimeTypes(editorInfo!!, arrayOf("image/gif", "image/*",
                "image/jpg", "image/png"))
            // The callback returns true only when the content was handled. Returning false tells
            // the keyboard that the commit was rejected.
            InputConnectionCompat.createWrapper(ic!!, editorInfo
            ) { inputContentInfo, flags, _ ->
                val lacksPermission =
                    flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0
                /* Request read access to the content when the flags ask for it. */
                if (Build.VERSION.SDK_INT >= 25 && lacksPermission) {
                    // On API 25 and above, when the grant flag is set, read permission is
                    // requested before the content URI is opened. A failure rejects the commit.
                    try {
                        inputContentInfo.requestPermission()
                    } catch (_: Exception) {
                        return@createWrapper false /* return false if failed */
                    }
                }
                // Any exception while reading or copying the content, such as an unreadable
                // stream, also rejects the commit.
                try {
                    handleInputContent(inputContentInfo)
                } catch (_: Exception) {
                    return@createWrapper false /* return false if the content cannot be read */
                }
                true
            }
        } catch (_: Exception) {
            ic
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        super.onTextChanged(s, start, before, count)
    }

    /**
     * A non-blank link URI takes priority: it is forwarded as a string and the content itself is
     * never read. Otherwise the content is copied into the cache directory under the last path
     * segment of the content URI, so a URI ending in /abc.gif becomes cacheDir/abc.gif. A later
     * item with the same last segment overwrites that file.
     */
    private fun handleInputContent(contentInfo: InputContentInfoCompat) {
        val uri = contentInfo.linkUri?.toString()
        if (uri.isNullOrBlank()) {
            //No link: copy the content into the cache directory
            val description = contentInfo.description
            val tempFile = File(context.cacheDir, contentInfo.contentUri.toString().substringAfterLast("/"))
            // If openInputStream returns null, nothing is copied, but the listener below is still
            // given the path.
            context.contentResolver.openInputStream(contentInfo.contentUri)?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            when {
                // The GIF check uses the MIME types in the content description. Every other type,
                // including other images, goes to onImageReceived.
                description.hasMimeType("image/gif") -> {
                    listener?.onGifReceived(tempFile.path)
                }
                else -> {
                    listener?.onImageReceived(tempFile.path)
                }
            }
        } else {
            listener?.onUriReceived(uri)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //No body
    }

    override fun afterTextChanged(s: Editable?) {
        //No body
    }

    fun setStopTypingDelay(value: Long) {
    }

    //Watcher
    private data class ChangeWatcher constructor(private val text: RichEditText) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            //No body
        }

        /**
         * Uses apply to read the outer view's private fields. The flag is cleared only when more
         * than stopTypingDelay ms have passed since lastChangeTime; for example, 1200 ms exceeds
         * the 1000 ms delay.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            text.apply {
                // Typing is over once the delay has passed since the last change
                if (System.currentTimeMillis() - lastChangeTime > stopTypingDelay) {
                    textChanging = false
                }
            }

        }

        override fun afterTextChanged(s: Editable?) {
            //No body
        }

    }


}
