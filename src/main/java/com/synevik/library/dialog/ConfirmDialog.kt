/*
 * Shows a dialog without a title bar that has an optional title, an optional message and up to two
 * buttons. Each element is hidden when its text is null. The init block requests the window
 * feature before setContentView, as Android requires, and then binds the views.
 */
package com.synevik.library.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.synevik.library.R

internal class ConfirmDialog(
    context: Context,
    private val title: String?,
    private val message: String?,
    private val okText: String? = null,
    private val cancelText: String? = null,
    private val okAction: (() -> Unit)? = null,
    private val cancelAction: (() -> Unit)? = null
) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_hc_layout)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)
        bindViews()
    }

    /**
     * A button gets its listener only when its label is given, so a null okText hides the OK
     * button and okAction never runs. Both buttons call cancel(), which also fires any
     * OnCancelListener set on the dialog.
     */
    private fun bindViews() {
        val titleText = findViewById<AppCompatTextView>(R.id.title_text)
        title?.also { titleText.text = it } ?: kotlin.run { titleText.visibility = View.GONE }

        val messageText = findViewById<AppCompatTextView>(R.id.message_text)
        message?.also { messageText.text = it } ?: kotlin.run { messageText.visibility = View.GONE }

        val okBtn = findViewById<AppCompatButton>(R.id.ok_btn)
        okText?.also {
            okBtn.setOnClickListener {
                okAction?.invoke()
                cancel()
            }
            okBtn.text = it
        } ?: kotlin.run {
            okBtn.visibility = View.GONE
        }

        val cancelBtn = findViewById<AppCompatButton>(R.id.cancel_btn)
        cancelText?.also {
            cancelBtn.setOnClickListener {
                cancelAction?.invoke()
                cancel()
            }
            cancelBtn.text = it
        } ?: kotlin.run {
            cancelBtn.visibility = View.GONE
        }
    }
}
