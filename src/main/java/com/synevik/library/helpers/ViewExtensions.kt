/*
 * Kotlin extension helpers for Android views: visibility changes that write only when the state
 * differs, fades in and out, tinting by color value or resource, a touch listener that hides the
 * keyboard and moves focus, avatar setup with an initials placeholder, RecyclerView dividers whose
 * margins follow layout direction, and initials extraction. The functions work on their own,
 * except that setAvatar builds its placeholder with getInitials and the tint helpers resolve
 * resources through context.color.
 */
package com.synevik.library.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.api.clear

import com.tornelin.widget.AvatarDrawable
import com.tornelin.widget.AvatarView
import com.synevik.library.R
import com.synevik.library.utils.views.decorations.DividerItemDecoration

fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.isVisible() = visibility == View.VISIBLE

fun View?.removeFromParent() {
    if (this?.parent == null) {
        return
    }

    val parent = this.parent as? ViewGroup ?: return

    parent.removeView(this)
}

fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

/**
 * Alpha drops to 0 before the view is shown so it fades in rather than flashing at full opacity; a
 * view that is already visible is left alone, even at partial alpha.
 */
fun View.animateVisible(duration: Long = 100) {
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
        animate().setDuration(duration).alpha(1f)
    }
}

/**
 * Visibility turns GONE only when the fade ends, and alpha stays at 0 afterwards; animateVisible
 * resets alpha itself before fading back in.
 */
fun View.animateGone(duration: Long = 100) {

    if (visibility != View.GONE) {
        animate().setDuration(duration).alpha(0f).withEndAction {
            visibility = View.GONE
        }
    }
}

fun View.invisible() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

/**
 * Unlike visible() and gone(), this writes visibility every time without checking the current
 * state.
 */
fun View.visibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.visibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

@Suppress("deprecation")
fun ImageView.tintColor(@ColorInt color: Int) {
    this.setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun ImageView.tintRes(@ColorRes colorRes: Int) {
    tintColor(context.color(colorRes))
}

@Suppress("deprecation")
fun Drawable.tint(context: Context, @ColorRes colorRes: Int) {
    setColorFilter(
        PorterDuffColorFilter(context.color(colorRes), PorterDuff.Mode.SRC_IN)
    )
}

fun View.getColor(@ColorRes colorRes: Int) = context.color(colorRes)

/**
 * A null receiver does nothing; when focusView is null, the touched view itself takes focus.
 */
fun View?.setupFocusOnTouch(focusView: View? = null, onFocus: (() -> Unit)? = null) {
    fun focusView(view: View) {
        view.context.hideKeyboard()

        (focusView ?: view).apply {
            isFocusable = true
            isClickable = true
            isFocusableInTouchMode = true
            requestFocus()
        }

        onFocus?.invoke()
    }

    // A quick tap, or a drag below the bottom edge, hides the keyboard and moves the focus
    this?.setOnTouchListener(object : View.OnTouchListener {
        private var lastDownTime = 0L
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> lastDownTime = System.currentTimeMillis()
                MotionEvent.ACTION_UP -> {
                    // Only a press shorter than 400 ms counts as a tap: a down at 1000 ms and an
                    // up at 1350 ms moves focus, while an up at 1500 ms does not.
                    if (lastDownTime + 400 > System.currentTimeMillis()) {
                        focusView(view)
                        performClick()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // This runs on every move event past that edge, so focus and the onFocus
                    // callback can repeat during a single drag.
                    if (event.y > bottom) {
                        focusView(view)
                    }
                }
                else -> Unit
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false
        }

    })
}

fun AvatarView.setAvatar(
    url: String?,
    name: String?,
    @ColorInt backgroundColor: Int,
    drawable: Drawable? = null,
    @ColorInt textColor: Int? = null
) {
    val placeholderText = getInitials(name)

    // The placeholder is set up before choosing an image so it shows while a URL loads or when no
    // image is given.
    clear()
    setTextColor(textColor ?: Color.WHITE)
    setBackgroundPlaceholderColor(backgroundColor)
    setPlaceholderText(placeholderText)
    setVolumetricType(AvatarDrawable.VolumetricType.PLACEHOLDER)
    setTextTypeface(ResourcesCompat.getFont(context, R.font.avenir_medium))

    // The URL wins over the drawable, and the drawable wins over the bare initials placeholder.
    if (!url.isNullOrBlank()) {
        loadAvatar(url)
    } else if (drawable != null) {
        setImageDrawable(drawable)
    } else {
        setImageDrawable(null)
        clear()
    }
}

fun EditText.text() = text?.toString()

fun RecyclerView.addDivider(
    @DrawableRes drawableRes: Int,
    orientation: Int = RecyclerView.VERTICAL,
    @Px startPadding: Int = 0,
    @Px endPadding: Int = 0,
    @ColorInt color: Int? = null
) {
    // Start and end padding swap when the hc_ltr resource is false; for example, start 16 and end
    // 0 become startMargin 0 and endMargin 16. If the drawable cannot be loaded, no decoration is
    // added.
    val isLtr = context.resources.getBoolean(R.bool.hc_ltr)
    val itemDecoration = ContextCompat.getDrawable(context, drawableRes)?.let {
        val startMargin = if (isLtr) {
            startPadding
        } else {
            endPadding
        }
        val endMargin = if (isLtr) {
            endPadding
        } else {
            startPadding
        }

        DividerItemDecoration(it, startMargin, endMargin, color).apply {
            setOrientation(orientation)
        }
    } ?: return

    addItemDecoration(itemDecoration)
}

fun RecyclerView.isPositionVisible(position: Int): Boolean {
    // This is true only when position is the first completely visible item, not merely any visible
    // item; other layout managers give false.
    return (layoutManager as? LinearLayoutManager)?.run {
        val firstCompletelyVisibleItemPosition = findFirstCompletelyVisibleItemPosition()

        firstCompletelyVisibleItemPosition == position
    } ?: false
}

/**
 * Up to two initials, from the first two words of [name]: "Ann Lee" gives "AL", "ann" gives "A";
 * "?" when there is no name.
 */
fun getInitials(name: String?): String {
    // Trimming and dropping empty pieces make a blank name give no words, so it yields "?" rather
    // than an empty string.
    val words = name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
    if (words.isEmpty()) return "?"
    return words.take(2).joinToString("") { it.substring(0, 1).uppercase() }
}

/** The first letter of the text in upper case, or "?" when there is none. */
fun String?.firstLetter(): String = this?.trim()?.firstOrNull()?.uppercase() ?: "?"
