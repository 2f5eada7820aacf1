package com.synevik.library.ui.screens.previewer_image

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.R
import com.synevik.library.features.models.preview.ImagePreviewModel
import com.synevik.library.helpers.loadImage

/**
 * Shows a chat picture full screen, with its author and date.
 */
internal class HCImagePreviewerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MODEL = "hc_image_preview"

        fun start(context: Context, model: ImagePreviewModel) {
            context.startActivity(Intent(context, HCImagePreviewerActivity::class.java).putExtra(EXTRA_MODEL, model))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.SynevikChatsTheme)
        super.onCreate(savedInstanceState)
        val model = intent.getParcelableExtra<ImagePreviewModel>(EXTRA_MODEL)
        val title = TextView(this).apply {
            setTextColor(Color.WHITE)
            text = listOfNotNull(model?.author, model?.date?.takeIf { it > 0 }?.let { DateFormat.format("d MMM yyyy, HH:mm", it) })
                .joinToString(" · ")
        }
        val image = AppCompatImageView(this).apply { adjustViewBounds = true }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
            addView(title)
            addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        image.loadImage(model?.urls?.firstOrNull() ?: model?.previewUrl)
        image.setOnClickListener { finish() }
    }
}
