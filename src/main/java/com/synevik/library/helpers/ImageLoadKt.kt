/*
 * Sets up Coil with SVG and animated-image decoders and offers extensions that load images into
 * views. loadImage and loadPreview load either a remote URL or a local file into a view through a
 * resizing target, with a transparent placeholder and an error drawable. Avatars get a crop
 * transformation instead. asBitmap draws text centred on a coloured bitmap, and scale does
 * proportional integer resizing.
 */
package com.synevik.library.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.request.LoadRequest
import coil.request.LoadRequestBuilder
import coil.util.DebugLogger
import com.synevik.library.R
import com.synevik.library.core.images.transformations.crop.CropTransformation
import com.synevik.library.utils.image.coil.target.ResizeTarget
import java.io.File
import kotlin.math.roundToInt

internal fun initImageLoader(context: Context) {
    val imageLoader = ImageLoader(context) {
        logger(DebugLogger())
        componentRegistry {
            add(SvgDecoder(context))
            // From Android P the platform ImageDecoder handles animated images; older versions
            // fall back to Coil's GIF decoder, and SVG is registered either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(ImageDecoderDecoder())
            } else {
                add(GifDecoder())
            }
        }
    }
    // Later Coil.imageLoader(context) calls here return this configured loader.
    Coil.setDefaultImageLoader(imageLoader)
}

fun AppCompatImageView.loadPreview(uri: String?) {
    // Skips loading entirely when isContextAlive reports false, so no request is started for a
    // dead context.
    if (!context.isContextAlive()) return
    uri?.let {
        val placeholder = ColorDrawable(Color.TRANSPARENT)
        // A 1x1 transparent placeholder keeps the view empty, not collapsed, while loading.
        placeholder.setBounds(0, 0, 1, 1)
        // Options shared by both branches below; ResizeTarget receives the result instead of the
        // view directly.
        val builder: LoadRequestBuilder.() -> Unit = {
            placeholder(placeholder)
            error(R.drawable.hc_image_placeholder)
            target(ResizeTarget(this@loadPreview))
        }

        val urlPattern =
            "(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-zA-Z0-9]+([\\-\\.]{1}[a-zA-Z0-9]+)*\\.[a-zA-Z]{2,5}(:[0-9]{1,5})?(?:\\/?\\S*)?".toRegex()

        // Only strings matching the URL pattern are loaded as remote data; anything else, such as
        // "/storage/x.png", is treated as a local file path.
        if (urlPattern.matches(it)) {
            Coil.imageLoader(context).execute(LoadRequestBuilder(context).apply {
                data(it)
                builder()
            }.build())
        } else {
            Coil.imageLoader(context).execute(LoadRequestBuilder(context).apply {
                data(File(it))
                builder()
            }.build())
        }
    }
}

fun AppCompatImageView.loadImage(uri: String?) {
    uri?.let {
        // Blank strings are dropped here; null and dead-context checks happen in loadPreview.
        if (uri.isBlank()) return

        loadPreview(uri)
    }
}

fun ImageView.loadAvatar(imageUrl: String) {
    if (!context.isContextAlive()) return

    // Unlike previews, avatars get no placeholder or error drawable, only a crop.
    Coil.imageLoader(context).execute(LoadRequestBuilder(context).apply {
        data(imageUrl)
        target(this@loadAvatar)
        transformations(CropTransformation())
        target(this@loadAvatar)
    }.build())
}

fun String.asBitmap(
    textColor: Int,
    backgroundColor: Int,
    width: Int,
    height: Int,
    textSize: Float = -1f
): Bitmap {
    // A non-positive textSize means auto: width 120 gives a 40px font.
    val fontSize = if (textSize <= 0f) width / 3f else textSize
    val painter = TextPaint(Paint.ANTI_ALIAS_FLAG)
    painter.textSize = fontSize
    painter.color = textColor
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // The layout width is twice the font size, and only the first line is measured and drawn.
    val layout =
        StaticLayout(this, painter, fontSize.roundToInt() * 2, Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false)
    val left = layout.getLineLeft(0)
    val lineWidth = layout.getLineWidth(0)
    val lineHeightBottom = layout.getLineBottom(0)
    val canvas = Canvas(bitmap)
    canvas.drawColor(backgroundColor)
    // Centres the first line: horizontally by its measured width and left offset; vertically,
    // height 120 with a line bottom of 48 shifts the text down 36px.
    canvas.translate(
        (width - lineWidth) / 2f - left,
        (height - lineHeightBottom) / 2f
    )
    layout.draw(canvas)
    return bitmap
}

/**
 * Rounds source * dividend / divisor, e.g. scale(200f, 100f, 50) = 25; a zero source with a zero
 * divisor gives NaN, which roundToInt rejects.
 */
fun scale(divisor: Float, dividend: Float, source: Int): Int {
    return ((source / divisor) * dividend).roundToInt()
}
