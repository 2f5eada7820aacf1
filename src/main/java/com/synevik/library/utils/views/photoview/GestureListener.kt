package com.synevik.library.utils.views.photoview

/**
 * Receives the gestures TouchGestureHandler recognises on a photo: drags and flings in px (and
 * px/s), and pinch scaling by a factor around a focus point.
 */
internal interface GestureListener {
    fun onDrag(dx: Float, dy: Float)

    fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float)

    fun onScale(scaleFactor: Float, focusX: Float, focusY: Float)
}
