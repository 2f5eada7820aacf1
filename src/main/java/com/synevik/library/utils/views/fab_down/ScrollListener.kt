/*
 * Turns RecyclerView scroll deltas into show and hide signals. It sums vertical movement, calls
 * back true once the sum passes threshold downward and false once it passes threshold upward, and
 * calls back false on every scroll event while the first item is visible.
 */
package com.synevik.library.utils.views.fab_down

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScrollListener(
    private val threshold: Float,
    private val callback: ((Boolean) -> Unit)?
) : RecyclerView.OnScrollListener() {

    private var accumulatedScroll = 0f

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // The unchecked cast requires the RecyclerView to use a LinearLayoutManager or a subclass
        // of it.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            callback?.invoke(false)
        } else {
            if (dy > 0) {
                accumulatedScroll += dy

                // The sum is reset after each signal, so the next signal needs a full threshold of
                // movement. For example, with a threshold of 300, scrolls of 200 and then 150 fire
                // on the second scroll.
                if (accumulatedScroll > threshold) {
                    accumulatedScroll = 0f
                    callback?.invoke(true)
                }
            } else {
                accumulatedScroll += dy

                if (accumulatedScroll < -threshold) {
                    callback?.invoke(false)
                    accumulatedScroll = 0f
                }
            }
        }
    }

    companion object

}
