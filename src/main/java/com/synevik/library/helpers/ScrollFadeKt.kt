/*
 * Hides or shows a fade view depending on how far the list's first item extends from the list's
 * bottom. The decision is recomputed on every scroll event and needs a LinearLayoutManager.
 */
package com.synevik.library.helpers

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.attachScrollToFade(fadeView: View?, fadeEnabled: Boolean) {
    if (fadeView == null) return

    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // fadeEnabled is captured when the listener is attached, so changing it later requires
            // attaching a new listener.
            if (!fadeEnabled) {
                return
            }

            val layoutManager = this@attachScrollToFade.layoutManager as LinearLayoutManager

            // When item 0 is not laid out, the fade view keeps its last state.
            val view = layoutManager.findViewByPosition(0) ?: return
            val top = view.bottom
            val heightFade = fadeView.context.convertDpToPixel(26)
            // Gap from the first item's bottom to the padded list bottom over 26dp: if 26dp is
            // 52px, a 30px gap gives 0.58, so the view shows.
            val alpha = (recyclerView.bottom - recyclerView.paddingBottom - top).toFloat() / heightFade

            fadeView.visibleOrGone(alpha > 0.5f)
        }
    })
}

fun RecyclerView.disableChangeAnimations() {
    // Nulling the animator removes every item animation, not only change animations.
    itemAnimator = null
}
