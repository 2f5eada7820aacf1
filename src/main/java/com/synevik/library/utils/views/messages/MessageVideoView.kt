/*
 * Shows one video-link entry inside a message. On construction it inflates its layout, asks the
 * callback to load a preview for the URL, sizes itself as a LinearLayout child, and wires click
 * and long-click handlers. When a preview arrives it is stored and shown either as a title with a
 * thumbnail or as a generated placeholder image. Clicks pass the stored preview to the callback,
 * and that preview is null until one arrives.
 */
package com.synevik.library.utils.views.messages

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.R
import com.synevik.library.helpers.animateVisible
import com.synevik.library.helpers.asBitmap
import com.synevik.library.helpers.color
import com.synevik.library.helpers.getPx
import com.synevik.library.helpers.isVisible
import com.synevik.library.helpers.loadImage
import com.synevik.library.helpers.views.MessageContent

/**
 * The view is only built from code with these arguments, so the standard inflation constructors
 * are not provided and the lint warning is suppressed.
 */
@SuppressLint("ViewConstructor")
internal class MessageVideoView(
    context: Context,
    private val videoUrl: String,
    private val isFirst: Boolean,
    private val isLast: Boolean,
    private val textSize: Float,
    private val typeface: Typeface?,
    private val listener: HCMessageView.Callback?
) : FrameLayout(context), MessageContent {

    /**
     * Holds the last preview delivered by the callback. It stays null if the listener is null or
     * nothing has arrived yet.
     */
    var videoPreviewModel: VideoPreviewModel? = null

    init {
        // Inflation has to come before setupViews, because setupViews looks up the title and image
        // children by id.
        inflate(context, R.layout.layout_hc_part_video, this)
        setupViews()
    }

    private fun setupViews() {
        // With a null listener no preview is requested, and the inflated layout stays as it is.
        listener?.loadPreview(videoUrl) { videoPreviewModel ->
            this.videoPreviewModel = videoPreviewModel
            updatePreview(
                videoUrl = videoPreviewModel.url,
                imageUrl = videoPreviewModel.thumbnailUrl,
                title = videoPreviewModel.videoTitle,
                failed = videoPreviewModel.videoTitle == "Not found"
            )
        }

        // Replaces any existing params with LinearLayout ones, using a fixed width and height from
        // dimension resources.
        layoutParams = LinearLayout.LayoutParams(
            /* width = */ context.getPx(R.dimen.hc_max_message_elements_wight),
            /* height = */ context.getPx(R.dimen.hc_video_preview_height)
        ).apply {
            // The first element gets the full top space and later ones get half. Only the last
            // element gets bottom space, so a single element that is both first and last gets full
            // space above and below.
            setMargins(
                /* left = */ 0,
                /* top = */ if (isFirst) context.getPx(R.dimen.hc_default_text_space) else context.getPx(R.dimen.hc_half_default_text_space),
                /* right = */ 0,
                /* bottom = */ if (isLast) context.getPx(R.dimen.hc_default_text_space) else 0
            )
        }

        findViewById<AppCompatTextView>(R.id.hc_text_url_preview_title).apply {
            // 0 means no custom text size was given
            if (this@MessageVideoView.textSize != 0f) {
                setTextSize(COMPLEX_UNIT_PX, this@MessageVideoView.textSize)
            }
            // A null typeface keeps whatever the layout set.
            this@MessageVideoView.typeface?.let {
                setTypeface(it)
            }
        }

        setOnClickListener {
            listener?.onClick(videoPreviewModel)
        }

        setOnLongClickListener {
            listener?.onLongClick()
            // Returning true consumes the long press.
            true
        }
    }

    private fun updatePreview(
        videoUrl: String?,
        imageUrl: String?,
        title: String?,
        failed: Boolean
    ) {
        // The placeholder is text drawn into a bitmap at the max preview width by the preview
        // height, on black. The title view is left as inflated in this case.
        if (failed || videoUrl == null) {
            val color = context.color(R.color.hc_color_not_found_other)
            val backgroundColor = context.color(android.R.color.black)
            val maxWidth = context.getPx(R.dimen.hc_max_preview_elements_wight)
            val maxHeight = context.getPx(R.dimen.hc_video_preview_height)

            val bitmap = "404".asBitmap(
                textColor = color,
                backgroundColor = backgroundColor,
                width = maxWidth,
                height = maxHeight,
            )

            findViewById<AppCompatImageView>(R.id.hc_image).setImageBitmap(bitmap)
        } else {
            findViewById<TextView>(R.id.hc_text_url_preview_title).apply {
                setText(title)
                // Animating only when the title is hidden means a later update changes the text
                // without replaying the fade-in.
                if (!isVisible()) {
                    val animationDuration = 200L
                    animateVisible(
                        duration = animationDuration
                    )
                }
            }

            findViewById<AppCompatImageView>(R.id.hc_image).apply {
                loadImage(imageUrl)
            }
        }
    }
}
