/*
 * Height-based expand and collapse animations for views. Each one measures or reads a start height
 * and drives layoutParams.height frame by frame through an anonymous Animation. Each also scales
 * its duration to about one dp per millisecond, capped by the duration argument.
 */
package com.synevik.library.helpers

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

fun View.expand(duration: Long = 200, keepHeight: Boolean = false) : Animation {
    // With keepHeight the current height is both measured against and restored at the end;
    // otherwise the view ends at wrap_content.
    val targetHeight = if (keepHeight) height else ViewGroup.LayoutParams.WRAP_CONTENT
    val parentView = parent as? View
    val widthSpec = if (parentView != null)
        View.MeasureSpec.makeMeasureSpec((parentView.width - parentView.paddingLeft - parentView.paddingRight).coerceAtLeast(0), View.MeasureSpec.EXACTLY)
    else
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    val heightSpec = if (keepHeight)
        View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY)
    else
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    measure(widthSpec, heightSpec)
    val startHeight : Int = measuredHeight
    // Height drops to zero before the view is shown, so growth starts from nothing.
    layoutParams.height = 0
    visibility = View.VISIBLE
    val animation = object : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The last frame writes the target rather than the measured height, so a wrap_content
            // view can still resize later.
            layoutParams.height = if (interpolatedTime == 1f)
                targetHeight
            else
                (startHeight * interpolatedTime).toInt()
            requestLayout()
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }
    // Expansion speed of 1dp/ms
    animation.duration = (measuredHeight / context.resources.displayMetrics.density).toLong()
        .let { duration2 -> if (duration2 > duration) duration else duration2 }
    // Duration was set just above from measuredHeight over density: 600 px at density 3 gives 200
    // ms, while 900 px gives 300 ms and is capped to the 200 ms default.
    startAnimation(animation)
    return animation
}

fun View.collapse(duration: Long = 200, onAnimationEnd: () -> Unit = {}) {
    // Collapse starts from the last measured height, so the view should already have been laid
    // out.
    val startHeight: Int = measuredHeight
    val animation = object : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The final frame hides the view rather than writing a zero height.
            if (interpolatedTime == 1f) {
                visibility = View.GONE
            } else {
                layoutParams.height = startHeight - (startHeight * interpolatedTime).toInt()
                requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    // Collapse speed of 1dp/ms
    animation.duration = (startHeight / context.resources.displayMetrics.density).toLong()
        .let { duration2 -> if (duration2 > duration) duration else duration2 }
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
        }

        // The caller's callback runs once the animation ends, after the view is gone.
        override fun onAnimationEnd(animation: Animation?) {
            onAnimationEnd()
        }

        override fun onAnimationStart(animation: Animation?) {
        }

    })
    startAnimation(animation)
}
