package com.synevik.library.utils.views.toolbar

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.synevik.library.R

/**
 * Keeps the small online dot of each avatar slot of [parent]: green-ish (the online color) or grey
 * (the offline color).
 */
internal class OnlineViewManager(private val parent: View) {

    private val dots = HashMap<Int, View>()
    private val states = HashMap<Int, Boolean>()

    @ColorRes
    private var onlineColor: Int = R.color.hc_main_color

    @ColorRes
    private var offlineColor: Int = R.color.hc_color_chats_text_hint

    fun setColors(@ColorRes onlineColor: Int, @ColorRes offlineColor: Int) {
        this.onlineColor = onlineColor
        this.offlineColor = offlineColor
        dots.forEach { (index, dot) -> paint(dot, states[index] == true) }
    }

    /** Puts a dot in the corner of the avatar [container] of slot [index]. */
    fun addOnlineView(container: View, index: Int) {
        val group = container as? ViewGroup ?: return
        dots[index]?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val size = (parent.resources.displayMetrics.density * 8).toInt()
        val dot = View(parent.context).apply {
            layoutParams = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END)
        }
        group.addView(dot)
        dots[index] = dot
        paint(dot, states[index] == true)
    }

    fun setOnlineStatus(isOnline: Boolean, index: Int) {
        if (index < 0) return
        states[index] = isOnline
        dots[index]?.let { paint(it, isOnline) }
    }

    fun setAllOnline(isOnline: Boolean) {
        dots.keys.forEach { setOnlineStatus(isOnline, it) }
    }

    fun clearViews() {
        dots.values.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        dots.clear()
    }

    private fun paint(dot: View, online: Boolean) {
        dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(parent.context, if (online) onlineColor else offlineColor))
        }
    }
}
