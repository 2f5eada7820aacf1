// Stand-in for the video bottom menu of a video library (not served): a dialog with the video's title, host and play/copy/open actions.
package com.galrovan.library.ui.bottom_menu

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

class BottomVideoController private constructor(private val builder: Builder) {

    interface Listener {
        fun copyLink(link: String)
        fun openLinkIn(link: String)
    }

    private var dialog: Dialog? = null

    fun show() {
        val context = builder.context ?: return
        val link = builder.videoUrl ?: return
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(builder.backgroundColor)
            setPadding(32, 32, 32, 32)
        }
        root.addView(TextView(context).apply {
            text = builder.title
            setTextColor(builder.titleColor)
        })
        builder.hostText?.let { host ->
            root.addView(TextView(context).apply {
                text = host
                setTextColor(builder.textColor)
            })
        }
        builder.progressView?.let { progress ->
            (progress.parent as? ViewGroup)?.removeView(progress)
            root.addView(progress)
        }
        val buttons = LinearLayout(context).apply { gravity = Gravity.CENTER }
        buttons.addView(Button(context).apply {
            text = "Copy link"
            setTextColor(builder.leftButtonTextColor)
            setOnClickListener { builder.listener?.copyLink(link); dismiss() }
        })
        buttons.addView(ImageButton(context).apply {
            contentDescription = "Play"
            imageTintList = ColorStateList.valueOf(builder.centerButtonIconTint)
            setImageResource(android.R.drawable.ic_media_play)
            setOnClickListener {
                val play = builder.playLink ?: link
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(play)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                dismiss()
            }
        })
        buttons.addView(Button(context).apply {
            text = "Open"
            setTextColor(builder.rightButtonTextColor)
            setOnClickListener { builder.listener?.openLinkIn(link); dismiss() }
        })
        root.addView(buttons)
        builder.progressView?.visibility = View.GONE
        dialog = Dialog(context).apply {
            setContentView(root)
            window?.setGravity(Gravity.BOTTOM)
            setOnDismissListener { showing = false }
            show()
        }
        showing = true
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    class Builder(internal val context: Context?) {
        internal var hostText: String? = null
        internal var playLink: String? = null
        internal var title: String? = null
        internal var videoUrl: String? = null
        internal var textColor = Color.DKGRAY
        internal var titleColor = Color.BLACK
        internal var leftButtonTextColor = Color.BLACK
        internal var rightButtonTextColor = Color.BLACK
        internal var centerButtonIconTint = Color.BLACK
        internal var backgroundColor = Color.WHITE
        internal var progressView: View? = null
        internal var listener: Listener? = null

        fun setHostText(text: String?) = apply { hostText = text }
        fun setPlayLink(link: String?) = apply { playLink = link }
        fun setTitle(text: String?) = apply { title = text }
        fun setVideoUrl(url: String?) = apply { videoUrl = url }
        fun setTextColor(color: Int) = apply { textColor = resolve(color) }
        fun setTitleColor(color: Int) = apply { titleColor = resolve(color) }
        fun setLeftButtonTextColor(color: Int) = apply { leftButtonTextColor = resolve(color) }
        fun setRightButtonTextColor(color: Int) = apply { rightButtonTextColor = resolve(color) }
        fun setCenterButtonIconTint(color: Int) = apply { centerButtonIconTint = resolve(color) }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = resolve(color) }
        fun setProgressView(view: View?) = apply { progressView = view }
        fun setListener(listener: Listener?) = apply { this.listener = listener }
        fun build() = BottomVideoController(this)

        // Takes a colour resource id (what the callers pass) or a colour value.
        private fun resolve(color: Int): Int =
            try {
                context?.getColor(color) ?: color
            } catch (e: Exception) {
                color
            }
    }

    companion object {
        @Volatile
        private var showing = false

        fun isShowing() = showing
    }
}
