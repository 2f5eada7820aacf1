package com.synevik.library.utils.views.photoview

import android.view.View

/**
 * Posts work to run on the view after roughly one frame (about 16 ms).
 */
internal object FramePoster {

    fun postDelayedFrame(view: View, runnable: Runnable) {
        // 1000 / 60 is 16.67, which toLong truncates to 16 ms.
        view.postDelayed(runnable, (1000f / 60f).toLong())
    }
}
