package com.synevik.library.utils.image.coil.target

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import coil.target.Target

/**
 * Shows the loaded image in [view] and sizes the view to the image's aspect ratio at the view's
 * current width.
 */
class ResizeTarget(private val view: AppCompatImageView) : Target {

    override fun onStart(placeholder: Drawable?) {
        view.setImageDrawable(placeholder)
    }

    override fun onError(error: Drawable?) {
        view.setImageDrawable(error)
    }

    override fun onSuccess(result: Drawable) {
        val width = view.width
        if (width > 0 && result.intrinsicWidth > 0 && result.intrinsicHeight > 0) {
            view.layoutParams = view.layoutParams?.apply {
                height = width * result.intrinsicHeight / result.intrinsicWidth
            }
        }
        view.setImageDrawable(result)
    }
}
